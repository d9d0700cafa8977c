/*
 * Extends the navigation callbacks with the viewer's own events, so one listener object can serve
 * both a viewer and the navigation panel.
 */
package jp.velvaro.mdbooks.viewer.fragment;

/**
 * What a viewer tells its host.
 */
public interface ViewerListener extends NavigationListener {
    void onReady();

    void onReachEnd();

    void onOverEndPage(boolean isFound);

    void onSeekBarUsed();

    void onChangeSpreadMode(boolean spreadMode);

    void onPageDrag();

    void onClose();

    void onPageViewportChange(int[] pageIndexes);

    void onShowPageNavigation();

    void onError(Exception e);
}
