/*
 * Work that is handed a non-null resolver to run, and may throw any exception.
 */
package jp.telvera.apromise;

import androidx.annotation.NonNull;

public interface Function<D>  {
    void execute(@NonNull Resolver<D> resolver) throws Exception;
}
