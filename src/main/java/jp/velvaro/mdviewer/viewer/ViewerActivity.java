/*
 * Hosts the book viewer fragment in a secure window and wires its callbacks to a navigation bar, a
 * page seek bar and an indicator overlay. createIntent packs the book, its neighbouring volumes
 * and start options into extras, and onCreate unpacks them to build a ViewerConfig and add the
 * fragment once under the tag "viewer". While resumed, the activity listens on the download and
 * remaining-time event buses, so a failed download raises a retry dialog and used-up time raises a
 * selection dialog before reading goes on. Reaching either end of a book either opens the
 * neighbouring volume directly (webtoon content) or offers choices in a bottom sheet.
 */
package jp.velvaro.mdviewer.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdbooks.viewer.fragment.Viewer;
import jp.velvaro.mdbooks.viewer.fragment.ViewerConfig;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdbooks.viewer.fragment.ViewerListener;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.library.BottomSheetListView;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppDialog;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.ticket.TicketInfo;
import jp.velvaro.mdviewer.ticket.TicketListDialog;
import jp.velvaro.mdviewer.tracking.Tracking;
import jp.unizon.contentsdownloader.ContentDownloadTask;
import jp.unizon.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * 閲覧画面
 */
public class ViewerActivity extends AppCompatActivity implements ViewerListener {
    /**
     * Delay in milliseconds before the webtoon indicator shown in onReady is hidden again.
     */
    private static final int HIDE_INDICATOR_MILLS = 1500;

    private ViewerFragment fragment;
    /**
     * Current book and its neighbouring volumes. prevBook and nextBook stay null when the intent
     * has no such extra, which leaves their buttons without handlers and the end-of-book sheet
     * without an open option.
     */
    private ViewerBook book;
    private ViewerBook prevBook;
    private ViewerBook nextBook;

    private View indicatorView;
    /**
     * Taken from the "show_indicator" extra, which defaults to true, and read only for webtoon
     * content in onReady.
     */
    private boolean showIndicator = true;
    private View navigationView;
    private SeekBar seekBar;

    /**
     * Makes sure the resume snackbar in onReady is offered at most once per activity instance,
     * even if onReady runs again.
     */
    private boolean indicatorShown = false;

    private FirebaseAnalyticsManager analytics;

    /**
     * Forwards seek bar drags to the fragment as page jumps.
     */
    private class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags move the page. Progress set by onReady or onPageViewportChange is
            // ignored here, so those updates do not loop back into setPageIndex.
            if (fromUser) {
                getFragment().setPageIndex(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    }

    /**
     * Click handler for the previous and next buttons. It opens the given volume at its first page
     * with the indicator turned off, then closes this viewer.
     */
    private class OpenHandler implements View.OnClickListener {
        private final ViewerBook book;
        private final Bundle bundle = new Bundle();

        @Override
        public void onClick(View v) {
            // finishActivity runs only when the promise resolves, so this viewer stays open
            // otherwise.
            new AppSequence(ViewerActivity.this)
                    .openUserBookWith(book.getBookId(), book.getPath(), bundle)
                    .recoverFailure()
                    .promise()
                    .done(this::finishActivity);
        }

        private OpenHandler(ViewerBook book) {
            this.book = book;
            this.bundle.putSerializable("initial_page", ViewerConfig.InitialPage.FIRST);
            this.bundle.putBoolean("show_indicator", false);
        }

        private void finishActivity(Void v) {
            finish();
        }
    }

    /**
     * 本を開くためのIntentを生成する
     */
    public static Intent createIntent(Context context, AppBook book, Bundle extras) {
        // With CLEAR_TOP, an existing ViewerActivity in the task has the activities above it
        // closed, instead of a new copy being stacked on top.
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book", new ViewerBook(book));
        // getVolume(-1) and getVolume(1) look up the neighbouring volumes. A null result leaves
        // the extra out, and onCreate then reads it back as null.
        AppBook prevBook = book.getVolume(-1);
        if (prevBook != null) {
            intent.putExtra("prev_book", new ViewerBook(prevBook));
        }
        AppBook nextBook = book.getVolume(1);
        if (nextBook != null) {
            intent.putExtra("next_book", new ViewerBook(nextBook));
        }
        // Defaults are to resume at the most recent page and to show the indicator. The caller's
        // extras are merged afterwards, so their "initial_page" or "show_indicator" entries
        // overwrite these.
        intent.putExtra("initial_page", ViewerConfig.InitialPage.RECENT);
        intent.putExtra("show_indicator", true);
        if (extras != null) {
            intent.putExtras(extras);
        }

        // Adds a breadcrumb to the Crashlytics log so that crash reports show which book was
        // opened.
        FirebaseCrashlytics.getInstance().log(ViewerActivity.class.getSimpleName() + " open book " + book.toString());

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE makes the system treat the window content as secure, which blocks
        // screenshots and display on non-secure screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        analytics = new FirebaseAnalyticsManager(this);

        setContentView(R.layout.viewer);

        navigationView = findViewById(R.id.navigation);
        seekBar = findViewById(R.id.seekbar);
        indicatorView = findViewById(R.id.indicator);

        seekBar.setOnSeekBarChangeListener(new SeekBarHandler());

        Intent intent = getIntent();
        this.book = (ViewerBook) intent.getSerializableExtra("book");
        this.prevBook = (ViewerBook) intent.getSerializableExtra("prev_book");
        this.nextBook = (ViewerBook) intent.getSerializableExtra("next_book");
        // This is null if the intent has no "initial_page" extra. It is used only for unencrypted
        // books.
        ViewerConfig.InitialPage initialPage = (ViewerConfig.InitialPage) intent.getSerializableExtra("initial_page");
        showIndicator = intent.getBooleanExtra("show_indicator", true);

        navigationView.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        ((TextView) navigationView.findViewById(R.id.title)).setText(book.getName());
        // The navigation buttons keep their layout default state unless a neighbour exists. Only
        // then are they enabled and given an OpenHandler.
        if (prevBook != null) {
            View v = navigationView.findViewById(R.id.prev_button);
            v.setEnabled(true);
            v.setOnClickListener(new OpenHandler(prevBook));
        }

        if (nextBook != null) {
            View v = navigationView.findViewById(R.id.next_button);
            v.setEnabled(true);
            v.setOnClickListener(new OpenHandler(nextBook));
        }

        // After a configuration change, the fragment manager restores the fragment under the
        // "viewer" tag. The config and header view are therefore built only on a fresh start.
        this.fragment = (ViewerFragment) getSupportFragmentManager().findFragmentByTag("viewer");
        if (this.fragment == null) {
            ViewerConfig config;
            if (book.isEncrypted()) {
                // 先頭から開き、ブックマークとハイライトを無効にする
                config = new ViewerConfig.Builder()
                        .setInitialPage(ViewerConfig.InitialPage.FIRST)
                        .setBookmarkButtonMode(ViewerConfig.BookmarkButtonMode.DISABLE)
                        .setHighlightMode(ViewerConfig.HighlightMode.DISABLE)
                        .build();
            } else {
                // Unencrypted books honour the start page from the intent. They get bookmarks in
                // both fixed and reflow layouts, highlights, and fixed button positions.
                config = new ViewerConfig.Builder()
                        .setInitialPage(initialPage)
                        .setBookmarkButtonModeFixed(ViewerConfig.BookmarkButtonMode.ENABLE)
                        .setBookmarkButtonModeReflow(ViewerConfig.BookmarkButtonMode.ENABLE)
                        .setHighlightMode(ViewerConfig.HighlightMode.ENABLE)
                        .setBookmarkButtonPosition(ViewerConfig.BookmarkButtonPosition.RIGHT)
                        .setCloseButtonPosition(ViewerConfig.CloseButtonPosition.LEFT)
                        .build();
            }

            this.fragment = ViewerFragment.newInstance(book, config);

            // The header view is inflated without a parent and handed to the fragment before the
            // transaction commits.
            View viewerOverlayCenterView = LayoutInflater.from(this).inflate(R.layout.viewer_overlay_center_view, null);
            ((TextView) viewerOverlayCenterView.findViewById(R.id.viewer_header_title)).setText(book.getName());
            this.fragment.setViewerHeaderCenterView(viewerOverlayCenterView);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.viewer_fragment, this.fragment, "viewer")
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 画面の表示・非表示
        this.navigationView.setOnSystemUiVisibilityChangeListener(this::updateNavigationVisibility);

        // ダウンロードの進捗状況にあわせてダイアログを出す
        ContentDownloadTask task = ContentsDownloader.getInstance().getTask(book.getPath());
        // Checks the current task state once before registering, so a download that failed while
        // the screen was paused still raises the retry dialog.
        if (task != null) {
            onTaskUpdated(task);
        }
        // This registration is undone in onPause, so download and time events are handled only
        // while the activity is resumed.
        ContentsDownloader.getInstance().getEventBus().register(this);

        // 残り時間更新イベントの受信
        TimeConsumer.getEventBus().register(this);

        // Reports a screen view with the book name each time the viewer comes to the foreground.
        Tracking.getInstance().trackScreenResource(R.string.tracking_screen_viewer, book.getName());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the listener that onResume sets, so the pairing stays balanced across pause and
        // resume.
        this.navigationView.setOnSystemUiVisibilityChangeListener(null);

        ContentsDownloader.getInstance().getEventBus().unregister(this);

        // 残り時間更新イベントの受信解除
        TimeConsumer.getEventBus().unregister(this);

        releaseResources();
    }

    private void releaseResources() {
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Shows the navigation bar only for webtoon content, and only while the system UI is not
     * fullscreen. For paged content the bar is always hidden.
     */
    private void updateNavigationVisibility(int state) {
        boolean isWebtoon = getFragment().getContentType() == Viewer.ContentType.WEBTOON;
        // For example, a state with SYSTEM_UI_FLAG_FULLSCREEN set gives false and the bar becomes
        // GONE, while a state of 0 gives true.
        boolean isVisible = (state & View.SYSTEM_UI_FLAG_FULLSCREEN) != View.SYSTEM_UI_FLAG_FULLSCREEN;
        navigationView.setVisibility(isWebtoon && isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted from onReady to run after HIDE_INDICATOR_MILLS. onPageDrag can hide the indicator
     * earlier.
     */
    private void hideIndicator() {
        indicatorView.setVisibility(View.GONE);
    }

    private ViewerFragment getFragment() {
        return fragment;
    }

    private ViewerBook getBook() {
        return book;
    }

    //
    // ダウンロードタスク更新イベントハンドラ
    //
    @Subscribe
    public void onTaskUpdated(ContentDownloadTask task) {
        // The downloader's bus carries events for every task. Only the task whose content id
        // equals this book's path is handled.
        if (!task.getContentId().equals(book.getPath())) {
            return;
        }

        // None, Fail and Cancelled all mean the content is not downloading, so the user is asked
        // to retry. Other states need no action here.
        switch (task.getStatus()) {
            case None:
            case Fail:
            case Cancelled:
                // The positive button resolves the dialog and retries the same task. Any other
                // outcome rejects it and closes the viewer.
                new AppDialog(this, task.getError())
                        .setMessageRes(R.string.retry)
                        .setNegativeText(R.string.close)
                        .resolveOnPositive()
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                                ContentsDownloader.getInstance().retry(task);
                            }
                        })
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                ViewerActivity.this.finish();
                            }
                        });
                break;
            default:
                break;
        }
    }

    //
    // 残り時間更新イベントハンドラ
    //
    @Subscribe
    public void onTimeConsumed(TimeConsumer consumer) {
        // Only used-up time (zero or less) prompts the user. Any positive remaining time is
        // ignored.
        if (consumer.getRemainingTime() > 0) {
            return;
        }
        // First the time-over message is confirmed, then the selection list for the book's path
        // root is shown, then the fragment's time consumer is refreshed. A rejection at either
        // dialog reaches the fail callback and closes the viewer.
        new AppDialog(this)
                .setTitleRes(R.string.ticket_time_over)
                .setMessageRes(android.R.string.ok)
                .resolveOnPositive()
                .then(new DonePipe<Void, TicketInfo, Void, Void>() {
                    @Override
                    public Promise<TicketInfo, Void, Void> pipeDone(Void result) {
                        return new TicketListDialog(ViewerActivity.this, ViewerActivity.this.getBook().getPathRoot()).show();
                    }
                })
                .then(new DoneCallback<TicketInfo>() {
                    @Override
                    public void onDone(TicketInfo ticket) {
                        // Looks the fragment up by tag rather than using the field, and skips the
                        // refresh if no fragment is attached.
                        ViewerFragment fragment = (ViewerFragment) getSupportFragmentManager().findFragmentByTag("viewer");
                        if (fragment != null) {
                            fragment.refreshTimeConsumer();
                        }
                    }
                }, new FailCallback<Void>() {
                    @Override
                    public void onFail(Void result) {
                        ViewerActivity.this.finish();
                    }
                });
    }

    @Override
    public void onReady() {
        // Local copy of the field. If no fragment exists yet, there is nothing to size the seek
        // bar against.
        ViewerFragment theFragment = fragment;
        if (theFragment == null) {
            return;
        }
        // The bar uses zero-based pages, so 120 pages give a max of 119. The current index becomes
        // the progress.
        seekBar.setMax((int) theFragment.getPageCount() - 1);
        seekBar.setProgress((int) theFragment.getPageIndex());

        // Webtoon content shows the indicator for HIDE_INDICATOR_MILLS unless the intent turned it
        // off. Paged content instead offers a one-time snackbar when it opens past the first page.
        if (fragment.getContentType() == Viewer.ContentType.WEBTOON) {
            if (showIndicator) {
                indicatorView.setVisibility(View.VISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(this::hideIndicator, HIDE_INDICATOR_MILLS);
            }
        }else {
            if (fragment.getPageIndex()>0&& !indicatorShown){
                indicatorShown = true;
                // The message shows a 1-based page number, so index 9 displays 10. The first
                // action jumps to the cover and the second dismisses the snackbar.
                showSnackbar(fragment.getView(),String.format("%d ページから",fragment.getPageIndex()+1),"表紙へ","x");
            }
        }

    }


    @Override
    public void onReachEnd() {
    }

    @Override
    public void onOverEndPage(boolean isFound) {
        // isFound true means the reader went past the last page, so the next volume opens at its
        // first page. isFound false means the reader went before the first page, so the previous
        // volume opens at its last page.
        ViewerBook ref = isFound ? nextBook : prevBook;
        ViewerConfig.InitialPage initialPage = isFound ? ViewerConfig.InitialPage.FIRST : ViewerConfig.InitialPage.LAST;
        boolean isWebtoon = fragment.getContentType() == Viewer.ContentType.WEBTOON;
        // Webtoon content jumps straight to the neighbour without a sheet. If there is no
        // neighbour, nothing happens.
        if (isWebtoon) {
            if (ref != null) {
                Bundle extras = new Bundle();
                extras.putSerializable("initial_page", initialPage);
                // Asks the newly opened viewer to skip its indicator.
                extras.putBoolean("show_indicator", false);

                // 前後の本が存在したら開いて自身は終了する
                new AppSequence(this)
                        .openUserBookWith(ref.getBookId(), ref.getPath(), extras)
                        .recoverFailure()
                        .promise()
                        .done(this::onEndBookOpened);
            }
        } else {
            // BottomSheetを出す
            final BottomSheetDialog dialog = new BottomSheetDialog(this);
            dialog.setContentView(R.layout.library_bottom_sheet_list);
            TextView textViewTitle = dialog.findViewById(R.id.listViewBottomSheetTitle);
            // The title shows which end of the book was reached.
            textViewTitle.setText(isFound ? R.string.title_last_page : R.string.title_first_page);
            // Item order matters because onSheetItemClick dispatches by index. Index 0 goes back
            // to the first page and index 1 closes the book. The rest is either open-volume then
            // cancel (four items) or just cancel (three items).
            final ArrayList<String> items = new ArrayList<String>();

            items.add(getResources().getString(R.string.back_to_first));
            items.add(getResources().getString(R.string.close_book));

            if (ref != null) {
                int titleRes = isFound ? R.string.open_next_book : R.string.open_prev_book;
                items.add(getResources().getString(titleRes));
            }
            items.add(getResources().getString(R.string.cancel));

            BottomSheetListView list = dialog.findViewById(R.id.listViewBottomSheet);
            list.initialize(items);

            // Peek height is set once the sheet is shown, because the list and title have been
            // measured by then.
            dialog.setOnShowListener(d -> onSheetShown(dialog, list, textViewTitle, d));
            list.setOnItemClickListener((parent, view, index, id) -> onSheetItemClick(dialog, items, ref, initialPage, parent, view, index, id));
            dialog.show();
        }
    }


    private void onSequenceDone(Void v) {
        finish();
    }

    private void onEndBookOpened(Void v) {
        finish();
    }

    private static void onSheetShown(final BottomSheetDialog dialog, final BottomSheetListView list, final TextView listViewBottomSheetTitle, DialogInterface d) {
        // Setting the peek height to the list plus the title height lets the whole sheet appear
        // without dragging.
        dialog.getBehavior().setPeekHeight(list.getHeight() + listViewBottomSheetTitle.getHeight());
    }


    /**
     * Each index means what the list built in onOverEndPage puts there. With three items, index 2
     * is cancel; with four, index 2 opens the neighbour.
     */
    private void onSheetItemClick(BottomSheetDialog dialog, ArrayList<String> items, ViewerBook ref, ViewerConfig.InitialPage initialPage, AdapterView<?> parent, View view, int index, long id) {
        if (index == 0) {
            // 最初へ
            fragment.setPageIndex(0);
            dialog.dismiss();
        } else if (index == 1) {
            // 本を閉じる
            dialog.dismiss();
            finish();
        } else if (items.size() == 3) {
            // 本が指定されていなかった場合は、キャンセルと同じ動作
            dialog.dismiss();
        } else if (index == 2 && ref != null) {
            // 本が指定されていた場合は本を開く
            dialog.dismiss();
            // Unlike the webtoon path, these extras do not set "show_indicator".
            Bundle extras = new Bundle();
            extras.putSerializable("initial_page", initialPage);
            // This viewer finishes only after the open sequence resolves.
            new AppSequence(this)
                    .openUserBookWith(ref.getBookId(), ref.getPath(), extras)
                    .recoverFailure()
                    .promise()
                    .done(this::onSequenceDone);
        } else {
            // 本が指定されていない or インデックスが2以上だったらキャンセルとして処理
            dialog.dismiss();
        }
    }

    /**
     * The remaining listener callbacks mostly forward reader actions to analytics as named events.
     */
    @Override
    public void onSeekBarUsed() {
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SeekBarsUsed);
    }

    @Override
    public void onChangeSpreadMode(boolean forSpreadMode) {
        analytics.logEventWithParam(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SinglePageModeSpreadMode, String.valueOf(forSpreadMode));
    }

    @Override
    public void onPageDrag() {
        // Any page drag hides the webtoon indicator early.
        indicatorView.setVisibility(View.GONE);
    }


    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onPageViewportChange(int[] pageIndexes) {
        // The first visible page index drives the seek bar, and an empty array leaves it
        // unchanged. For a spread of [4, 5], the progress becomes 4.
        if (pageIndexes.length > 0) {
            this.seekBar.setProgress(pageIndexes[0]);
        }
    }

    @Override
    public void onShowPageNavigation() {
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_MenuImpressionsWhileReading);
    }

    @Override
    public void onDisplayBookmarkList() {
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DisplayTheBookmarkList);
    }

    @Override
    public void onDisplayTOC() {
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DisplayingTheTableOfContentsList);
    }

    @Override
    public void onSelectedItemBookmarkList() {
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SelectedOnTheBookmarkList);
    }

    @Override
    public void onSelectedItemTOC() {
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SelectedOnTheTableOfContentsList);
    }

    @Override
    public void onError(Exception e) {
        // Shows the error and closes the viewer whichever way the dialog ends, since the always
        // callback fires on both resolve and reject.
        new AppDialog(this, e)
                .setNegativeText(R.string.close)
                .resolveOnPositive()
                .always(new AlwaysCallback<Void, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                        finish();
                    }
                });
    }

    /**
     * Builds a custom snackbar. The stock text is hidden, and a layout with a message and two text
     * actions is added to the snackbar's own view.
     */
    public void showSnackbar(View view,String msg,String actMsg1,String actMsg2){

        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        //スナックバー表示
        Snackbar snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG); //第2引数のメッセージは表示されない
        Snackbar.SnackbarLayout snackBarViewLayout = (Snackbar.SnackbarLayout) snackbar.getView(); // snackBarのレイアウト調整用のviewを取得。
         // Zero padding lets the added view fill the bar from edge to edge.
         snackBarViewLayout.setPadding(0, 0, 0, 0);  //パディングを0に

        // 背景色を設定
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.background_black_alpha80));


        TextView tv = snackBarViewLayout.findViewById(R.id.snackbar_text);
        // INVISIBLE hides the stock text but keeps its space in the layout.
        tv.setVisibility(View.INVISIBLE); //Snackbarのテキストを非表示にする。

        // customView(同時に追加したいviewをinflate)

        View customView = getLayoutInflater().inflate(R.layout.my_snack_bar, null);


        TextView message = customView.findViewById(R.id.snackbar_title);
        TextView act1 = customView.findViewById(R.id.act_first);
        TextView act2 = customView.findViewById(R.id.act_second);


        message.setText(msg);
        act1.setText(actMsg1);
        act1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Jumps to the cover but leaves the snackbar showing until it times out or is
                // dismissed.
                getFragment().setPageIndex(0);

            }
        });


        act2.setText(actMsg2);
        act2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });


        snackBarViewLayout.addView(customView, params);// もともとのsnackBarViewレイアウトにcustomViewを追加

        // LENGTH_LONG means the bar goes away on its own unless the second action dismisses it
        // first.
        snackbar.show();
    }
}
