/*
 * Maps a value annotated non-null to a possibly null result, and may throw.
 */
package jp.telvera.apromise;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface FilterNonNull<D, N> {
    @Nullable N apply(@NonNull D data) throws Exception;
}
