/*
 * Maps a possibly null value to a possibly null promise, and may throw.
 */
package jp.telvera.apromise;

import androidx.annotation.Nullable;

public interface Pipe<D, N> {
    @Nullable Promise<N> pipe(@Nullable D data) throws Exception;
}
