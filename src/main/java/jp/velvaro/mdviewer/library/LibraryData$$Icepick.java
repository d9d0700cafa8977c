/*
 * Copies LibraryData's userId into a Bundle under the key "userId" and back again, passing all
 * other state to the superclass injector. Restore does nothing when there is no saved Bundle.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class LibraryData$$Icepick<T extends LibraryData> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("jp.velvaro.mdviewer.library.LibraryData$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.userId = H.getString(state, "userId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass saves first here, but in restore it runs after userId is set.
    super.save(target, state);
    H.putString(state, "userId", target.userId);
  }
}
