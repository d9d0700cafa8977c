/*
 * Pager adapter with one ShelfFragment per shelf in LibraryData, each built from that shelf's
 * secret flag and id. Pages are matched back to shelves by id, so a reordered shelf moves its page
 * and a deleted shelf drops it.
 */
package jp.velvaro.mdviewer.library;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import jp.velvaro.mdviewer.data.model.Shelf;

class ShelfPagerAdapter extends SortableFragmentStatePagerAdapter {
    private LibraryData data;

    ShelfPagerAdapter(FragmentManager fm, LibraryData data) {
        super(fm);
        this.data = data;
    }

    @Override
    public int getCount() {
        // No data yields zero pages, so the pager asks for no items until data is set.
        return (data == null) ? 0 : data.getShelves().size();
    }

    @Override
    public Fragment getItem(int position) {
        Shelf shelf = data.getShelves().get(position);
        return ShelfFragmentBuilder.newShelfFragment(shelf.isSecret(), shelf.getId());
    }

    @Override
    public long getItemId(int position) {
        return data.getShelves().get(position).getId();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns the current index of the fragment's shelf. POSITION_NONE, returned for a shelf
        // that is no longer present or for any other object, makes the pager remove that page.
        if (object instanceof ShelfFragment) {
            long id = ((ShelfFragment)object).shelfId;
            for (int i = 0; i < getCount(); i++) {
                if (data.getShelves().get(i).getId() == id) {
                    return i;
                }
            }
        }
        return PagerAdapter.POSITION_NONE;
    }


}
