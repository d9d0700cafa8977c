/*
 * Collects clickable rectangles built from string attributes, together with the size of the page
 * they belong to.
 */
package jp.velvaro.mdbooks.viewer.omf;

import java.io.Serializable;
import java.util.ArrayList;

public class PageClickableMap implements Serializable{
    ArrayList<PageClickableMapRect> rects;
    int width;
    int height;

    /**
     * Null or empty strings leave a field at its default, and a non-numeric coordinate throws
     * NumberFormatException. The rect is stored only when it has an href but is returned either
     * way.
     */
    public PageClickableMapRect addRect(String href,int pageIndex,String left,String top,String right,String bottom){
        PageClickableMapRect afRect=new PageClickableMapRect();

        if(null!=href&&!href.equals("")) afRect.href=href;
        if(pageIndex>=0) afRect.pageIndex=pageIndex;
        if(null!=left&&!left.equals("")) afRect.left=Integer.parseInt(left);
        if(null!=top&&!top.equals("")) afRect.top=Integer.parseInt(top);
        if(null!=right&&!right.equals("")) afRect.right=Integer.parseInt(right);
        if(null!=bottom&&!bottom.equals("")) afRect.bottom=Integer.parseInt(bottom);

        if(afRect.href!=null) rects.add(afRect);
        return afRect;
    }

    public boolean hasRects(){
        return rects.size()>0;
    }

    /**
     * Negative sizes are ignored. Returns true only when both stored sizes are positive; for
     * example, ("0", "600") returns false unless an earlier call set a positive width.
     */
    public boolean setSize(String width,String height){
        if(null!=width&&Integer.parseInt(width)>=0) this.width=Integer.parseInt(width);
        if(null!=height&&Integer.parseInt(height)>=0) this.height=Integer.parseInt(height);
        return this.width>0&&this.height>0;
    }

    interface Listener {
    }

    public PageClickableMap() {
        rects=new ArrayList<PageClickableMapRect>();
    }

}
