/*
 * Holds one public, mutable Context field that the constructor fills.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;

public class SwipeRefreshEvent {
   public Context context;

   public SwipeRefreshEvent(Context context) {
      this.context=context;
   }
}
