package icepick;

import android.os.Bundle;

/**
 * Stand-in for icepick's runtime (not served): puts and gets a value of a custom type.
 */
public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
