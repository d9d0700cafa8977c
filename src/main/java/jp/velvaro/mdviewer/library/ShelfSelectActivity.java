/*
 * Lets the user pick the current shelf from the normal or secret shelf list and manage those
 * shelves. The caller's intent carries the current id and the deletable and secret flags, and
 * tapping a row outside edit mode returns that row's id as the result and finishes. The Edit menu
 * item starts an empty action mode whose start and finish toggle editMode, which enables drag
 * reordering, swipe deletion and tap-to-rename, while the floating action button adds a new shelf.
 * Each change goes through ShelfAdapter, which persists it and updates its in-memory list, and
 * swipedIndex holds a swiped row awaiting confirmation so cancelSwipe can put it back.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.ui.TintUtils;

public class ShelfSelectActivity extends AppCompatActivity {
    /**
     * Intent extra keys. NAME_SHELF_ID is also used for the chosen id in the result intent.
     */
    public static final String NAME_SHELF_ID = "current_shelf_id";
    public static final String NAME_DELETABLE = "deletable";
    public static final String NAME_SECRET_MODE = "secret_mode";

    private RecyclerView recyclerView;
    private ShelfAdapter adapter;
    private FirebaseAnalyticsManager analyticsManager;
    /**
     * When false, the currently selected shelf cannot be swiped away.
     */
    private boolean deletable;
    /**
     * True only while the edit action mode is shown.
     */
    private boolean editMode;
    private boolean secretMode;

    /**
     * Row that was swiped away while its delete dialog is open, or -1 when there is none.
     * cancelSwipe rebinds it to bring it back.
     */
    private int swipedIndex = -1;

    /**
     * The action mode has no items of its own; opening and closing it matters only through
     * onSupportActionModeStarted and onSupportActionModeFinished, which switch edit mode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Starting or stopping a scroll while a delete dialog is open puts the swiped row
            // back.
            cancelSwipe();
        }
    };

    /**
     * Dragging moves rows up or down, and swiping to either side deletes them.
     */
    private ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
    ) {
        @Override
        public boolean isItemViewSwipeEnabled() {
            boolean editable = false;
            // Swiping is off outside edit mode and when only one shelf is left, so swiping never
            // empties the list and remove can fall back to index 0.
            if (editMode && adapter.getItemCount() > 1) { editable = true; }
            return editable;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return editMode;
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Without the deletable flag, the current shelf gets no swipe direction and cannot be
            // deleted; other rows keep both directions.
            if (!deletable && adapter.isSelected(viewHolder.getAdapterPosition())) {
                return 0;
            } else {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            adapter.move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            // Returning true tells ItemTouchHelper the move was applied, so the drag continues
            // from the new position.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Captured before the dialog opens, so the confirm callback deletes the swiped row
            // even though it runs later.
            final int position = viewHolder.getAdapterPosition();
            // An empty shelf is deleted at once. A shelf with books asks first, and its row stays
            // swiped out until the user confirms, declines or cancels.
            if (!adapter.hasBook(position)) {
                adapter.remove(position);
            } else {
                new MaterialDialog.Builder(ShelfSelectActivity.this)
                    .title(R.string.title_delete_shelf)
                    .positiveText(R.string.delete)
                    .negativeText(R.string.cancel)
                    .negativeColor(getResources().getColor(R.color.app_text_secondary))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            adapter.remove(position);
                            // Cleared so that a later scroll or edit-mode change does not rebind a
                            // position that now belongs to another row.
                            swipedIndex = -1;
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            cancelSwipe();
                        }
                    })
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelSwipe();
                        }
                    })
                    .show();
                // Set after show() returns; the dialog callbacks run only on a later user action,
                // so they see this value.
                swipedIndex = position;
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }
    };

    /**
     * Builds the launch intent. The caller gets the chosen shelf id back under NAME_SHELF_ID with
     * RESULT_OK.
     */
    public static Intent createIntent(Context source, long id, boolean deletable, boolean secretMode) {
        Intent intent = new Intent(source, ShelfSelectActivity.class);
        intent.putExtra(NAME_SHELF_ID, id);
        intent.putExtra(NAME_DELETABLE, deletable);
        intent.putExtra(NAME_SECRET_MODE, secretMode);

        return intent;
    }

    /**
     * Rebinding the swiped row brings it back into view. Does nothing when no swipe is pending.
     */
    public void cancelSwipe() {
        if (swipedIndex < 0) {
            return;
        }
        adapter.notifyItemChanged(swipedIndex);
        swipedIndex = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analyticsManager = new FirebaseAnalyticsManager(this);
        setContentView(R.layout.library_shelf_selection);

        Intent intent = getIntent();
        // -1 when the extra is absent.
        long current = intent.getLongExtra(NAME_SHELF_ID, -1);
        deletable = intent.getBooleanExtra(NAME_DELETABLE, false);
        secretMode = intent.getBooleanExtra(NAME_SECRET_MODE, false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The adapter works on the list that DB returns for the chosen mode and edits it in place.
        adapter = new ShelfAdapter(current, DB.getShelves(secretMode));
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        recyclerView.addItemDecoration(new ListItemDecoration(this));

        // Attaching the helper connects the drag and swipe callback above to the list.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is not allowed (third argument false), and the entered name becomes
                // a new shelf at the end of the list.
                new MaterialDialog.Builder(v.getContext())
                        .content(R.string.input_shelf_name)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input("本棚名", null, false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                adapter.add(input.toString());
                            }
                        })
                        .show();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shelf_select, menu);
        // Reads the toolbar theme from the activity theme so the menu icons take that theme's
        // colorAccent, falling back to 0 if the attribute is unset. The TypedArray is recycled
        // once it has been read.
        final TypedArray attrs = obtainStyledAttributes(new int[] { R.attr.toolbarTheme });
        final int themeResId = attrs.getResourceId(0 /* index */, 0 /* default */);
        TintUtils.tintMenuFromTheme(this, themeResId, menu, androidx.transition.R.attr.colorAccent);
        attrs.recycle();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.edit) {
            // Starting the action mode turns edit mode on through onSupportActionModeStarted.
            startSupportActionMode(actionModeCallback);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Leaving the action mode ends edit mode.
        setEditMode(false);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        setEditMode(true);
    }

    /**
     * Cancels any pending swipe first, then rebinds every row so the drag handles show or hide for
     * the new mode.
     */
    public void setEditMode(boolean on) {
        editMode = on;
        cancelSwipe();
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the name label, the current-shelf check mark and the drag handle of one row.
     */
    private class ShelfItemHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private ImageView check;
        private ImageView drag;

        public ShelfItemHolder(View view) {
            super(view);
            text = view.findViewById(R.id.textView);
            check = view.findViewById(R.id.check);
            drag = view.findViewById(R.id.drag);
        }
    }

    /**
     * Owns the shelf list and the current shelf id. Each mutator persists the change, updates the
     * list and notifies the RecyclerView, so the rows and positions stay in step.
     */
    private class ShelfAdapter extends RecyclerView.Adapter<ShelfItemHolder> {
        private List<Shelf> shelves;
        private long currentId;

        /**
         * One listener is shared by all rows; the position is looked up from the view at click
         * time, so it stays correct after moves.
         */
        private View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = recyclerView.getChildAdapterPosition(v);
                final Shelf shelf = shelves.get(position);
                // In edit mode a tap renames the shelf, with the dialog prefilled by its current
                // name; otherwise the tap selects the shelf and closes the screen.
                if (editMode) {
                    new MaterialDialog.Builder(v.getContext())
                            .content(R.string.input_shelf_name)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input("本棚名", shelf.name, false, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    rename(position, input.toString());
                                }
                            })
                            .show();
                } else {
                    currentId = shelf.getId();
                    // Shows the check on the newly selected row before the activity finishes.
                    notifyDataSetChanged();

                    Intent intent = new Intent();
                    intent.putExtra(NAME_SHELF_ID, currentId);
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        };

        public ShelfAdapter(long currentId, List<Shelf> shelves) {
            this.currentId = currentId;
            this.shelves = shelves;
        }

        private void rename(int position, String name) {
            Shelf shelf = shelves.get(position);
            shelf.name = name.toString();
            shelf.save();
            notifyItemChanged(position);
        }

        public void add(String name) {
            // Gets a Shelf for the current mode from DB, names and saves it, appends it, then logs
            // a creation event for that mode.
            Shelf shelf = DB.getShelf(secretMode);
            shelf.name = name;
            shelf.save();
            shelves.add(shelf);
            if (secretMode) {
                analyticsManager.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_NewSecretBookshelfCreated);
            } else {
                analyticsManager.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_NewBookshelfCreated);
            }
            // The new shelf is last, so after the append its index is the size minus one.
            notifyItemInserted(getItemCount() - 1);
        }

        @Override
        public int getItemCount() {
            return shelves.size();
        }

        @Override
        public long getItemId(int position) {
            return shelves.get(position).getId();
        }

        public boolean hasBook(int position) {
            return shelves.get(position).hasBooks();
        }

        /**
         * True for the shelf matching currentId; this is used to lock that row against swiping.
         */
        public boolean isSelected(int position) {
            return shelves.get(position).getId() == currentId;
        }

        public void move(int from, int to) {
            // The DB order is updated first, then the same remove-and-insert is done on the list:
            // moving from 1 to 3 in [A,B,C,D] gives [A,C,D,B].
            DB.reorderShelves(shelves, from, to);

            Shelf moved = shelves.remove(from);
            shelves.add(to, moved);
            notifyItemMoved(from, to);
        }

        public void remove(int position) {
            // Deletes from DB before the list, while the id is still at hand. If the current shelf
            // is removed, the first remaining one becomes current and its row is rebound to show
            // the check.
            long removed = shelves.get(position).getId();

            DB.removeShelf(removed);
            shelves.remove(position);
            adapter.notifyItemRemoved(position);
            if (removed == currentId) {
                currentId = shelves.get(0).getId();
                adapter.notifyItemChanged(0);
            }
        }

        @Override
        public void onBindViewHolder(ShelfItemHolder holder, int position) {
            Shelf shelf = shelves.get(position);
            boolean isCurrent = (shelf.getId() == currentId);

            holder.text.setText(shelf.name);
            // INVISIBLE rather than GONE keeps the icons' space, so the label does not shift as
            // the selection or mode changes.
            holder.check.setVisibility((isCurrent) ? View.VISIBLE : View.INVISIBLE);
            holder.drag.setVisibility((editMode) ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public ShelfItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_shelf_selection_item, parent, false);
            // The click listener and icon tints are set once per created view rather than on each
            // bind.
            v.setOnClickListener(onItemClickListener);
            TintUtils.tintImage(v.findViewById(R.id.drag), getResources().getColor(R.color.library_shelf_selection_drag));
            TintUtils.tintImage(v.findViewById(R.id.check), getResources().getColor(R.color.app_accent));

            return new ShelfItemHolder(v);
        }
    }
}
