package jp.velvaro.mdbooks.viewer.model;

import java.io.Serializable;

/**
 * A place in a book: a page by index or id, with its text (a title or a caption).
 */
public interface PageLocator extends Serializable {
    Long getPageIndex();

    String getPageId();

    String getText();
}
