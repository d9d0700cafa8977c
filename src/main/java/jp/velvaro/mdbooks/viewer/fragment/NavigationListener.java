package jp.velvaro.mdbooks.viewer.fragment;

/**
 * What the navigation panel tells the viewer.
 */
public interface NavigationListener {
    void onDisplayBookmarkList();

    void onSelectedItemBookmarkList();

    void onDisplayTOC();

    void onSelectedItemTOC();
}
