package jp.velvaro.mdviewer.app;

/**
 * Posted on AppBus when a pull-to-refresh sync has ended, however it ended.
 */
public class SwipeRefreshCompleteEvent {
}
