/*
 * Shows the books of one shelf in a RecyclerView, or, when seriesId is set, only one series of
 * that shelf. The layout is a shelf grid or a plain list, and the rows come from a cursor that
 * LibraryData supplies. onCreate injects the arguments, onCreateView builds the views and the
 * adapter, and onActivityCreated loads the data and applies the layout, so each later step depends
 * on the ones before it. While the fragment is started, events from LibraryData and AppBus
 * re-query the books or swap the layout. Clicks open a series, select a book, or toggle a check
 * inside an action mode that moves, re-shelves or deletes the checked books.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hannesdorfmann.fragmentargs.FragmentArgs;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import icepick.Icepick;
import icepick.State;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.app.SwipeRefreshCompleteEvent;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.ui.TintUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * 本棚画面
 */
@FragmentWithArgs
public class ShelfFragment extends Fragment {
    // 次の本棚タグ
    static final String TAG_SERIES = "ShelfFragmentSeries";

    private FirebaseAnalyticsManager analyticsManager;
    // 本棚ID
    @Arg
    long shelfId;

    // シークレットモードかどうか
    @Arg
    boolean secret;

    /**
     * Optional argument. A non-null value puts the fragment in series mode, which filters the
     * query and turns off both reordering and title mode.
     */
    @Arg(required = false)
    String seriesId;

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;

    private ShelfItemDecoration shelfItemDecoration;

    private ListItemDecoration listItemDecoration;

    private ShelfBookAdapter adapter;

    /**
     * Set to the natural width of one grid item in onCreateView. onActivityCreated then widens it
     * by the shelf decoration's side offsets, and ShelfLayoutManager receives the result.
     */
    private int gridItemWidth;

    /**
     * Only assigned in onActivityCreated. isMovable, isTitleMode, updateCursor and updateLayout
     * all read it, so none of them may run before that point.
     */
    private LibraryData data;

    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, and it serves as the
     * "selection mode is on" flag. updateActionModeTitle and toggleItemChecked call into it
     * directly, so they need it set.
     */
    private ActionMode actionMode;

    // 選択中のアイテム位置
    @State
    int[] checkedItemPositions;

    // 現在のスクロールされてる場所
    int mCurrentListPosition;

    /**
     * シリーズ表示中かどうか
     */
    private boolean isSeriesMode() {
        return seriesId != null;
    }

    /**
     * 並び替え可能かどうか
     *
     * @return
     */
    private boolean isMovable() {
        // Both conditions must hold before a long press starts a drag. onLongClick checks the same
        // rule to decide whether the press starts selection mode instead.
        return !isSeriesMode() && data.isMovable();
    }

    private boolean isTitleMode() {
        return data.isTitleMode() && !isSeriesMode();
    }

    /**
     * Each of the next three handlers re-queries the books so that the adapter receives a fresh
     * cursor.
     */
    @Subscribe
    public void onSortTypeChanged(LibraryData.SortTypeChangeEvent event) {
        updateCursor();
    }

    @Subscribe
    public void onDataChanged(DataChangeEvent event) {
        updateCursor();
    }

    @Subscribe
    public void onTitleModeChanged(LibraryData.TitleModeChangeEvent event) {
        updateCursor();
    }

    @Subscribe
    public void onLayoutModeChanged(LibraryData.LayoutModeChangeEvent event) {
        // A layout change only swaps the layout manager and the decoration. The cursor is kept.
        updateLayout();
    }

    @Subscribe
    public void onSwipeRefreshCompleted(SwipeRefreshCompleteEvent event) {
        // リフレッシュを停止する
        swipeRefresh.setRefreshing(false);
    }

    @Subscribe
    public void onActionModeChanged(LibraryData.ActionModeChangeEvent event) {
        // Events meant for another shelf are ignored. A target of -1 checks every item; any other
        // target starts the mode with position 0 checked.
        if (event.shelfId != shelfId) {
            return;
        }
        if (event.target == -1L) {
            startActionModeWithAllSelection();
        } else {
            startActionMode(0);
        }
    }


    /**
     * 編集モードイベントでのアクションモードスタート
     *
     * @param position
     */
    private void startActionMode(int position) {
        // A negative position starts the mode without checking anything new, as
        // onViewStateRestored does after it has put back a saved selection.
        if (position >= 0) {
            adapter.setItemChecked(position, true);
        }
        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        // startSupportActionMode runs onCreateActionMode before it returns, and that callback
        // assigns actionMode, so the field is set by the time the title is updated here.
        updateActionModeTitle();
    }

    /**
     * 全選択
     */
    private void startActionModeWithAllSelection() {
        // Every item is checked before the mode starts, so onCreateActionMode finds all items
        // checked and shows "unselect all" instead of "select all".
        int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; ++i) {
            adapter.setItemChecked(i, true);
        }

        ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
        updateActionModeTitle();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_shelf, container, false);

        swipeRefresh = view.findViewById(R.id.refresh);
        // A pull logs an analytics event and posts SwipeRefreshEvent. The spinner keeps turning
        // until a SwipeRefreshCompleteEvent reaches onSwipeRefreshCompleted.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                analyticsManager.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_PullingTheBookshelfDown);
                AppBus.postEvent(new SwipeRefreshEvent(getContext()));
            }
        });

        // 本棚表示
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // When scrolling stops, the floating menu is shown again, whichever way the
                    // list had moved.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //スクロールが停止した時
                        ((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        //画面が操作された時
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        //タッチ後の処理が終わった後
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // For example, with a previous offset of 300, a new offset of 420 counts as
                // scrolling down and hides the menu, while 250 shows it. An equal offset changes
                // nothing.
                int scrollOffset = recyclerView.computeVerticalScrollOffset();
                if (scrollOffset > mCurrentListPosition) {
                    // 下スクロール
                    ((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(false);
                } else if (scrollOffset < mCurrentListPosition) {
                    // 上スクロール
                    ((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
                }
                // At the top edge or the bottom edge the menu is shown, overriding a hide made
                // earlier in the same call.
                if (!recyclerView.canScrollVertically(-1)) {
                    //上限
                    ((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
                }
                if (!recyclerView.canScrollVertically(1)) {
                    //下限
                    ((LibraryActivity) getActivity()).onFloatingMenuToggleAtScroll(true);
                }

                // Stored after the comparisons so that the next call measures against this offset.
                mCurrentListPosition = scrollOffset;
            }
        });
        // Drag reordering goes through ItemTouchHelperCallback. Whether a long press starts a drag
        // is decided afresh for each press by isLongPressDragEnabled.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelperCallback());
        helper.attachToRecyclerView(recyclerView);

        // The adapter is created here, before onActivityCreated runs updateLayout, and
        // updateLayout tests it for null before using it.
        adapter = new ShelfBookAdapter(new AdapterListener());
        recyclerView.setAdapter(adapter);

        // A spare grid item is inflated and measured with no constraint only to learn its natural
        // width. It is never attached to the view tree.
        View item = inflater.inflate(R.layout.library_grid_item, container, false);
        // アイテム幅を取得
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        item.measure(widthSpec, widthSpec);
        gridItemWidth = item.getMeasuredWidth();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // データ参照
        this.data = LibraryData.get(getActivity());

        // シリーズ時
        if (isSeriesMode()) {
            // 次の階層->シリーズ名取得
            getActivity().setTitle(data.getSeriesName(seriesId));
        }


        // 本棚->レイアウトマネージャ設定・ 装飾
        FragmentActivity activity = getActivity();
        // The shelf decoration depends on secret mode. Both decorations must exist before
        // updateLayout, which removes both and adds one of them.
        shelfItemDecoration = new ShelfItemDecoration(activity, data.isSecretMode());
        listItemDecoration = new ListItemDecoration(activity);

        // アイテム幅を取得
        Rect offset = new Rect();
        // Passing null for the view, parent and state works only as long as ShelfItemDecoration's
        // offsets do not depend on them. For example, an item 100 wide with side offsets of 8 and
        // 8 gives a grid width of 116.
        shelfItemDecoration.getItemOffsets(offset, null, null, null);
        gridItemWidth = gridItemWidth + offset.left + offset.right;

        updateLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        // 本の一覧を更新
        updateCursor();
        // Registration here is matched by unregistration in onStop, so events only reach the
        // fragment while it is started.
        data.register(this);
        AppBus.getEventBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        data.unregister(this);
        AppBus.getEventBus().unregister(this);
    }

    /**
     *
     * 本棚アイテムクリックリスナー
     */
    class AdapterListener implements ShelfBookAdapter.Listener {
        /**
         * 選択状態の切り替え
         *
         * @param position
         */
        void toggleItemChecked(int position) {
            // Only called while actionMode is set. Unchecking the last item finishes the mode, and
            // onDestroyActionMode then clears the choices and sets actionMode to null.
            boolean checked = adapter.isItemChecked(position);
            adapter.setItemChecked(position, !checked);
            updateActionModeTitle();

            // 選択リストが無くなった時
            if (adapter.getCheckedItemCount() == 0) {
                // モード解除
                actionMode.finish();
            }
        }

        @Override
        public void onClick(int position) {
            // The second null check is needed because toggling off the last checked item ends the
            // mode and sets actionMode to null.
            if (actionMode != null) {
                toggleItemChecked(position);

                if (actionMode != null) {
                    //選択ボタンの変更｜表示・非表示
                    boolean checked;
                    // For example, 5 items with 5 checked shows "unselect all". 5 items with 4
                    // checked, or an empty list, shows "select all".
                    if (adapter.getItemCount() > 0 && adapter.getItemCount() == adapter.getCheckedItemCount()) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    actionMode.getMenu().findItem(R.id.selection_all).setVisible(!checked);
                    actionMode.getMenu().findItem(R.id.unselection_all).setVisible(checked);
                }

            } else {
                // カーソル
                Cursor cursor = adapter.getCursor();
                // The cursor is positioned on the clicked row so that its columns can be read
                // below.
                cursor.moveToPosition(position);

                //　タイトルモード
                if (isTitleMode()) {
                    // 次の本棚
                    String seriesId = cursor.getString(cursor.getColumnIndexOrThrow("series_id"));

                    // In title mode a row stands for a series, so the click opens a new
                    // ShelfFragment for the same shelf, filtered by that series. The transaction
                    // replaces the current fragment and goes on the back stack, so Back returns to
                    // the whole shelf.
                    final ShelfFragment fragment = new ShelfFragmentBuilder(secret, shelfId)
                            .seriesId(seriesId)
                            .build();

                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    manager.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.fadein, R.anim.fadeout,
                                    R.anim.fadein, R.anim.fadeout)
                            .replace(R.id.shelf, fragment, TAG_SERIES)
                            .addToBackStack(TAG_SERIES)
                            .commit();
                } else {
                    // 本の選択
                    long userBookId = cursor.getLong(cursor.getColumnIndexOrThrow("user_book_id"));
                    // Otherwise the row is a single book. Its two ids are handed on through
                    // BookSelectEvent, and the fragment itself opens nothing.
                    String bookId = cursor.getString(cursor.getColumnIndexOrThrow("book_id"));
                    // Event発行
                    AppBus.postEvent(new BookSelectEvent(getActivity(), userBookId, bookId));
                }

            }
        }

        @Override
        public boolean onLongClick(int position) {
            // When the shelf is movable, a long press starts a drag through ItemTouchHelper, so
            // selection mode only starts here when the shelf is not movable. Returning true
            // consumes the press.
            if (actionMode != null) {
                toggleItemChecked(position);
            } else {
                if (!isMovable()) {
                    startActionMode(position);
                }
            }
            return true;
        }
    }

    /**
     * 選択アイテム個数表示
     */
    private void updateActionModeTitle() {
        //　選択中
        String title = getString(R.string.selected, adapter.getCheckedItemCount());
        // Requires a live action mode. The title shows the current number of checked items.
        actionMode.setTitle(title);
    }

    /**
     * 表示されているカーソルの更新
     */
    private void updateCursor() {
        // A null seriesId queries the whole shelf. Both mode flags go to the adapter together with
        // the new cursor.
        Cursor cursor = data.queryBooks(shelfId, seriesId);

        boolean titleMode = isTitleMode();
        boolean seriesMode = isSeriesMode();
        adapter.setCursor(cursor, titleMode, seriesMode);
    }

    /**
     * 本棚のレイアウトの更新
     */
    private void updateLayout() {
        FragmentActivity activity = getActivity();

        // Both decorations are removed before one is added, so that switching layouts never leaves
        // two attached.
        recyclerView.removeItemDecoration(shelfItemDecoration);
        recyclerView.removeItemDecoration(listItemDecoration);


        if (data.isListLayout()) {
            // リスト
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.addItemDecoration(listItemDecoration);
        } else {
            // 本棚
            recyclerView.setLayoutManager(new ShelfLayoutManager(activity, gridItemWidth));
            recyclerView.addItemDecoration(shelfItemDecoration);
        }

        // アダプターにレイアウトを反映
        if (adapter != null) {
            adapter.setListLayout(data.isListLayout());
        }
    }

    /**
     * 本棚アイテムの並び替え
     */
    class ItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
        /**
         * Adapter position of the item whose drag began, or -1 when no drag is in progress.
         */
        private int selectedPosition = -1;
        /**
         * Set by onMove. A release without a move is then treated as a plain long press.
         */
        private boolean moved;

        ItemTouchHelperCallback() {
            // No default directions are passed. getDragDirs supplies them on each call, and
            // swiping is switched off.
            super(0, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging is only allowed outside selection mode and when the shelf is movable. This
            // matches onLongClick, so a long press leads either to a drag or to selection.
            return actionMode == null && isMovable();
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // In the list layout items can only move up and down. In the grid they can also move
            // sideways.
            if (data.isListLayout()) {
                return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else {
                return ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // For example, dragging item 2 over item 5 passes the row id of item 2 together with
            // positions 2 and 5. The stored order changes first, and then the adapter is told so
            // the view can animate.
            int sourcePosition = source.getAdapterPosition();
            int targetPosition = target.getAdapterPosition();

            long sourceRowId = adapter.getItemId(sourcePosition);
            // 移動中フラグ
            adapter.setMoving(true);
            // The adapter's moving flag is held true only for the duration of the storage update.
            data.moveBookPosition(adapter.getCursor(), sourceRowId, sourcePosition, targetPosition, isTitleMode());
            adapter.setMoving(false);

            //　アイテムが移動したことを知らせる 変更前のポジション、変更後のポジション
            adapter.notifyItemMoved(sourcePosition, targetPosition);
            moved = true;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * A non-null holder marks the start of a drag and a null holder marks the release. A
         * release with no move starts selection mode at the pressed item, so long-press selection
         * still works on a movable shelf.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (viewHolder != null) {
                selectedPosition = viewHolder.getAdapterPosition();
            } else {
                if (moved) {
                    moved = false;
                } else {
                    startActionMode(selectedPosition);
                }
                // Reset so that a stale position cannot be reused by the next release.
                selectedPosition = -1;
            }
        }
    }

    /**
     * 本棚ファイルアクションモード
     */
    class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored first because updateActionModeTitle and the click handlers read the field.
            actionMode = mode;

            MenuInflater inflater = mode.getMenuInflater();

            inflater.inflate(R.menu.library_shelf_edit, menu);

            // テーマ取得
            Context context = getContext();
            // The toolbar theme's resource id is read from the current theme so that the menu
            // icons can be tinted with its accent color.
            int[] attrs = {R.attr.toolbarTheme};

            TypedArray typedArray = context.obtainStyledAttributes(attrs);
            int resId = typedArray.getResourceId(0, 0);

            // アイコン色変更
            TintUtils.tintMenuFromTheme(getContext(), resId, menu, R.attr.colorAccent);
            // At most one of the two shelf-switch items below is visible: lock on a normal shelf,
            // unlock on a secret one, and neither unless data.isReversible().
            typedArray.recycle();

            // セクレットシェルフのメニュー有無
            menu.findItem(R.id.lock)
                    .setVisible(!secret && data.isReversible())
                    .setTitle(getString(R.string.go_to, getString(R.string.secret_shelf)));

            // 一般シェルフのメニュー有無
            menu.findItem(R.id.unlock)
                    .setVisible(secret && data.isReversible())
                    .setTitle(getString(R.string.go_to, getString(R.string.normal_shelf)));

            //選択ボタンのフラグ
            boolean checked = false;
            // The initial select/unselect state uses the same all-checked rule as the click
            // handler.
            if (adapter.getItemCount() > 0 && adapter.getItemCount() == adapter.getCheckedItemCount()) {
                // 全選択されている
                checked = true;
            }
            menu.findItem(R.id.selection_all).setVisible(!checked);
            menu.findItem(R.id.unselection_all).setVisible(checked);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu unchanged when the mode is invalidated. The item
            // visibility is set directly through mode.getMenu() instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.move:
                    move(mode);
                    break;
                case R.id.lock:
                case R.id.unlock:
                    reverse(mode);
                    break;
                case R.id.delete:
                    delete(mode);
                    break;
                case R.id.selection_all: //  選択
                    selectAll(mode);
                    break;
                case R.id.unselection_all: //  選択解除
                    unSelectAll(mode);
                    break;
                default:
                    // Unknown items are not consumed.
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every way the mode ends passes through here. Clearing the checks and nulling
            // actionMode returns the fragment to normal clicks.
            adapter.clearChoices();
            actionMode = null;
        }

        /**
         * 本の移動
         */
        private void move(ActionMode mode) {
            Context context = getActivity();

            // The mode stays open while the shelf picker runs. The move itself happens in
            // onActivityResult, which still reads the checked ids.
            Intent intent = ShelfSelectActivity.createIntent(context, data.getShelfId(), true, data.isSecretMode());
            startActivityForResult(intent, 0);
        }

        /**
         * 本の移動(通常本棚<->シークレット本棚)
         */
        private void reverse(final ActionMode mode) {
            LibrarySequence sequence = new LibrarySequence(getActivity());
            // The target is the opposite of the current shelf kind. The mode is only finished
            // through the done callback, so the selection stays until the sequence reports it is
            // done.
            sequence.reverseBooks(isTitleMode(), !secret, adapter.getCheckedItemIds())
                    .done(new Runnable() {
                        @Override
                        public void run() {
                            mode.finish();
                        }
                    });
        }

        /**
         * 本の削除
         */
        private void delete(final ActionMode mode) {
            LibrarySequence sequence = new LibrarySequence(getActivity());
            // As with reverse, the checked ids are read now and the mode ends only when the done
            // callback runs.
            sequence.deleteBooks(isTitleMode(), adapter.getCheckedItemIds())
                    .done(new Runnable() {
                        @Override
                        public void run() {
                            mode.finish();
                        }
                    });
        }

        /**
         * 全て選択
         */
        private void selectAll(final ActionMode mode) {
            int itemCount = adapter.getItemCount();
            for (int i = 0; i < itemCount; ++i) {
                adapter.setItemChecked(i, true);
            }
            //選択ボタンのフラグ
            boolean checked = false;
            Menu menu = mode.getMenu();
            // Because every item was just checked, this is true whenever the list has items, which
            // shows "unselect all".
            if (itemCount > 0 && itemCount == adapter.getCheckedItemCount()) {
                // 全選択されている
                checked = true;
            }
            updateActionModeTitle();
            menu.findItem(R.id.selection_all).setVisible(!checked);
            menu.findItem(R.id.unselection_all).setVisible(checked);
        }

        /**
         * 全て選択解除
         */
        private void unSelectAll(final ActionMode mode) {
            int itemCount = adapter.getItemCount();
            for (int i = 0; i < itemCount; ++i) {
                // After all checks are cleared, the title shows zero and the mode is then
                // finished, which returns to normal clicks.
                adapter.setItemChecked(i, false);
            }
            updateActionModeTitle();

            //選択ボタンのフラグ
            boolean checked = false;
            Menu menu = mode.getMenu();
            if (itemCount > 0 && itemCount == adapter.getCheckedItemCount()) {
                // 全選択されている
                checked = true;
            }
            menu.findItem(R.id.selection_all).setVisible(!checked);
            menu.findItem(R.id.unselection_all).setVisible(checked);
            mode.finish();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned Intent leads to a move. The result code and request code are not
        // examined.
        if (data == null) {
            return;
        }
        // The ids are read before the mode is finished, because onDestroyActionMode clears the
        // choices.
        long[] shelfBookIds = adapter.getCheckedItemIds();
        // If the extra is missing, the target defaults to 0.
        long targetId = data.getLongExtra("current_shelf_id", 0);
        this.data.moveShelfBooks(shelfBookIds, targetId, isTitleMode());
        // Assumes the action mode opened for the move is still active.
        actionMode.finish();

        this.data.updateShelves(targetId);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The adapter's selection is copied into the @State field just before Icepick writes it to
        // the bundle.
        checkedItemPositions = adapter.getCheckedItemPositions();
        Icepick.saveInstanceState(this, bundle);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // With a null bundle, Icepick's restore returns early and the field stays as it was.
        Icepick.restoreInstanceState(this, savedInstanceState);
        adapter.setCheckedItemPositions(checkedItemPositions);
        if (adapter.getCheckedItemCount() > 0) {
            // Any restored checks mean selection was in progress, so the mode is started again
            // with -1 so that no extra item is checked.
            startActionMode(-1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pull-to-refresh listener logs through analyticsManager, so it must exist before the
        // view is created.
        analyticsManager = new FirebaseAnalyticsManager(getContext());
        // The arguments are injected here, before onCreateView and onActivityCreated read shelfId,
        // secret and seriesId.
        ShelfFragmentBuilder.injectArguments(this);
    }

}
