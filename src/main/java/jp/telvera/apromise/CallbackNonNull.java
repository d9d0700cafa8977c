/*
 * Callback that takes a value annotated non-null and may throw any exception.
 */
package jp.telvera.apromise;

import androidx.annotation.NonNull;

public interface CallbackNonNull<D> {
    void accept(@NonNull D data) throws Exception;
}
