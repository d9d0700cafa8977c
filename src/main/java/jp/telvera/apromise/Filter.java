/*
 * Maps a possibly null value to a possibly null result, and may throw.
 */
package jp.telvera.apromise;

import androidx.annotation.Nullable;

public interface Filter<D, N> {
    @Nullable N apply(@Nullable D data) throws Exception;
}
