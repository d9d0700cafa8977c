/*
 * Runs a book reader screen. On view creation it asks a PageViewerFactory to build a page viewer
 * child fragment from the Book's content reader. It commits that fragment, deferring the commit
 * through CommitHandler while paused, and opens it at the configured page. From then on, page
 * viewer callbacks drive the two seek bars, the page counters, the bookmark button, the first-use
 * guides and the reading timer. Header, footer and vertical toolbar follow the system UI
 * fullscreen flag through a decor view listener. Outward events go through a ViewerListenerProxy
 * that prefers an external listener over the hosting activity. Bookmarks are cached in a map keyed
 * by page index and mirrored into Storage, and EventBus subscriptions live between onStart/onStop
 * and onResume/onPause.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.TextViewer;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;
import jp.velvaro.mdbooks.viewer.preference.TextPreferencesActivity;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdbooks.viewer.widget.ColoredStateListDrawable;
import jp.velvaro.mdbooks.viewer.widget.ToggleImageButton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Created through newInstance so the book and config travel in the arguments bundle, which the
 * framework restores when the fragment is recreated; onCreate and onCreateView read them back from
 * there.
 */
@Keep
public class ViewerFragment extends Fragment implements Viewer {

    /**
     * Name of the private SharedPreferences file opened in onCreateView; it only holds the
     * vertical toolbar offset.
     */
    private static final String PREFERENCE_NAME = "MDBViewer";

    private static final String ARG_BOOK = "book";
    private static final String ARG_CONFIG = "config";

    /**
     * Tag under which the page viewer child fragment is added, so onViewCreated can find a
     * fragment restored by the child manager and reuse it instead of building a new one.
     */
    private static final String TAG_FRAGMENT_PAGE = "page";

    /**
     * Guide names are passed to GuideFragment.create and compared with getName() in toggleGuide to
     * tell which guide currently sits in a container.
     */
    private static final String GUIDE_VERTICAL_TOOLBAR = "VerticalToolbar";
    private static final String GUIDE_UNIVERSAL_FLICK = "UniversalFlick";
    private static final String GUIDE_SPREAD_MODE = "SpreadMode";

    /**
     * Key for the vertical toolbar's translationX, written when a drag ends and read back in
     * onCreateView.
     */
    private static final String VERTICAL_TOOLBAR_OFFSET = "VerticalToolbarOffset";

    private SharedPreferences preferences;

    /**
     * Extra read from the result intent of the navigation request in onActivityResult.
     */
    private static final String EXTRA_PAGE_LOCATOR = "pageLocator";

    /**
     * Back stack name given to every guide transaction, so a single popBackStack with
     * POP_BACK_STACK_INCLUSIVE removes whichever guide is showing.
     */
    private static final String GUIDE = "Guide";

    /**
     * Resolves the decor view on each call, returning null while there is no activity or window;
     * callers skip their work on null, and setDecorViewResolver can swap this resolver out.
     */
    private class WindowDecorViewResolver implements DecorViewResolver {

        @Override
        public @Nullable View getDecorView() {
            Activity activity = getActivity();
            Window window = activity != null ? activity.getWindow() : null;
            return window != null ? window.getDecorView() : null;
        }
    }

    /**
     * Read from the arguments in onCreateView and replaced by a default-built config when none was
     * passed.
     */
    private ViewerConfig viewerConfig;

    /**
     * Null until the factory delivers a viewer or a restored child fragment is found, which is why
     * most public methods check it first.
     */
    private PageViewerFragment pageViewer;

    /**
     * Holds the same object as pageViewer when that viewer is a TextViewer, otherwise stays null;
     * a non-null value also keeps the vertical toolbar hidden.
     */
    private TextViewer textViewer;

    /**
     * Rebuilt from the book on every refreshTimeConsumer call; a null result hides the time header
     * and makes the start, stop and tick handlers do nothing.
     */
    private TimeConsumer timeConsumer;

    private View timeHeader;

    private ImageView timeIcon;

    private TextView timeLabel;

    /**
     * Last icon resource applied to timeIcon, so a tick that keeps the same state skips reloading
     * and tinting the drawable.
     */
    @DrawableRes
    private int timeIconRes;

    private SeekBar seekBar;

    private SeekBar verticalSeekBar;

    private Toolbar toolbar;

    private Toolbar floatingToolbar;

    private View header;

    private View footer;

    private ViewGroup headerCenterView;

    private View viewerHeaderCenterView;

    private View verticalToolbar;

    private ToggleImageButton spreadButton;

    private ImageButton closeButton;

    private ImageButton backButton;

    private ImageButton searchLeftButton;

    private ImageButton searchRightButton;

    private ImageButton textButton;

    private ToggleImageButton bookmarkButton;

    private TextView page;

    private TextView verticalPage;

    private Book book;

    private Storage storage;

    private ContentReader reader;

    /**
     * Holds back the page viewer commit while the fragment is paused; paused and resumed in
     * onPause and onResume.
     */
    private CommitHandler handler;

    /**
     * Main-thread handler for the delayed hide after seeking; its callbacks are cleared on pause,
     * on opening navigation and when a seek drag starts.
     */
    private Handler uiHandler;

    static final int MSG_COMMIT_PAGEVIEW = 1;

    /**
     * Starts as HIDE so the bookmark button stays hidden until onParseFinished picks the fixed or
     * reflow mode from the config.
     */
    private ViewerConfig.BookmarkButtonMode bookmarkButtonState = ViewerConfig.BookmarkButtonMode.HIDE;

    /**
     * Set by a spread toggle in portrait and cleared by toggleGuide after it chose the spread mode
     * guide for that press.
     */
    private boolean spreadButtonPressed;

    private DecorViewResolver decorViewResolver = new WindowDecorViewResolver();

    /**
     * Maps a page index to the locators bookmarked on that page; any entry for the current page
     * means the page counts as bookmarked. Rebuilt wholesale by refreshBookmarks and edited in
     * place by BookmarkHandler.
     */
    private LongSparseArray<ArrayList<PageLocator>> bookmarkMap = new LongSparseArray<>();

    private static final int REQUEST_CODE_NAVIGATION = 0;
    private static final int REQUEST_CODE_TEXT_PREFERENCES = 1;

    /**
     * Each guide field is set to null once toggleGuide selects it, so every guide is offered once
     * per fragment instance.
     */
    private GuideFragment universalFlickGuide;
    private GuideFragment verticalToolbarGuide;
    private GuideFragment spreadModeGuide;

    // true once the content has been parsed
    private boolean parsed;

    /**
     * Exists only while a page viewer is being built; released and cleared once the viewer is
     * committed, or in onDestroyView if the build is still running.
     */
    private PageViewerFactory pageViewerFactory;

    /**
     * Single listener the rest of the fragment talks to; it routes each event to an external
     * listener if one was set, else to the host activity if it implements ViewerListener.
     */
    class ViewerListenerProxy implements ViewerListener {

        /**
         * Assigned in onAttach when the context implements ViewerListener and cleared in onDetach.
         */
        ViewerListener contextListener;

        /**
         * Assigned through setListener and takes priority over contextListener.
         */
        ViewerListener externalListener;

        @Nullable
        ViewerListener getEffectiveListener() {
            if (externalListener != null) {
                return externalListener;
            }
            if (contextListener != null) {
                return contextListener;
            }
            return null;
        }

        /**
         * Greys out and disables the back button when pageIndex is 0 or less and enables it
         * otherwise; e.g. pageIndex 0 disables it while 5 enables it, before the link itself is
         * handled.
         */
        public void onPageLink(int pageIndex, String link) {
            if (pageIndex > 0) {
                backButton.setColorFilter(null);
                backButton.setEnabled(true);
            } else {
                backButton.setColorFilter(0xCC808080);
                backButton.setEnabled(false);
            }
            // Any link containing "http" anywhere goes through a confirmation dialog; every other
            // link is treated as an in-book jump to pageIndex.
            if (link.contains("http")) {
                final Uri uri = Uri.parse(link);
                String message = getResources().getString(R.string.l);
                // The positive button opens the parsed uri with an ACTION_VIEW intent; the
                // negative button and cancelling only dismiss the dialog.
                new MaterialDialog.Builder(getActivity())
                        .cancelable(true)
                        .content(message + "\n\n" + uri.toString())
                        .positiveText(R.string.i)
                        .negativeText(R.string.d)
                        .negativeColor(getActivity().getResources().getColor(R.color.c))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        })
                        .show();
            } else {
                setPageIndex(pageIndex);
            }
        }

        @Override
        public void onClose() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return;
            }
            listener.onClose();
        }

        @Override
        public void onDisplayBookmarkList() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onDisplayBookmarkList();
        }

        @Override
        public void onDisplayTOC() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onDisplayTOC();
        }

        @Override
        public void onSelectedItemBookmarkList() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onSelectedItemBookmarkList();
        }

        @Override
        public void onSelectedItemTOC() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onSelectedItemTOC();
        }

        @Override
        public void onSeekBarUsed() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onSeekBarUsed();
        }

        @Override
        public void onShowPageNavigation() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onShowPageNavigation();
        }

        @Override
        public void onChangeSpreadMode(boolean spreadMode) {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onChangeSpreadMode(spreadMode);
        }

        @Override
        public void onPageViewportChange(int[] pageIndexes) {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onPageViewportChange(pageIndexes);
        }

        @Override
        public void onOverEndPage(boolean forward) {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onOverEndPage(forward);
        }

        @Override
        public void onPageDrag() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onPageDrag();
        }

        @Override
        public void onReachEnd() {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onReachEnd();
        }

        @Override
        public void onError(Exception e) {
            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onError(e);
        }

        @Override
        public void onReady() {

            ViewerListener listener = getEffectiveListener();
            if (listener == null) {
                return;
            }
            listener.onReady();
        }
    }

    private ViewerListenerProxy listener = new ViewerListenerProxy();

    @Keep
    public static ViewerFragment newInstance(@NonNull Book book, @Nullable ViewerConfig config) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK, book);
        args.putSerializable(ARG_CONFIG, config);
        ViewerFragment viewer = new ViewerFragment();
        viewer.setArguments(args);
        return viewer;
    }

    /**
     * Static with a weak reference so a queued message does not keep a destroyed fragment alive.
     * PageViewerFactoryListener sends its message only while the handler reports paused, and
     * processMessage then repeats the commit steps that listener runs when not paused.
     */
    private static class CommitHandler extends PauseHandler {

        private final WeakReference<ViewerFragment> fragmentRef;

        private CommitHandler(ViewerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void processMessage(Message message) {
            ViewerFragment fragment = fragmentRef.get();
            // Ignores unknown message codes and a fragment that has already been collected.
            if (message.what != MSG_COMMIT_PAGEVIEW || fragment == null) {
                return;
            }

            // The viewer is added before setupPageViewer opens it, matching the order of the
            // unpaused path in PageViewerFactoryListener.
            fragment.getChildFragmentManager().beginTransaction()
                .add(R.id.m, fragment.pageViewer, TAG_FRAGMENT_PAGE)
                .commit();

            fragment.refreshTimeConsumer();

            fragment.setupPageViewer();

            // The factory is no longer needed once the viewer is placed, and clearing it stops
            // onDestroyView from releasing it a second time.
            fragment.pageViewerFactory.release();
            fragment.pageViewerFactory = null;
        }
    }

    /**
     * Same jump as setPageIndex but passes false as the second argument to goToPageIndex; does
     * nothing before a viewer exists.
     */
    public void setPageIndexNoScroll(long pageIndex) {
        if (pageViewer == null) {
            return;
        }
        pageViewer.goToPageIndex(pageIndex, false);
    }

    @Override
    public void setPageIndex(long pageIndex) {
        if (pageViewer == null) {
            return;
        }
        pageViewer.goToPageIndex(pageIndex, true);
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean isUiVisible() {
        // Without a decor view the bars are reported hidden.
        View decorView = decorViewResolver.getDecorView();
        if (decorView == null) {
            return false;
        }
        int visibility = decorView.getSystemUiVisibility();
        return isUiVisible(visibility);
    }

    /**
     * Visible means the FULLSCREEN bit is clear: the value built for a hidden UI includes
     * SYSTEM_UI_FLAG_FULLSCREEN and gives false, while the shown value lacks it and gives true.
     */
    private boolean isUiVisible(int visibility) {
        int hideFlag = View.SYSTEM_UI_FLAG_FULLSCREEN;
        return (visibility & hideFlag) == 0;
    }

    @Override
    public void setUiVisible(boolean show) {
        // Skipped when the fragment is not added or when the child back stack holds an entry such
        // as navigation or a guide, so those overlays keep the bars as they are.
        if (!isAdded()) {
            return;
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            return;
        }
        // The header and footer are not touched here; they follow when the decor view reports the
        // change to OnSystemUiVisibilityChangeListener.
        int visibility = getUIVisibility(show);
        View decorView = decorViewResolver.getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(visibility);
        }
    }

    private int getUIVisibility(boolean show) {
        if (show) {
            // Even when shown, the layout flags stay set so content keeps being laid out as if the
            // bars were hidden and does not resize when they toggle.
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // immersive sticky fullscreen while the UI is hidden
        return View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    public void setDecorViewResolver(DecorViewResolver decorViewResolver) {
        this.decorViewResolver = decorViewResolver;
    }

    /**
     * Registered on the decor view in onResume and removed in onPause; before parsing finishes the
     * bars are always treated as hidden.
     */
    private class OnSystemUiVisibilityChangeListener
            implements View.OnSystemUiVisibilityChangeListener {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            setUiVisibility(isUiVisible(visibility) && parsed);
        }
    }

    private void setUiVisibility(boolean show) {
        // Does nothing while the page viewer reports its UI as disabled; showing also announces
        // page navigation to the listener.
        if (pageViewer == null || !pageViewer.isUiEnabled()) {
            return;
        }
        if (show) {
            listener.onShowPageNavigation();
        }

        setHeaderVisibility(show);
        setFooterVisibility(show);
        setVerticalToolbarVisibility(show);
    }

    private void setHeaderVisibility(boolean visible) {
        setVisibility(header, visible);
    }

    private void setFooterVisibility(boolean visible) {
        setVisibility(footer, visible);
    }

    private void setVerticalToolbarVisibility(boolean visible) {
        // The vertical toolbar only appears in portrait, outside spread mode and for non-text
        // viewers, whatever the requested state.
        boolean realVisible = visible && pageViewer != null && !pageViewer.isSpreadMode()
            && textViewer == null && isPortrait();
        setVisibility(verticalToolbar, realVisible);
    }

    private void setVisibility(final View view, final boolean visible) {
        // Returns early when the view already matches the request, so repeated calls do not
        // restart the fade.
        if ((view.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        // Made VISIBLE before animating so a fade-in can be seen; a 200 ms fade then ends in
        // VISIBLE or GONE, e.g. a GONE view asked to show animates alpha from 0 to 1.
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha",
                visible ? 0.0f : 1.0f, visible ? 1.0f : 0.0f).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
                // the guide shown depends on the vertical toolbar's visibility
                if (view == verticalToolbar) {
                    toggleGuide();
                }
            }
        });
        animator.start();
    }

    /**
     * Needs textViewer to be set; swaps the bookmark button for the two search arrow buttons while
     * results are shown.
     */
    private void search(String text) {
        textViewer.search(text);

        bookmarkButton.setVisibility(View.GONE);

        searchRightButton.setVisibility(View.VISIBLE);
        searchLeftButton.setVisibility(View.VISIBLE);
    }

    /**
     * Vertical finger movement is applied to translationX, minus the distance from the down point,
     * and on release the offset is snapped and saved.
     */
    private class VerticalToolbarHandler implements View.OnTouchListener {

        int pointerId;

        int lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pointerId = MotionEventCompat.getPointerId(event, 0);
                    lastY = (int) event.getY();
                    return true;
                case MotionEvent.ACTION_UP:

                    // The values come from the footer width and the toolbar height, kept under
                    // these names. With a footer width of 1000 and a toolbar height of 400, an
                    // offset below -100 snaps to -300, one above 100 snaps to 300, and one between
                    // stays where it is.
                    int height = footer.getWidth();
                    int width = v.getHeight();
                    int currentX = (int) v.getTranslationX();
                    int translationX;

                    if (currentX < width - height / 2) {
                        translationX = (width - height) / 2;
                    } else if (height / 2 - width < currentX) {
                        translationX = (height - width) / 2;
                    } else {
                        translationX = currentX;
                    }

                    v.setTranslationX(translationX);

                    // Stored so onCreateView restores the toolbar where it was left.
                    preferences.edit().putInt(VERTICAL_TOOLBAR_OFFSET, translationX)
                        .apply();

                    return true;
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex = MotionEventCompat.findPointerIndex(event, pointerId);
                    // The tracked pointer is gone from this event, so the move is ignored.
                    if (pointerIndex < 0) {
                        return false;
                    }
                    float y = MotionEventCompat.getY(event, pointerIndex);
                    int deltaY = (int) y - lastY;
                    v.setTranslationX(v.getTranslationX() - deltaY);
                    return false;
            }
            return true;
        }
    }

    /**
     * Drags the floating toolbar with the finger. Touch coordinates are relative to the view,
     * which moves with the finger, so adding the offset from the grab point keeps that point under
     * the finger without updating lastX and lastY.
     */
    private class FloatingToolbarHandler implements View.OnTouchListener {

        private int pointerId;

        private float lastX;

        private float lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pointerId = MotionEventCompat.getPointerId(event, 0);
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int pointerIndex = MotionEventCompat.findPointerIndex(event, pointerId);
                    if (pointerIndex < 0) {
                        return false;
                    }
                    v.setX(v.getX() + MotionEventCompat.getX(event, pointerIndex) - lastX);
                    v.setY(v.getY() + MotionEventCompat.getY(event, pointerIndex) - lastY);
                    return true;
            }
            return false;
        }
    }

    /**
     * Opens the text preferences screen for a result; onActivityResult clears the text selection
     * when it returns.
     */
    private class TextHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), TextPreferencesActivity.class);
            startActivityForResult(intent, REQUEST_CODE_TEXT_PREFERENCES);
        }
    }

    private class HighlightTextHandler implements Toolbar.OnMenuItemClickListener {

        private String text;

        ViewerFragment fragment;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.c) {
                fragment.textViewer.setText(text);
            }
            return false;
        }
    }

    private class SelectTextHandler implements Toolbar.OnMenuItemClickListener {

        ViewerFragment fragment;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            Activity activity;

            if (id == R.id.b) {
                String text = fragment.textViewer.getSelectedText();
                activity = fragment.getActivity();

                if (activity == null) {
                    return false;
                }

                // Selections of 40 characters or more only show a dialog, while shorter ones go to
                // the clipboard; e.g. 39 characters are copied and 40 are not. The menu is hidden
                // in both cases.
                int size = 40;

                if (text.length() >= size) {
                    new MaterialDialog.Builder(fragment.getActivity())
                            .cancelable(true)
                            .title(R.string.k)
                            .positiveText(R.string.e)
                            .show();
                } else {
                    ClipboardManager clipboard =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                }

                fragment.textViewer.hideMenu();
            } else if (id == R.id.Q) {
                String text = fragment.textViewer.getSelectedText();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, text);
                fragment.startActivity(intent);
                fragment.textViewer.hideMenu();
            } else if (id == R.id.g) {
                fragment.textViewer.invalidateSelection();
            }

            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements ViewerListener becomes the fallback listener.
        if (context instanceof ViewerListener) {
            listener.contextListener = (ViewerListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener.contextListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storage and reader come from the book in the arguments. If the reader cannot be opened
        // the error is reported and reader stays null, which makes onViewCreated skip building a
        // viewer and onDestroy skip closing.
        book = (Book) getArguments().getSerializable(ARG_BOOK);
        storage = book.createStorage();
        try {
            reader = book.createContentReader();
        } catch (IOException e) {
            listener.onError(e);
            return;
        }

        // From API 28 the window may lay out into short-edge display cutouts, so content can use
        // the full screen in fullscreen mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity activity = getActivity();
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            CutoutModeSetter.setLayoutInDisplayCutoutMode(lp,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Before the viewer is ready there is nothing to relayout; afterwards the vertical toolbar
        // and bars are hidden and the guide is chosen again, since the choice depends on
        // orientation.
        if (!isReady()) {
            return;
        }

        setVerticalToolbarVisibility(false);
        setUiVisible(false);

        toggleGuide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflater is cloned with a theme wrapper so the viewer layout uses that theme
        // whatever the host activity's theme is.
        Context activity = getActivity();
        int theme = R.style.a;
        activity = new ContextThemeWrapper(activity, theme);
        inflater = inflater.cloneInContext(activity);

        viewerConfig = (ViewerConfig) getArguments().getSerializable(ARG_CONFIG);
        if (viewerConfig == null) {
            viewerConfig = new ViewerConfig.Builder().build();
        }
        uiHandler = new Handler();

        handler = new CommitHandler(this);

        Context context = activity;
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        final View view = inflater.inflate(R.layout.a, container, false);

        header = view.findViewById(R.id.s);
        footer = view.findViewById(R.id.r);

        verticalToolbar = view.findViewById(R.id.H);
        // Restores the offset saved by VerticalToolbarHandler, or 0 the first time.
        verticalToolbar.setTranslationX(preferences.getInt(VERTICAL_TOOLBAR_OFFSET, 0));

        toolbar = view.findViewById(R.id.u);

        closeButton = view.findViewById(R.id.q);
        if (viewerConfig.closeButtonPosition == ViewerConfig.CloseButtonPosition.RIGHT) {
            Toolbar.LayoutParams lp =
                    new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                            Toolbar.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.END;
            closeButton.setLayoutParams(lp);
        } else {
            Toolbar.LayoutParams lp =
                new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.START;
            closeButton.setLayoutParams(lp);
        }
        // In vertical text mode the close button leaves search instead of closing: the search
        // arrows disappear, the bookmark button returns if its mode allows, and the text menu is
        // shown again.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pageViewer instanceof TextViewer &&
                        textViewer.isVerticalText()) {
                    searchRightButton.setVisibility(View.GONE);
                    searchLeftButton.setVisibility(View.GONE);
                    bookmarkButton.setVisibility(bookmarkButtonState !=
                        ViewerConfig.BookmarkButtonMode.HIDE ?
                            View.VISIBLE : View.GONE);
                    textViewer.showMenu();
                } else {
                    listener.onClose();
                }
            }
        });

        // The bookmark icon is wrapped in a state list drawable tinted per state, so its checked
        // look follows setChecked.
        final ColoredStateListDrawable drawable = new ColoredStateListDrawable(
                getResources().getDrawable(R.drawable.b));
        drawable.setStateTint(getResources().getColorStateList(R.color.b));

        bookmarkButton = view.findViewById(R.id.p);
        bookmarkButton.setImageDrawable(drawable);
        bookmarkButton.setOnClickListener(new BookmarkHandler());
        // bookmarkButtonState is still HIDE on first creation, so the button stays hidden until
        // onParseFinished decides.
        bookmarkButton.setVisibility(bookmarkButtonState !=
            ViewerConfig.BookmarkButtonMode.HIDE ?
            View.VISIBLE : View.GONE);

        if (viewerConfig.bookmarkButtonPosition == ViewerConfig.BookmarkButtonPosition.LEFT) {
            Toolbar.LayoutParams lp =
                    new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                            Toolbar.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.START;
            bookmarkButton.setLayoutParams(lp);
        } else {
            Toolbar.LayoutParams lp =
                new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.END;
            bookmarkButton.setLayoutParams(lp);
        }

        headerCenterView = view.findViewById(R.id.t);

        // A center view set through setViewerHeaderCenterView before this point is placed in the
        // header; one set later is not added.
        if (viewerHeaderCenterView != null) {
            headerCenterView.setVisibility(View.VISIBLE);
            headerCenterView.addView(viewerHeaderCenterView);
        }

        spreadButton = view.findViewById(R.id.A);
        spreadButton.setOnClickListener(new SpreadHandler());

        backButton = view.findViewById(R.id.o);
        backButton.setOnClickListener(new BackHandler());
        // The back button starts disabled and greyed with the same filter used elsewhere; link
        // jumps and navigation results enable it.
        backButton.setEnabled(false);
        backButton.setColorFilter(0xCC808080);

        textButton = view.findViewById(R.id.B);
        textButton.setOnClickListener(new TextHandler());

        SearchButtonOnClickListener listener = new SearchButtonOnClickListener();

        final int color = getResources().getColor(R.color.f);

        searchLeftButton = view.findViewById(R.id.x);
        searchLeftButton.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        searchLeftButton.setOnClickListener(listener);

        searchRightButton = view.findViewById(R.id.y);
        searchRightButton.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        searchRightButton.setOnClickListener(listener);

        Drawable track = getResources().getDrawable(R.drawable.f);
        Drawable wrappedDrawable = DrawableCompat.wrap(track);
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.g));

        seekBar = view.findViewById(R.id.z);
        // Both seek bars stay disabled until parsing succeeds, when onParseFinished enables them.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekHandler(false));

        Drawable thumb = seekBar.getThumb();
        Drawable wrappedThumb = DrawableCompat.wrap(thumb);
        DrawableCompat.setTint(wrappedThumb, getResources().getColor(R.color.f));

        seekBar.setThumb(thumb);

        seekBar.setProgressDrawable(track);

        page = view.findViewById(R.id.w);

        verticalToolbar.setOnTouchListener(new VerticalToolbarHandler());

        Drawable verticalTrack = getResources().getDrawable(R.drawable.f);
        Drawable wrappedVerticalTrack = DrawableCompat.wrap(verticalTrack);
        Drawable copyVerticalTrack = wrappedVerticalTrack;
        DrawableCompat.setTint(copyVerticalTrack, getResources().getColor(R.color.g));

        verticalSeekBar = view.findViewById(R.id.G);
        verticalSeekBar.setEnabled(false);
        verticalSeekBar.setOnSeekBarChangeListener(new SeekHandler(true));

        // The vertical bar gets its own thumb drawable made from the horizontal thumb's constant
        // state, so one bar's thumb state does not move the other's.
        Drawable.ConstantState copy = thumb.getConstantState();
        Drawable verticalThumb = copy.newDrawable();
        verticalSeekBar.setThumb(verticalThumb);
        verticalSeekBar.setProgressDrawable(verticalTrack);

        verticalPage = view.findViewById(R.id.F);

        floatingToolbar =
            view.findViewById(R.id.d);
        floatingToolbar.setOnTouchListener(new FloatingToolbarHandler());

        int navigationId = R.id.v;
        view.findViewById(navigationId).setOnClickListener(new NavigationHandler());

        timeHeader = view.findViewById(R.id.C);
        timeIcon = timeHeader.findViewById(R.id.D);
        timeLabel = timeHeader.findViewById(R.id.E);

        // The three guides are built up front and handed out by toggleGuide, which clears each
        // field after use.
        universalFlickGuide = GuideFragment.create(
                activity, GUIDE_UNIVERSAL_FLICK, R.layout.f);
        verticalToolbarGuide = GuideFragment.create(
                activity, GUIDE_VERTICAL_TOOLBAR, R.layout.g);
        spreadModeGuide = GuideFragment.create(
            activity, GUIDE_SPREAD_MODE, R.layout.e);

        setHasOptionsMenu(true);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The back key first pops a child back stack entry such as navigation or a guide; only
        // with an empty child stack is it left for the activity.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                    return false;
                }

                FragmentManager fm = getChildFragmentManager();
                if (!(fm.getBackStackEntryCount() > 0)) {
                    return false;
                }

                fm.popBackStack();

                return true;
            }
        });

        return view;
    }

    private class SpreadHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Flips spread mode and reports the new state; in portrait it also flags the press so
            // the spread guide can be chosen.
            boolean isSpreadMode = pageViewer.isSpreadMode();
            pageViewer.setSpreadMode(!isSpreadMode);

            listener.onChangeSpreadMode(pageViewer.isSpreadMode());

            if (isPortrait()) {
                spreadButtonPressed = true;
                toggleGuide();
            }
        }
    }

    private class BackHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // After release the back button is enabled only while the viewer still reports a page
            // offset above 0.
            if (pageViewer instanceof TextViewer) {
                textViewer.release();

                if (textViewer.getPageOffset() > 0) {
                    backButton.setEnabled(true);
                    backButton.setColorFilter(null);
                } else {
                    backButton.setEnabled(false);
                    backButton.setColorFilter(0xCC808080);
                }
            } else {
                pageViewer.release();

                if (pageViewer.getPageOffset() > 0) {
                    backButton.setEnabled(true);
                    backButton.setColorFilter(null);
                } else {
                    backButton.setEnabled(false);
                    backButton.setColorFilter(0xCC808080);
                }
            }
        }
    }

    private class SearchButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The button bound to searchLeftButton switches vertical writing on and the one bound
            // to searchRightButton switches it off.
            if (view.getId() == R.id.x) {
                textViewer.setVerticalWriting(true);
            } else if (view.getId() == R.id.y) {
                textViewer.setVerticalWriting(false);
            }
        }
    }

    private class NavigationHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Cancels a pending delayed hide so the bars do not disappear under the navigation
            // panel.
            uiHandler.removeCallbacksAndMessages(null);
            Book book = (Book) getArguments().getSerializable(ARG_BOOK);

            // The panel gets the bookmark, highlight and text flags plus the current page
            // locators. Because it goes onto the child back stack, setUiVisible ignores calls and
            // the back key closes it while it is open.
            NavigationFragment navigation =
                NavigationFragmentBuilder.create(book,
                    bookmarkButtonState == ViewerConfig.BookmarkButtonMode.ENABLE,
                    viewerConfig.getHighlightMode() == ViewerConfig.HighlightMode.ENABLE,
                    textViewer != null, pageViewer.getPageLocators());

            navigation.setTargetFragment(null, REQUEST_CODE_NAVIGATION);

            navigation.setListener(new NavigationListener() {
                @Override
                public void onDisplayBookmarkList() {
                    listener.onDisplayBookmarkList();
                }

                @Override
                public void onSelectedItemBookmarkList() {
                    listener.onSelectedItemBookmarkList();
                }

                @Override
                public void onDisplayTOC() {
                    listener.onDisplayTOC();
                }

                @Override
                public void onSelectedItemTOC() {
                    listener.onSelectedItemTOC();
                }

            });

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            int enter = R.anim.a;
            int exit = R.anim.b;

            transaction.setCustomAnimations(enter, exit, enter, exit)
                    .add(R.id.i, navigation)
                    .addToBackStack(null)
                    .commit();
        }

    }

    private class SeekHandler implements SeekBar.OnSeekBarChangeListener {

        boolean fromVertical;

        SeekHandler(boolean vertical) {
            fromVertical = vertical;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags move the viewer; programmatic setProgress calls from page change
            // callbacks are ignored here. Dragging the vertical bar hides the header and footer,
            // and dragging the horizontal one hides the header and vertical toolbar.
            if (fromUser) {
                pageViewer.goToPageIndexSmooth(progress, fromVertical);
                setHeaderVisibility(false);
                if (seekBar == verticalSeekBar) {
                    setFooterVisibility(false);
                } else {
                    setVerticalToolbarVisibility(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // One second after release the bars hide and the seek is reported, unless another drag
            // starts first and cancels it.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUiVisible(false);
                    listener.onSeekBarUsed();
                }
            }, 1000);
        }
    }

    private void toggleGuide() {
        // Guides are shown only while resumed, after parsing, and for fixed-layout content.
        if (!isResumed()) {
            return;
        }

        if (!parsed) {
            return;
        }

        if (pageViewer == null || pageViewer.getParsedContentType() !=
                PageViewer.ParsedContentType.FIXED) {
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        int flickId = R.id.e;
        GuideFragment contentGuide = (GuideFragment) fragmentManager.findFragmentById(flickId);

        int verticalId = R.id.j;
        GuideFragment toolbarGuide =
                (GuideFragment) fragmentManager.findFragmentById(verticalId);

        GuideFragment guideFragment = null;

        // each guide is shown at most once
        if (isPortrait()) {
            // Only portrait chooses a guide, in this order: a pending spread press, then a visible
            // vertical toolbar, then the universal flick guide. An already showing guide with the
            // same name is reused, and the chosen field is cleared.
            if (spreadButtonPressed) {
                if (contentGuide == null ||
                        !contentGuide.getName().equals(GUIDE_SPREAD_MODE)) {
                    guideFragment = spreadModeGuide;
                } else {
                    guideFragment = contentGuide;
                }
                spreadModeGuide = null;
                spreadButtonPressed = false;
            } else if (verticalToolbar.getVisibility() == View.VISIBLE) {
                if (toolbarGuide == null ||
                        !toolbarGuide.getName().equals(GUIDE_VERTICAL_TOOLBAR)) {
                    guideFragment = verticalToolbarGuide;
                } else {
                    guideFragment = toolbarGuide;
                }
                verticalToolbarGuide = null;
            } else {
                if (contentGuide == null ||
                        !contentGuide.getName().equals(GUIDE_UNIVERSAL_FLICK)) {
                    guideFragment = universalFlickGuide;
                } else {
                    guideFragment = contentGuide;
                }
                universalFlickGuide = null;
            }
        }

        // A guide already in the content container is kept if it is the chosen one; otherwise
        // every guide entry is popped and the method returns without adding the chosen guide.
        if (contentGuide != null) {
            if (guideFragment != null &&
                    guideFragment.getName().equals(contentGuide.getName())) {
                return;
            }

            getChildFragmentManager().popBackStack(
                    GUIDE, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return;
        }

        // Same rule for a guide already in the vertical toolbar container.
        if (toolbarGuide != null) {
            if (guideFragment != null && guideFragment.
                    getName().equals(toolbarGuide.getName())) {
                return;
            }

            getChildFragmentManager().popBackStack(
                    GUIDE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        if (guideFragment == null) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();


        // The vertical toolbar guide goes into its own container and the others into the content
        // container; each add is recorded under GUIDE so the pops above can remove it.
        if (guideFragment.getName().equals(GUIDE_VERTICAL_TOOLBAR)) {
            transaction.add(verticalId, guideFragment);
        } else {
            transaction.add(flickId, guideFragment);
        }

        transaction.addToBackStack(GUIDE)
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .commit();
    }

    private void updateBookmarkButton() {
        // The checked state is only kept while bookmarks are enabled; the button shows checked
        // when the current page has an entry in bookmarkMap.
        if (bookmarkButtonState != ViewerConfig.BookmarkButtonMode.ENABLE) {
            return;
        }
        long pageIndex = getPageIndex();
        boolean turned = bookmarkMap.get(pageIndex) != null;
        bookmarkButton.setChecked(turned);
    }

    private class BookmarkHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Toggles the bookmark of the current page. Removing deletes every locator stored for
            // that page index, while adding stores only the current locator. The map, the button
            // and a toast are updated to match.
            long pageIndex = pageViewer.getPageIndex();

            ArrayList<PageLocator> pageLocators = bookmarkMap.get(pageIndex);
            boolean remove = pageLocators != null;

            int toast;

            if (remove) {
                for (PageLocator pageLocator : pageLocators) {
                    storage.removeBookmark(pageLocator);
                }
                bookmarkMap.remove(pageIndex);
                toast = R.string.c;
            } else {
                PageLocator currentLocator = pageViewer.getCurrentLocator();
                storage.addBookmark(currentLocator);

                ArrayList<PageLocator> newPageLocators = new ArrayList<>(1);
                newPageLocators.add(currentLocator);
                bookmarkMap.put(pageIndex, newPageLocators);
                toast = R.string.b;
            }

            bookmarkButton.setChecked(!remove);
            Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookmarkRemove(StorageProxy.BookmarkRemoveEvent event) {
        // Replaces storage with a new one from the book and rebuilds the bookmark map and button
        // state.
        storage = book.createStorage();
        refreshBookmarks();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHighlightRemove(StorageProxy.HighlightRemoveEvent event) {
        // Only a text viewer shows highlights on its pages.
        if (textViewer != null) {
            textViewer.setText(event.highlightId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts following system UI changes, then resumes the commit handler so a viewer
        // delivered while paused is committed. The guide is re-evaluated, ticks are subscribed to,
        // and the timer starts once parsing has finished.
        View decorView = decorViewResolver.getDecorView();
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(
                    new OnSystemUiVisibilityChangeListener());
        }

        handler.resume();

        toggleGuide();

        TimeConsumer.getEventBus().register(this);

        startTimeConsume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Saves the viewer's cache data so the next open can pass it back through
        // storage.getCacheData.
        if (pageViewer != null) {
            String cacheData = pageViewer.getCacheData();
            storage.setCacheData(cacheData);
        }

        // A build still running when the view goes away is released here instead of in the commit
        // path.
        if (pageViewerFactory != null) {
            pageViewerFactory.release();
            pageViewerFactory = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Close errors are ignored and the field cleared, since nothing more can be done with the
        // reader.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {}
            reader = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_NAVIGATION) {
            // A locator with neither page index nor page id is a text search request and runs only
            // when it carries text. Otherwise the viewer is refreshed, the back button enabled,
            // and the viewer moves to the locator with false as the second argument. The
            // navigation panel is popped in both cases.
            PageLocator pageLocator = (PageLocator) data.getSerializableExtra(EXTRA_PAGE_LOCATOR);
            if (pageLocator.getPageIndex() == null && pageLocator.getPageId() == null) {
                if (pageLocator.getText() != null) {
                    search(pageLocator.getText());
                }
            } else {
                pageViewer.refresh();

                backButton.setColorFilter(null);
                backButton.setEnabled(true);

                pageViewer.navigateTo(pageLocator, false);
            }
            getChildFragmentManager().popBackStack();
        }

        if (requestCode == REQUEST_CODE_TEXT_PREFERENCES) {
            textViewer.clearSelection();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the handler first makes a viewer delivered from now on wait for onResume to be
        // committed.
        handler.pause();

        View decorView = decorViewResolver.getDecorView();
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }

        uiHandler.removeCallbacksAndMessages(null);

        // The last page is saved only after parsing, so an unparsed viewer cannot overwrite the
        // stored position.
        if (pageViewer != null && parsed) {
            storage.setLastPage(pageViewer.getCurrentLocator());
        }

        stopTimeConsume();

        TimeConsumer.getEventBus().unregister(this);
    }

    private void startTimeConsume() {
        // The timer runs only after parsing, even if a consumer already exists.
        if (!parsed) {
            return;
        }

        if (timeConsumer != null) {
            timeConsumer.start();
        }

    }

    private void stopTimeConsume() {
        if (timeConsumer == null) {
            return;
        }

        timeConsumer.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        StorageProxy.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        StorageProxy.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeConsumed(TimeConsumer consumer) {
        // Ticks are dropped while no consumer exists for this book; the label and icon follow the
        // consumer passed in.
        if (timeConsumer == null) {
            return;
        }

        setTimeConsumerLabel(consumer);
        setTimeConsumerIcon(consumer);
    }

    private void setTimeConsumerLabel(TimeConsumer consumer) {
        // Minutes are not wrapped into hours: 125 seconds shows "02:05" and 3600 shows "60:00".
        // The text colour changes once the time is exceeded.
        int second = consumer.getSeconds();
        int minutes = second / 60;
        int remains = second % 60;
        String label = String.format("%02d:%02d", minutes, remains);
        this.timeLabel.setText(label);

        int colorResource = consumer.isExceeded() ? R.color.e : R.color.d;
        this.timeLabel.setTextColor(getResources().getColor(colorResource));
    }

    private void setTimeConsumerIcon(TimeConsumer consumer) {
        int iconResource = consumer.isExceeded() ? R.drawable.d : R.drawable.c;
        if (this.timeIconRes == iconResource) {
            return;
        }
        this.timeIconRes = iconResource;

        Drawable icon = getResources().getDrawable(iconResource);
        // mutate gives the wrapped icon its own state so tinting it does not change other users of
        // the same drawable.
        Drawable wrappedIcon = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(wrappedIcon, getResources().getColor(R.color.a));
        this.timeIcon.setImageDrawable(wrappedIcon);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a reader (opening failed in onCreate) no viewer is built.
        if (reader == null) {
            return;
        }

        pageViewer =
            (PageViewerFragment) getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGE);

        if (pageViewer == null) {
            // The page viewer is created asynchronously and opened in the factory callback.
            pageViewerFactory = new PageViewerFactory();
            pageViewerFactory.start(reader, book.getContentType(),
                new PageViewerFactoryListener());
        } else {
            // A restored viewer is rewired the same way as a new one, but it reopens at the stored
            // last page whatever initial page the config asks for.
            if (pageViewer instanceof TextViewer) {
                textViewer = (TextViewer) pageViewer;
                textViewer.setHighlights(storage.getHighlights());
                spreadButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }

            pageViewer.setPageViewListener(new PageViewListener());

            PageLocator pageLocator = storage.getLastPage();
            String cacheData = storage.getCacheData();
            pageViewer.open(getActivity(), reader, pageLocator, cacheData);

            refreshTimeConsumer();
        }

    }

    public void refreshTimeConsumer() {
        // A new consumer is built on every call; when one exists the header is shown, started, and
        // filled in right away instead of waiting for the first tick.
        Book book = (Book) getArguments().getSerializable(ARG_BOOK);
        timeConsumer = book.createTimeConsumer();
        if (timeConsumer == null) {
            timeHeader.setVisibility(View.GONE);
            return;
        }
        timeHeader.setVisibility(View.VISIBLE);
        startTimeConsume();
        onTimeConsumed(timeConsumer);
    }

    void setupPageViewer() {
        // The default is an empty locator. LAST asks for page index Long.MAX_VALUE, and RECENT
        // uses the page stored in onPause.
        PageLocator pageLocator = BasePageLocator.builder().build();

        switch (viewerConfig.getInitialPage()) {
            case LAST:
                pageLocator = BasePageLocator.builder()
                    .pageIndex(Long.MAX_VALUE)
                        .build();
                break;
            case RECENT:
                pageLocator = storage.getLastPage();
                break;
            default:
                break;
        }

        String cacheData = storage.getCacheData();
        pageViewer.open(getActivity(), reader, pageLocator, cacheData);
    }

    private class PageViewerFactoryListener implements PageViewerFactory.Listener {

        @Override
        public void onResult(PageViewerFragment result, Exception e) {
            // A build error is reported and the fragment keeps no viewer.
            if (e != null) {
                listener.onError(e);
                return;
            }

            pageViewer = result;

            if (pageViewer instanceof TextViewer) {
                textViewer = (TextViewer) pageViewer;
                textViewer.setHighlights(storage.getHighlights());
                spreadButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }

            // Content that is not paginated gets no spread button.
            if (!result.isPaginated()) {
                spreadButton.setVisibility(View.GONE);
            }

            result.setViewerConfig(viewerConfig);
            result.setPageViewListener(new PageViewListener());

            // While paused the commit is queued as a message for CommitHandler, which finishes the
            // steps below on resume.
            if (handler.isPaused()) {
                handler.sendEmptyMessage(MSG_COMMIT_PAGEVIEW);
                return;
            }

            getChildFragmentManager().beginTransaction().add(R.id.m,
                    pageViewer, TAG_FRAGMENT_PAGE).commit();

            refreshTimeConsumer();

            setupPageViewer();

            pageViewerFactory.release();
            pageViewerFactory = null;
        }
    }

    private class PageViewListener implements TextViewer.Listener {

        private void hideFloatingToolbar() {
            floatingToolbar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStateChanged(boolean loading) {
            // Any loading state change also hides the system bars.
            spreadButton.setChecked(loading);
            setUiVisible(false);
        }

        @Override
        public void onPageChanged() {
            listener.onReachEnd();
        }

        @Override
        public void onParseFinished(PageViewer.ParseResult result, Exception e) {
            // parsed is set before the result is checked, and the loading view is hidden on
            // failure too.
            parsed = true;
            View loadingView = getView() != null ? getView().findViewById(R.id.K) : null;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            if (result != PageViewer.ParseResult.SUCCEEDED) {
                listener.onError(e);
                return;
            }

            boolean enable;

            // The bookmark mode comes from the reflow or the fixed setting depending on the parsed
            // content type. A DISABLE-like mode shows the button but disables it, and HIDE removes
            // it.
            if (pageViewer.getParsedContentType() == PageViewer.ParsedContentType.REFLOW) {
                bookmarkButtonState = viewerConfig.getBookmarkButtonModeReflow();
                enable = viewerConfig.getBookmarkButtonModeReflow() ==
                        ViewerConfig.BookmarkButtonMode.ENABLE;
            } else {
                bookmarkButtonState = viewerConfig.getBookmarkButtonModeFixed();
                enable = viewerConfig.getBookmarkButtonModeFixed() ==
                        ViewerConfig.BookmarkButtonMode.ENABLE;
            }

            bookmarkButton.setEnabled(enable);
            bookmarkButton.setVisibility(bookmarkButtonState !=
                ViewerConfig.BookmarkButtonMode.HIDE ?
                    View.VISIBLE : View.GONE);
            refreshBookmarks();

            // When the viewer reports it cannot move next, the horizontal seek bar is mirrored
            // with scaleX -1, otherwise it keeps scale 1.
            int state = pageViewer.canMoveNext() ? 1 : -1;
            seekBar.setScaleX(state);
            seekBar.setEnabled(true);
            verticalSeekBar.setEnabled(true);

            setUiVisible(false);

            toggleGuide();

            startTimeConsume();
        }

        @Override
        public void onPageLink(int pageIndex, String url) {
            listener.onPageLink(pageIndex, url);
        }

        @Override
        public void onPageIndexChanged(long pageNumber) {
            // A bar the user is holding is not moved, so the thumb does not jump under the finger.
            if (!seekBar.isPressed()) {
                seekBar.setProgress((int) pageNumber);
            }

            if (!verticalSeekBar.isPressed()) {
                verticalSeekBar.setProgress((int) pageNumber);
            }
            updatePageText((int) pageNumber);
            updateBookmarkButton();

            startTimeConsume();

            listener.onPageViewportChange(new int[] {(int) pageNumber});
        }

        @Override
        public void onPageCountChanged(long pageIndexCount, long pageOffsetCount) {
            // Bar maxima are the page count minus one, so 120 pages give a range of 0 to 119.
            int pageIndex = (int) pageViewer.getPageIndex();
            seekBar.setMax((int) pageIndexCount - 1);
            seekBar.setProgress(pageIndex);
            verticalSeekBar.setMax((int) pageIndexCount - 1);
            verticalSeekBar.setProgress(pageIndex);
            updatePageText(pageIndex);
        }

        private void updatePageText(int pageIndex) {
            // Shown 1-based: page index 0 with max 119 reads "1/120", and the vertical label puts
            // the total on its own line as "1\n/120".
            page.setText(String.format("%d/%d", 1 + pageIndex, 1 + seekBar.getMax()));
            verticalPage.setText(String.format("%d\n/%d",
                    1 + pageIndex, 1 + verticalSeekBar.getMax()));
        }

        @Override
        public void onPageTap(float x, float y) {
            // Unpaginated content toggles the bars on every tap, wherever it lands.
            if (!pageViewer.isPaginated()) {
                setUiVisible(!isUiVisible());
                return;
            }

            if (getView() == null) {
                return;
            }

            hideFloatingToolbar();

            // With a 1080 px view and density 3, edge is 540 and left is 348. A tap at x 1000
            // (distance 460) turns forward and one at x 600 (distance 60) toggles the bars.
            float density = getResources().getDisplayMetrics().density;
            int width = getView().getWidth();
            float edge = width / 2;
            float left = edge - density * 64;
            float distance = Math.abs(x - edge);

            boolean forward = edge < x;

            // taps near the left or right edge turn the page, others toggle the UI
            if (left < distance) {
                setUiVisible(false);

                // The mode is -1 when canMoveNext and the tap side differ and 1 when they agree;
                // e.g. canMoveNext true with a right-side tap gives 1.
                int mode = (pageViewer.canMoveNext() ^ forward) ? -1 : 1;

                pageViewer.setScrollMode(mode);
            } else {
                setUiVisible(!isUiVisible());
            }
        }

        @Override
        public void onOverEndPage(boolean forward) {
            listener.onOverEndPage(forward);
        }

        @Override
        public void onPageDrag() {
            listener.onPageDrag();

            setUiVisible(false);
            hideFloatingToolbar();
        }

        @Override
        public void onReady() {
            listener.onReady();
        }

        @Override
        public void onPageViewportChange(int[] viewport) {
            listener.onPageViewportChange(viewport);
        }
    }

    void refreshBookmarks() {
        // With bookmarks not enabled, or no stored list, the map is emptied so no page shows as
        // bookmarked.
        if (bookmarkButtonState != ViewerConfig.BookmarkButtonMode.ENABLE) {
            bookmarkMap = new LongSparseArray<>(0);
            return;
        }

        List<? extends PageLocator> pageLocators = storage.getBookmarks();

        if (pageLocators == null) {
            bookmarkMap = new LongSparseArray<>(0);
            return;
        }

        bookmarkMap = new LongSparseArray<>(pageLocators.size());

        // For non-text viewers locators are grouped by their stored page index; e.g. bookmarks on
        // pages 4, 4 and 9 give key 4 with two locators and key 9 with one.
        if (textViewer == null) {
            for (PageLocator pageLocator : pageLocators) {

                long pageIndex = pageLocator.getPageIndex();
                @Nullable
                ArrayList<PageLocator> pageLocatorList = bookmarkMap.get(pageIndex);

                if (pageLocatorList == null) {
                    pageLocatorList = new ArrayList<>(1);
                }

                pageLocatorList.add(pageLocator);

                Long index = pageLocator.getPageIndex();
                bookmarkMap.put(index, pageLocatorList);
            }

            updateBookmarkButton();
        } else {
            // For text viewers the button is updated from the new, still empty map, then a page
            // index is requested from the viewer for each stored locator.
            updateBookmarkButton();
            for (PageLocator pageLocator : pageLocators) {
                TextViewer.GetPageIndexCallback callback = new TextViewer.GetPageIndexCallback() {};

                textViewer.requestPageIndex(pageLocator, callback);
            }
        }
    }

    @Override
    public void setListener(ViewerListener listener) {
        // Set by the embedding code; it wins over the activity listener found in onAttach.
        this.listener.externalListener = listener;
    }

    @Override
    public ContentType getContentType() {
        // Before a viewer exists, or for a parsed type with no match, the type is UNKNOWN.
        if (pageViewer == null) {
            return ContentType.UNKNOWN;
        }
        switch (pageViewer.getParsedContentType()) {
            case FIXED:
                return ContentType.FIXED;
            case REFLOW:
                return ContentType.REFLOW;
            case WEBTOON:
                return ContentType.WEBTOON;
        }

        return ContentType.UNKNOWN;
    }

    @Override
    public boolean isReady() {
        // Ready only when a viewer exists and reports itself ready.
        return pageViewer != null && pageViewer.isReady();
    }

    @Override
    public ViewerListener getListener() {
        return listener.externalListener;
    }

    @Override
    public long getPageIndex() {
        // These counters report 0 until a viewer exists.
        if (pageViewer == null) {
            return 0;
        }
        return pageViewer.getPageIndex();
    }

    @Override
    public long getTotalPageCount() {
        if (pageViewer == null) {
            return 0;
        }
        return pageViewer.getTotalPageCount();
    }

    @Override
    public long getPageCount() {
        if (pageViewer == null) {
            return 0;
        }
        return pageViewer.getPageCount();
    }

    /**
     * Must be called before onCreateView for the view to be placed in the header center.
     */
    public void setViewerHeaderCenterView(View view) {
        viewerHeaderCenterView = view;
    }

}
