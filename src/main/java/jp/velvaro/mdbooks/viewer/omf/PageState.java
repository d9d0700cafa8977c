package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;

import java.util.Arrays;

/**
 * The fixed-layout viewer's state, shared by its lists and adapters: the current page and the
 * pages in view, spread mode, orientation and reading direction.
 */
public class PageState {
    interface Listener {
        void onPageViewportChange(int[] pageIndexes);

        void onSeekTo(int pageIndex);

        void onRefresh(boolean spreadMode);
    }

    private Listener listener;
    private int pageIndex;
    private int[] pageIndexes = new int[0];
    private boolean skipping;
    private boolean pageFlip;
    private boolean portrait = true;
    private boolean rightToLeft;
    private boolean ready;

    public PageState(Context context) {
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        if (this.pageIndex == pageIndex) {
            return;
        }
        this.pageIndex = pageIndex;
        if (listener != null) {
            listener.onSeekTo(pageIndex);
        }
    }

    public int getCurrentPage() {
        return pageIndex;
    }

    public void setPageIndexes(int[] pageIndexes) {
        if (Arrays.equals(this.pageIndexes, pageIndexes)) {
            return;
        }
        this.pageIndexes = pageIndexes;
        if (listener != null) {
            listener.onPageViewportChange(pageIndexes);
        }
    }

    /** Set while a jump of several pages runs; full-size images wait until it settles. */
    public void setSkipping(boolean skipping) {
        this.skipping = skipping;
    }

    public boolean isLoadingEnabled() {
        return skipping;
    }

    /** Two pages side by side: spread mode on, in landscape. */
    public boolean isSpreadMode() {
        return pageFlip && !portrait;
    }

    public boolean isPaired() {
        return isSpreadMode();
    }

    /** The book itself does not force spreads. */
    public boolean isSpreadLocked() {
        return false;
    }

    /** Wide pages are shown whole, not split in two. */
    public boolean isSplit() {
        return false;
    }

    /** Only the main list is shown; the single-page list is never active. */
    public boolean isSecondViewActive() {
        return false;
    }

    public boolean isAttached() {
        return isSecondViewActive();
    }

    public void setPageFlip(boolean pageFlip) {
        this.pageFlip = pageFlip;
        if (listener != null) {
            listener.onRefresh(pageFlip);
        }
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    /** Pages turn sideways. */
    public boolean isHorizontal() {
        return true;
    }

    /** A right-to-left book turns from right to left. */
    public boolean isReverseLayout() {
        return rightToLeft;
    }

    /** Whether a spread is laid out from right to left. */
    public boolean getSpreadIndex() {
        return rightToLeft;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
