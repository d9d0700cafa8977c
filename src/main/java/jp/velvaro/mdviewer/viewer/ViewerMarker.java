/*
 * Final class with no members, so it holds no state and has no behaviour.
 */
package jp.velvaro.mdviewer.viewer;

public final class ViewerMarker {
}
