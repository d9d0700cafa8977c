package icepick;

import android.os.Bundle;

/**
 * Stand-in for icepick's runtime (not served): saves and restores a target's @State fields
 * through its generated injector, the class named after it with "$$Icepick".
 */
public class Icepick {
    @SuppressWarnings("unchecked")
    private static Injector.Object<java.lang.Object> injector(java.lang.Object target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                return (Injector.Object<java.lang.Object>) Class.forName(type.getName() + "$$Icepick")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // No injector for this class: try its superclass.
            }
        }
        return new Injector.Object<>();
    }

    public static void saveInstanceState(java.lang.Object target, Bundle state) {
        injector(target).save(target, state);
    }

    public static void restoreInstanceState(java.lang.Object target, Bundle state) {
        injector(target).restore(target, state);
    }
}
