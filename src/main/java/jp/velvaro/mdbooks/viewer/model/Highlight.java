package jp.velvaro.mdbooks.viewer.model;

import java.util.Date;

/**
 * A highlighted passage, with its colour and memo.
 */
public interface Highlight extends PageLocator {
    String getId();

    Long getFormat();

    String getColor();

    String getMemo();

    Date getCreatedDate();
}
