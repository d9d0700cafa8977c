/*
 * Saves the fragment's checkedItemPositions int array into a Bundle and reads it back, under a key
 * built by the shared helper from this class's prefix. A null state on restore returns at once, so
 * the field and the superclass restore are both skipped.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShelfFragment$$Icepick<T extends ShelfFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper helper = new Injector.Helper("jp.velvaro.mdviewer.library.ShelfFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.checkedItemPositions = helper.getIntArray(state, "checkedItemPositions");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putIntArray(state, "checkedItemPositions", target.checkedItemPositions);
  }
}
