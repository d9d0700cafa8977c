/*
 * Serializable record of one clickable area: href, page index (-1 when unset) and edge
 * coordinates.
 */
package jp.velvaro.mdbooks.viewer.omf;

import java.io.Serializable;

public class PageClickableMapRect implements Serializable{
    public int pageIndex=-1;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public String href;
}
