/*
 * Bookmark value with a Lombok builder, accessors and equality; @Keep protects it from shrinking.
 */
package jp.velvaro.mdbooks.viewer.model;

import androidx.annotation.Keep;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
@Keep
public class BaseBookmark implements Bookmark {

    public Long pageIndex;
    public String pageId;
    public String text;
}
