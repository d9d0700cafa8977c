/*
 * Holds the library screen's shared state in a headless fragment, found by tag: the shelf list,
 * the current shelf, the display modes and the sort type. Each mutator updates its field, mostly
 * persists it through LibraryPreferences, and posts a change event on a private EventBus that
 * other components join through register and unregister. Shelf changes made while the fragment is
 * not resumed are flagged and posted again in onResume, where user switches are also detected.
 * Callers use add to find or create the instance before relying on get, which returns null until
 * it exists.
 */
package jp.velvaro.mdviewer.library;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hannesdorfmann.fragmentargs.FragmentArgs;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;

import icepick.Icepick;
import icepick.State;

import java.util.List;

import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Shelf;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@FragmentWithArgs
public class LibraryData extends Fragment {

    /**
     * add and get share this tag, so add returns the instance already present instead of adding a
     * second one.
     */
    private static String TAG = "LibraryData";

    /**
     * Builds a new instance with secretMode as its argument only if none is tagged yet.
     * executePendingTransactions runs the commit at once, so a get right after this call already
     * finds it.
     */
    static LibraryData add(FragmentActivity activity, boolean secretMode) {
        LibraryData data = get(activity);
        if (data == null) {
            data = LibraryDataBuilder.newLibraryData(secretMode);
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(data, TAG).commit();
            manager.executePendingTransactions();
        }
        return data;
    }

    static LibraryData get(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        return (LibraryData)manager.findFragmentByTag(TAG);
    }

    /**
     * Separate from AppBus: only objects passed to register receive the events below.
     */
    private EventBus bus;
    private LibraryPreferences preferences;

    @Arg
    private boolean secretMode;

    /**
     * Loaded from DB for the current secretMode; getShelf and setShelfPosition index into it.
     */
    private List<Shelf> shelves;

    private long shelfId;
    public boolean actionMode;
    private boolean titleMode;
    private boolean listLayout;
    private DB.SortType sortType;

    /**
     * Saved and restored by Icepick, so onResume can still detect a user switch after the fragment
     * is recreated.
     */
    @State
    String userId;

    /**
     * Set by updateShelves while not resumed; onResume posts the matching event once and clears
     * the flag.
     */
    private boolean shelvesChanged;
    private boolean shelfChanged;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps its loaded shelves and bus subscribers when the activity is
        // recreated, and onCreate does not run again.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bus must exist before injectArguments, which calls setSecretMode, and that posts an
        // event when the argument is true.
        bus = new EventBus();
        LibraryDataBuilder.injectArguments(this);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // secretMode is known only after the arguments are injected, so the shelves load after
        // that.
        shelves = DB.getShelves(secretMode);

        preferences = new LibraryPreferences(getActivity());
        shelfId = preferences.getLastShelfId();
        // The stored id goes through getShelfPosition: an id that no shelf has falls back to
        // position 0. For example, a stored 42 with no shelf 42 becomes the first shelf's id. This
        // needs shelves to be non-empty.
        shelfId = shelves.get(getShelfPosition()).getId();
        titleMode = preferences.isTitleMode();
        listLayout = preferences.isListLayout();
        // The stored value is used as the enum ordinal; its default of 0 selects the first
        // constant.
        sortType = DB.SortType.values()[preferences.getSortType()];

    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, no AppBus events arrive; a user change made then is caught by the userId
        // comparison in onResume.
        AppBus.unregisterSubscriber(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        String curUserId = DB.getUserId();
        boolean userChanged = false;
        // A null userId, as on a first start with no saved state, never counts as a change.
        if (userId != null && !userId.equals(curUserId)) {
            userChanged = true;
        }
        userId = curUserId;

        if (userChanged) {
            // A user switch either leaves secret mode, which only posts SecretModeChangeEvent, or
            // reloads the shelves and selects the first one.
            if (isSecretMode()) {
                setSecretMode(false);
            } else {
                updateShelves(0);
            }
        } else {
            // Posts again the events that updateShelves raised while paused, now that subscribers
            // are active.
            if (shelvesChanged) {
                shelvesChanged = false;
                bus.post(new ShelvesChangeEvent(shelfId));
            }
            if (shelfChanged) {
                shelfChanged = false;
                bus.post(new ShelfChangeEvent(shelfId));
            }
        }

        AppBus.registerSubscriber(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Icepick.saveInstanceState(this, outState);
    }

    @Subscribe
    public void onUserChanged(UserChangeEvent event) {
        // Reached through AppBus only while resumed, and handled the same way as a switch found in
        // onResume.
        userId = DB.getUserId();
        if (isSecretMode()) {
            setSecretMode(false);
        } else {
            updateShelves(0);
        }
    }

    /**
     * Helper
     */

    Shelf getShelf() {
        // Through getShelfPosition, an unknown shelfId yields the first shelf.
        return shelves.get(getShelfPosition());
    }

    int getShelfPosition() {
        // Linear search for shelfId; returns 0 rather than -1 when no shelf matches.
        for (int i = 0; i < shelves.size(); i++) {
            if (shelves.get(i).getId() == shelfId) {
                return i;
            }
        }
        return 0;
    }

    int getSortTypeIndex() {
        return sortType.ordinal();
    }

    boolean isMovable() {
        return sortType == DB.SortType.Default;
    }

    boolean isReversible() {
        return DB.isReady();
    }

    Cursor queryBooks(long shelfId, String query) {
        // A non-null query searches the shelf and ignores sort type and title mode. Otherwise
        // title mode lists series and the other mode lists books, both ordered by sortType.
        if (query != null) {
            return DB.queryShelfBooks(shelfId, query).query();
        }
        if (isTitleMode()) {
            return DB.sortedShelfSeries(shelfId, sortType).query();
        } else {
            return DB.sortedShelfBooks(shelfId, sortType).query();
        }
    }

    void moveBookPosition(Cursor cursor, long shelfId, int oldPosition, int newPosition, boolean canReverse) {
        DB.reorderShelfItem(cursor, shelfId, oldPosition, newPosition, canReverse);
    }

    void moveShelfBooks(long[] bookIds, long id, boolean down) {
        // down true removes the books from shelf id; false adds them.
        if (down) {
            DB.removeBooksFromShelf(bookIds, id);
        } else {
            DB.addBooksToShelf(bookIds, id);
        }
    }

    String getSeriesName(String key) {
        return DB.getSeries(key).name;
    }

    /**
     * Mutators
     */

    void setActionMode() {
        // Posts target 0 for the current shelf; setActionModeAll posts -1 instead.
        bus.post(new ActionModeChangeEvent(shelfId, 0));
    }

    void setActionModeAll() {
        bus.post(new ActionModeChangeEvent(shelfId, -1));
    }

    void setTitleMode(boolean titleMode) {
        // Returning early on an unchanged value means no preference write and no event.
        // setListLayout, setSortTypeIndex and setSecretMode do the same.
        if (titleMode == this.titleMode) {
            return;
        }
        this.titleMode = titleMode;
        preferences.setTitleMode(titleMode);
        bus.post(new TitleModeChangeEvent(titleMode));
    }

    void setListLayout(boolean listLayout) {
        if (listLayout == this.listLayout) {
            return;
        }
        this.listLayout = listLayout;
        preferences.setListLayout(listLayout);
        bus.post(new LayoutModeChangeEvent(listLayout));
    }

    void setSortTypeIndex(int index) {
        if (index == getSortTypeIndex()) {
            return;
        }
        // index is used directly as the DB.SortType ordinal; the sort dialog passes its row
        // position.
        sortType = DB.SortType.values()[index];
        preferences.setSortType(index);
        bus.post(new SortTypeChangeEvent(index));
    }

    void setSecretMode(boolean secretMode) {
        if (secretMode == this.secretMode) {
            return;
        }
        // Unlike the other mutators, this writes no preference and does not reload shelves.
        this.secretMode = secretMode;
        bus.post(new SecretModeChangeEvent(secretMode));
    }

    void setShelfId(long id) {
        // Posts ShelfChangeEvent even when id equals the current shelf.
        shelfId = id;
        preferences.setLastShelfId(id);
        bus.post(new ShelfChangeEvent(id));
    }

    void setShelfPosition(int position) {
        // position indexes shelves and must be within its bounds.
        Shelf shelf = shelves.get(position);
        long id = shelf.getId();
        setShelfId(id);
    }

    void updateShelves(long id) {
        // changed compares the old shelfId with the requested id before 0 is resolved. With
        // current shelf 5, updateShelves(5) posts only ShelvesChangeEvent, while updateShelves(0)
        // also posts ShelfChangeEvent. When not resumed, the events are still posted now, and the
        // flags make onResume post them once more.
        boolean changed = shelfId != id;
        if (!isResumed()) {
            shelvesChanged = true;
            shelfChanged = changed;
        }
        shelves = DB.getShelves(secretMode);
        // 0 means no particular shelf, so the first reloaded shelf is chosen; this needs at least
        // one shelf.
        shelfId = (id == 0) ? shelves.get(0).getId() : id;
        preferences.setLastShelfId(shelfId);
        bus.post(new ShelvesChangeEvent(shelfId));
        if (changed) {
            bus.post(new ShelfChangeEvent(shelfId));
        }
    }

    /**
     * Bus
     */

    void register(Object target) {
        // LibraryMenuFragment pairs these calls with its onResume and onPause.
        bus.register(target);
    }

    void unregister(Object target) {
        bus.unregister(target);
    }

    /**
     * Event
     */

    static class ActionModeChangeEvent {
        /**
         * shelfId is the shelf current when the event was posted; target is 0 from setActionMode
         * and -1 from setActionModeAll.
         */
        long shelfId;
        long target;
        public ActionModeChangeEvent(long shelfId, long target) {
            this.shelfId = shelfId;
            this.target = target;
        }
    }

    static class LayoutModeChangeEvent {
        boolean listLayout;
        public LayoutModeChangeEvent(boolean listLayout) {
            this.listLayout = listLayout;
        }
    }

    static class TitleModeChangeEvent {
        boolean titleMode;
        public TitleModeChangeEvent(boolean titleMode) {
            this.titleMode = titleMode;
        }
    }

    static class SecretModeChangeEvent {
        boolean secretMode;
        public SecretModeChangeEvent(boolean secretMode) {
            this.secretMode = secretMode;
        }
    }

    static class ShelfChangeEvent {
        long shelfId;
        public ShelfChangeEvent(long shelfId) {
            this.shelfId = shelfId;
        }
    }

    static class ShelvesChangeEvent {
        /**
         * Posted on every shelf-list reload with the shelf then current; ShelfChangeEvent is
         * posted separately when that shelf differs.
         */
        long shelfId;
        public ShelvesChangeEvent(long shelfId) {
            this.shelfId = shelfId;
        }
    }

    static class SortTypeChangeEvent {
        int sortTypeIndex;
        public SortTypeChangeEvent(int sortTypeIndex) {
            this.sortTypeIndex = sortTypeIndex;
        }
    }

    public long getShelfId() {
        return shelfId;
    }

    public boolean isActionMode() {
        return actionMode;
    }

    public boolean isListLayout() {
        return listLayout;
    }

    public boolean isSecretMode() {
        return secretMode;
    }

    public boolean isTitleMode() {
        return titleMode;
    }

    public List<Shelf> getShelves() {
        // Returns the live list; updateShelves replaces it rather than changing it.
        return shelves;
    }
}
