/*
 * Extends PageViewer with text-specific operations: setting the text and writing direction,
 * applying highlights, searching, and managing the selection and its menu. It also requests the
 * page index for a locator through a callback. Its Listener and GetPageIndexCallback declare no
 * members of their own.
 */
package jp.velvaro.mdbooks.viewer;

import androidx.annotation.NonNull;

import java.util.List;

import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public interface TextViewer extends PageViewer {

    void setText(String text);
    void setVerticalWriting(boolean verticalWriting);
    void setHighlights(List<? extends Highlight> highlights);
    void search(String query);
    @Override
    void release();
    @Override
    long getPageOffset();
    void invalidateSelection();
    boolean isVerticalText();
    void showMenu();
    void hideMenu();
    String getSelectedText();
    void clearSelection();
    void requestPageIndex(@NonNull PageLocator locator, @NonNull GetPageIndexCallback callback);

    interface Listener extends PageViewer.Listener {}

    interface GetPageIndexCallback {}

}
