/*
 * Highlight record holding page position, text, format, id, color, memo and creation date, with a
 * Lombok builder, accessors and equality, and protected from shrinking.
 */
package jp.velvaro.mdbooks.viewer.model;

import androidx.annotation.Keep;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
@Keep
public class BaseHighlight implements Highlight {

    public Long pageIndex;
    public String pageId;
    public String text;
    public Long format;
    public String id;
    public String color;
    public String memo;
    public Date createdDate;
}
