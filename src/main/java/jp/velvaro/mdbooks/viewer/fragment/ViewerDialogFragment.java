/*
 * Hosts a ViewerFragment inside a frameless dialog and exposes it through the Viewer interface.
 * newInstance packs the book and config into the arguments; onCreate reads them back, creates the
 * child ViewerFragment, wires a listener that forwards each callback to whatever listener this
 * dialog holds at that moment, and places the child in the layout container. Every Viewer query
 * delegates to the child and returns a neutral value (UNKNOWN, 0 or false) while no child exists,
 * that is before onCreate, after onDestroy, or when the arguments lacked a book or config. The
 * child reaches the dialog window's decor view through an inner resolver.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;

/**
 * ビューアのコンテンツを表示するDialogFragment
 */
@Keep
public class ViewerDialogFragment extends DialogFragment implements Viewer
{
    /**
     * Keys shared by newInstance and onCreate; if they ever differ, onCreate finds nothing and the
     * dialog dismisses itself.
     */
    public static final String ARG_BOOK = "book";
    public static final String ARG_CONFIG = "config";

    /**
     * May be set before or after onCreate, because the forwarding listener reads it on each
     * callback; cleared in onDestroy.
     */
    private ViewerListener listener;

    /**
     * Null until onCreate creates it, again after onDestroy, and for good when the arguments
     * lacked a book or config.
     */
    private ViewerFragment viewerFragment;

    /**
     * Read on every forwarded callback, so replacing or clearing the listener takes effect
     * immediately.
     */
    private ViewerListener getFragmentListener() {
        return listener;
    }

    /**
     * 書籍を指定してビューアを表示するFragmentのインスタンスを生成する。
     *
     * @param book 書籍情報
     * @param config ビューアの設定
     * @return ViewerDialogFragmentのインスタンス
     */
    @Keep
    public static ViewerDialogFragment newInstance(@NonNull Book book, @NonNull ViewerConfig config)
    {
        // Book and config travel as Serializable values in the arguments, which the fragment
        // framework keeps when it recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_BOOK, book);
        arguments.putSerializable(ARG_CONFIG, config);
        ViewerDialogFragment fragment = new ViewerDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public ContentType getContentType()
    {
        // Returns UNKNOWN instead of failing while no child exists.
        return viewerFragment != null ? viewerFragment.getContentType() : ContentType.UNKNOWN;
    }

    @Override
    public ViewerListener getListener()
    {
        return this.listener;
    }

    @Override
    public long getPageCount()
    {
        // Yields 0 while no child exists; isReady returns false in that case, which tells it apart
        // from a loaded count.
        return viewerFragment != null ? viewerFragment.getPageCount() : 0L;
    }

    @Nullable
    public ViewerFragment getViewerFragment() {
        return this.viewerFragment;
    }

    @Override
    public long getPageIndex()
    {
        return viewerFragment != null ? viewerFragment.getPageIndex() : 0L;
    }

    @Override
    public long getTotalPageCount()
    {
        return viewerFragment != null ? viewerFragment.getTotalPageCount() : 0L;
    }

    @Override
    public boolean isReady()
    {
        return viewerFragment != null && viewerFragment.isReady();
    }

    @Override
    public boolean isUiVisible()
    {
        return viewerFragment != null && viewerFragment.isUiVisible();
    }

    @Override
    public void setListener(ViewerListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setPageIndex(long pageIdx)
    {
        // Ignored while no child exists, so a page index set before onCreate is not remembered.
        if (viewerFragment != null) {
            viewerFragment.setPageIndex(pageIdx);
        }
    }

    @Override
    public void setUiVisible(boolean visible)
    {
        // Like setPageIndex, this is dropped while no child exists.
        if (viewerFragment != null) {
            viewerFragment.setUiVisible(visible);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before onCreateDialog, which builds the dialog with this frameless style and
        // theme.
        setStyle(STYLE_NO_FRAME, R.style.a);

        Bundle arguments = getArguments();
        // A missing arguments Bundle or key yields null here, which leads to the dismiss branch
        // below.
        Book book = arguments != null ? (Book) arguments.getSerializable(ARG_BOOK) : null;
        ViewerConfig config = arguments != null ? (ViewerConfig) arguments.getSerializable(ARG_CONFIG) : null;

        if (book != null && config != null) {
            viewerFragment = ViewerFragment.newInstance(book, config);
            // Forwards every callback with its arguments unchanged, skipping it when no listener
            // is set at that moment.
            viewerFragment.setListener(new ViewerListener() {
                @Override
                public void onChangeSpreadMode(boolean monospace) {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onChangeSpreadMode(monospace);
                    }
                }

                @Override
                public void onClose() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onClose();
                    }
                }

                @Override
                public void onDisplayBookmarkList() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onDisplayBookmarkList();
                    }
                }

                @Override
                public void onDisplayTOC() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onDisplayTOC();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onError(e);
                    }
                }

                @Override
                public void onOverEndPage(boolean last) {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onOverEndPage(last);
                    }
                }

                @Override
                public void onPageDrag() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onPageDrag();
                    }
                }

                @Override
                public void onPageViewportChange(int[] cfi) {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onPageViewportChange(cfi);
                    }
                }

                @Override
                public void onReachEnd() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onReachEnd();
                    }
                }

                @Override
                public void onReady() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onReady();
                    }
                }

                @Override
                public void onSelectedItemBookmarkList() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onSelectedItemBookmarkList();
                    }
                }

                @Override
                public void onSelectedItemTOC() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onSelectedItemTOC();
                    }
                }

                @Override
                public void onShowPageNavigation() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onShowPageNavigation();
                    }
                }

                @Override
                public void onSeekBarUsed() {
                    if (getFragmentListener() != null) {
                        getFragmentListener().onSeekBarUsed();
                    }
                }
            });
            // Lets the child reach this dialog window's decor view through the resolver defined
            // below.
            viewerFragment.setDecorViewResolver(new DialogDecorViewResolver());

            // Added through the child fragment manager so the viewer follows this dialog's
            // lifecycle; replace removes any fragment already in that container.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.n, viewerFragment);
            ft.commit();
        } else
        {
            // With no book or config there is nothing to show, so the dialog closes itself.
            dismiss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Applies the platform dialog animation to the window's show and hide transitions.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.d, parent);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Dropping both makes later Viewer calls return neutral values and stops callbacks from
        // reaching the old listener, since the forwarder checks for null.
        this.viewerFragment = null;
        this.listener = null;
    }

    /**
     * Looks the view up on every call and returns null at whichever step is missing, for example
     * before the dialog has been created.
     */
    private class DialogDecorViewResolver implements DecorViewResolver {
        @Nullable
        @Override
        public View getDecorView() {
            Dialog dialog = getDialog();
            Window window = dialog != null ? dialog.getWindow() : null;
            View view = window != null ? window.getDecorView() : null;
            return view;
        }
    }
}
