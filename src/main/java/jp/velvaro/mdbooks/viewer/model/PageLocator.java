package jp.velvaro.mdbooks.viewer.model;

/**
 * A place in a book: a page by index or id, with its text (a title or a caption).
 */
public interface PageLocator {
    Long getPageIndex();

    String getPageId();

    String getText();
}
