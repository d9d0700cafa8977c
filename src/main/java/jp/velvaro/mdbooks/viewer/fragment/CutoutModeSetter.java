/*
 * Copies the given int unchanged into the layoutInDisplayCutoutMode field of the passed window
 * layout params.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.view.WindowManager;

public final class CutoutModeSetter {

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutModeShortEdges) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutModeShortEdges;
    }
}
