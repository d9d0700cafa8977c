/*
 * Feeds a ViewPager with fragments whose saved state follows each page's item id, so reordering
 * the data moves state with the page instead of leaving it at the old index. Three structures
 * share one index space: the id cache, the saved states and the live fragments.
 * notifyDataSetChanged and restoreState both call checkForIdChanges, which compares current ids
 * with the cache and rebuilds both lists in the new order. instantiateItem and destroyItem queue
 * adds and removes on one lazily opened transaction, which finishUpdate commits and runs at once.
 * saveState bundles states, fragments and ids for restoreState to read back.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * SortableFragmentStatePagerAdapter
 * 並べ替え可能なFragmentStatePagerAdapter
 *
 */
public abstract class SortableFragmentStatePagerAdapter extends PagerAdapter {
    private static final String TAG = "SortableFragmentStatePA";
    /**
     * restoreState logs skipped fragment keys only when this is true.
     */
    private static final boolean DEBUG = false;

    /**
     * Owns every fragment this adapter adds; used to open transactions and to save, store and look
     * up fragment state.
     */
    private final FragmentManager mFragmentManager;
    /**
     * Shared by instantiateItem and destroyItem within one update pass; null between passes
     * because finishUpdate resets it after committing.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * Item ids by position as last seen; checkForIdChanges compares current ids with this to find
     * where each page moved. Empty means not built yet.
     */
    private long[] mItemIds = new long[0];
    /**
     * Saved fragment state by position; may hold nulls and need not match the page count in
     * length.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    /**
     * Live fragments by position; null marks a page with no fragment, either destroyed or not yet
     * created.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Fragment currently shown with its menu and user-visible hint on; setPrimaryItem keeps it in
     * step.
     */
    protected Fragment mCurrentPrimaryItem = null;

    /**
     * Return the Fragment associated with a specified position.
     */
    abstract public Fragment getItem(int position);

    /**
     * Pages are matched across reorders by equal ids, so each item needs its own stable id; with a
     * shared id only the first matching position receives carried state.
     */
    abstract public long getItemId(int position);

    /**
     * getCount and getItemId run here, before any subclass constructor body, so those overrides
     * must not rely on fields the subclass sets; if getCount is 0 here the cache stays empty and
     * instantiateItem builds it later.
     */
    public SortableFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
        /*
         * 事前にIDキャッシュを作成する。
         */
        createIdCache();
    }

    /**
     * IDキャッシュを作成する。
     *
     * 利用可能なキャッシュが存在する場合にはキャッシュを削除しない。
     */
    public void createIdCache() {
        // A non-empty cache is kept even if stale; only checkForIdChanges, saveState and
        // restoreState replace it.
        if (0 < mItemIds.length) {
            return; //既にキャッシュが存在するため、なにもしない。
        }

        final int count = getCount();
        // With no items the array stays empty, so the next call tries again.
        if (0 < count) {
            mItemIds = new long[count];
            for (int i=0; i<mItemIds.length; i++) {
                mItemIds[i] = getItemId(i);
            }
        }
    }

    /**
     * 各Pageに対応するFragmentの状態を保存し、Fragmentへの参照を破棄する。
     */
    public void destroyAllFragments() {
        final int mFragmentsSize = mFragments.size();
        // Grows the state list to cover every fragment index before set() so the writes below stay
        // in range.
        while (mSavedState.size() <= mFragmentsSize) {
            mSavedState.add(null);
        }
        for (int i=0; i<mFragmentsSize; i++) {
            final Fragment fragment = mFragments.get(i);
            if (null == fragment) {
                continue;
            }
            // Keeps the state and drops the reference without removing the fragment from the
            // FragmentManager or touching mCurTransaction; the next instantiateItem for that index
            // builds a fresh fragment from this state.
            mSavedState.set(i, mFragmentManager.saveFragmentInstanceState(fragment));
            mFragments.set(i, null);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;

        // Opened lazily; the remove queued below runs only when finishUpdate commits.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // State is saved before the remove is queued, while the fragment is still attached, so
        // instantiateItem can restore the page later.
        mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
        // The fragment list may be shorter than position, so the slot is cleared only when it
        // exists.
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }

        mCurTransaction.remove(fragment);
    }

    /**
     * IDの変化に合わせてFragmentと保存状態を並べ替えてから通知する。
     */
    @Override
    public void notifyDataSetChanged() {
        // Remapping comes before the base notification so the pager's follow-up calls see
        // fragments and states at their new positions.
        checkForIdChanges();
        super.notifyDataSetChanged();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // commitAllowingStateLoss does not throw after the host has saved its state;
        // executePendingTransactions then applies the queued adds and removes at once so fragment
        // views exist before the pager matches them in isViewFromObject.
        if (mCurTransaction != null) {
            // まだ実行がコミットされていなかったらコミットします
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions(); // コミットを即時実行します
        }
    }

    /**
     * Returns the live fragment for position if there is one; otherwise builds one with getItem,
     * seeds it with any saved state at that index and queues its add into the container. A new
     * fragment starts with menu and user-visible hint off until setPrimaryItem selects it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // IDキャッシュが無ければ作成する。
        createIdCache();

        // position 番目のフラグメントが既にあればそれを返す
        if (mFragments.size() > position) {
            Fragment f = mFragments.get(position);
            if (f != null) {
                return f;
            }
        }

        // まだ実行がコミットされていなければコミットを行うように用意します
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // position 番目のフラグメントを作成
        Fragment fragment = getItem(position);
        if (mSavedState.size() > position) {
            Fragment.SavedState fss = mSavedState.get(position);
            if (fss != null) {
                // Saved state has to be set before the fragment is added, which holds because the
                // add below is only queued.
                fragment.setInitialSavedState(fss);
            }
        }
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        // The add takes effect only when finishUpdate commits the transaction.
        mCurTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check: a page view belongs to the fragment whose root view it is.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // A null state leaves the lists and the id cache untouched.
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);

            // Ids from the time of saving; checkForIdChanges below compares them with the current
            // data.
            mItemIds = bundle.getLongArray("itemids");
            if (mItemIds == null) {
                mItemIds = new long[0];
            }

            Parcelable[] states = bundle.getParcelableArray("states");
            // Both lists are rebuilt from the bundle, so fragments held before this call are
            // forgotten.
            mSavedState.clear();
            mFragments.clear();

            if (states != null) {
                for(int i = 0; i < states.length; i++) {
                    mSavedState.add((Fragment.SavedState)states[i]);
                }
            }
            // Each fragment key written by saveState is f plus its page index, so f3 maps back to
            // index 3.
            Iterable<String> keys = bundle.keySet();
            for (String key: keys) {
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    try {
                        Fragment f = mFragmentManager.getFragment(bundle, key);
                        if (f != null) {
                            while (mFragments.size() <= index) {
                                mFragments.add(null);
                            }
                            // Restored fragments start hidden from the options menu;
                            // setPrimaryItem turns on the one that becomes current.
                            f.setMenuVisibility(false);
                            mFragments.set(index, f);
                        } else {
                            if (DEBUG) Log.w(TAG, "Bad fragment at key " + key);
                        }
                    } catch (Exception ex) {
                        if (DEBUG) Log.w(TAG, "Cannot restore fragment " + key);
                    }
                }
            }

            // The data may have been reordered since saving, so the restored lists move to the
            // positions the current ids hold.
            checkForIdChanges();
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;

        // Rebuilds the id cache from current data so the saved ids line up with the saved lists.
        mItemIds = new long[getCount()];
        for (int i=0; i<mItemIds.length; i++) {
            mItemIds[i] = getItemId(i);
        }

        if (mSavedState.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] states = new Fragment.SavedState[mSavedState.size()];
            mSavedState.toArray(states);
            state.putParcelableArray("states", states);
        }

        for (int i=0; i<mFragments.size(); i++) {
            Fragment f = mFragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // Key f plus position, the form restoreState parses back into an index.
                String key = "f" + i;
                mFragmentManager.putFragment(state, key, f);
            }
        }

        if (mItemIds.length > 0) {
            if (state == null) {
                state = new Bundle();
            }
            state.putLongArray("itemids", mItemIds);
        }

        // Null when there are no states, no live fragments and no items.
        return state;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Only a change of fragment toggles flags; the old primary loses menu and hint before the
        // new one gains them.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    /**
     * No setup is needed here; the transaction is opened on first use instead.
     */
    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * IDキャッシュと現在のIDを比較し、異なる場合には
     * 保存状態とFragmentを新しい位置へ移し替え、キャッシュを更新する。
     */
    private void checkForIdChanges() {
        // Equal arrays, including two empty ones, mean nothing moved and the lists stay as they
        // are.
        final int size = getCount();
        long[] ids = new long[size];
        for (int i=0; i<ids.length; i++) {
            ids[i] = getItemId(i);
        }
        if (true == Arrays.equals(mItemIds, ids)) {
            return;
        }

        ArrayList<Fragment.SavedState> savedState = new ArrayList<>();
        ArrayList<Fragment> fragments = new ArrayList<>();

        // For each old position, finds where its id sits now and carries state and fragment there;
        // ids no longer present are dropped. Example: cached ids [10, 20, 30] and current ids [30,
        // 10] send index 0 to 1, drop index 1 and send index 2 to 0, giving fragments [f30, f10].
        for (int i=0; i<mItemIds.length; i++) {
            int oldPosition = -2; // これはPOSITION_UNCHANGEDではない

            // The first matching new position wins, so with duplicate ids a later old entry can
            // overwrite an earlier one in the same slot.
            for (int j=0; j<size; j++) {
                if (mItemIds[i] == ids[j]) {
                    oldPosition = j;
                    break;
                }
            }
            // -2 means the id was not found, so nothing is carried for this old position.
            if (oldPosition >= 0) {
                // 更新の結果、新しくリストアップされた位置は oldPosition となる
                if (i < mSavedState.size()) {
                    Fragment.SavedState fss = mSavedState.get(i);
                    if (fss != null) {
                        while (savedState.size() <= oldPosition) {
                            savedState.add(null);
                        }
                        savedState.set(oldPosition, fss);
                    }
                }
                if (i < mFragments.size()) {
                    Fragment f = mFragments.get(i);
                    if (f != null) {
                        while (fragments.size() <= oldPosition) {
                            fragments.add(null);
                        }
                        fragments.set(oldPosition, f);
                    }
                }
            }
        }
        // All three are swapped together so they keep sharing one index space.
        mItemIds = ids;
        mSavedState = savedState;
        mFragments = fragments;
    }

}
