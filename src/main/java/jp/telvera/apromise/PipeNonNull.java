/*
 * Maps a value annotated non-null to a possibly null promise, and may throw.
 */
package jp.telvera.apromise;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PipeNonNull<D, N> {
    @Nullable Promise<N> pipe(@NonNull D data) throws Exception;
}
