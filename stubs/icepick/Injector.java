package icepick;

import android.os.Bundle;

import java.util.Map;

/**
 * Stand-in for icepick's runtime (not served): the base of the generated $$Icepick injectors and
 * their helper, which keeps each field under the injector's key prefix.
 */
public class Injector {
    public static class Object<T> {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class Helper {
        private final String prefix;

        public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
            this.prefix = prefix;
        }

        public String getString(Bundle state, String key) {
            return state.getString(prefix + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(prefix + key, value);
        }

        public int[] getIntArray(Bundle state, String key) {
            return state.getIntArray(prefix + key);
        }

        public void putIntArray(Bundle state, String key, int[] value) {
            state.putIntArray(prefix + key, value);
        }
    }
}
