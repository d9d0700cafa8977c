package jp.velvaro.mdbooks.viewer.model;

/**
 * A bookmarked page.
 */
public interface Bookmark extends PageLocator {
}
