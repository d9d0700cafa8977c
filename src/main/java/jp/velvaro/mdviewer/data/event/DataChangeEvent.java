package jp.velvaro.mdviewer.data.event;

/**
 * Posted on AppBus after the library data changed.
 */
public class DataChangeEvent {
}
