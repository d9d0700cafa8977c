/*
 * Callback that takes a possibly null value and may throw any exception.
 */
package jp.telvera.apromise;

import androidx.annotation.Nullable;

public interface Callback<D> {
    void accept(@Nullable D data) throws Exception;
}
