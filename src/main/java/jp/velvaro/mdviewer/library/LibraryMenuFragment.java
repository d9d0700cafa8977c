/*
 * Drives the library's floating menu bar: five footer items, each tap passed to a
 * FloatingMenuListener and then handled here. The sort tap opens a dialog whose two lists change
 * the sort type and the book/series grouping in the shared LibraryData. The shelf tap opens
 * ShelfSelectActivity, whose result reloads the shelves. LibraryData bus events and the profile's
 * login event redraw the items through updateItems, which tints them for secret mode and enables
 * purchase history only when logged in. The LibraryData instance must already exist in the
 * activity, since onActivityCreated only looks it up.
 */
package jp.velvaro.mdviewer.library;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.unizon.floating.FloatingItem;
import jp.unizon.floating.FloatingMenuBar;
import jp.unizon.floating.FloatingMenuFragment;

import org.greenrobot.eventbus.Subscribe;

public class LibraryMenuFragment extends FloatingMenuFragment {

    /**
     * Receives the tapped footer index before the matching action runs, using the same indices as
     * ClickListener's switch.
     */
    interface FloatingMenuListener{

        public void onClickFloatingMenu(int index);
    }

    private class SortMenuAdapter extends BaseAdapter {
        /**
         * Decides what the checked row follows: the sort type ordinal or the title mode.
         */
        private SortMenuListMode listMode = SortMenuListMode.sort;
        private List<String> items = new ArrayList<String>();
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getViewTypeCount() {
            // Each row has its own view type, so a recycled view is reused only for the same
            // position; the text and check mark are set only when a view is inflated.
            return items.size();
        }
        @Override
        public int getItemViewType(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String text = items.get(position);
            // Row to check: the sort ordinal, or in title mode 1 for series and 0 for books, in
            // the same order as titleList in selectSort.
            int index = data.getSortTypeIndex();
            if (listMode == SortMenuListMode.title) {
                index = data.isTitleMode() ? 1 : 0;
            }
            ImageView checked;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.sort_menu_list_item, parent, false);
                TextView textView = convertView.findViewById(R.id.text1);
                checked = convertView.findViewById(androidx.appcompat.R.id.checked);
                if (index == position) {
                    checked.setVisibility(View.VISIBLE);
                }
                textView.setText(text);
            }
            return convertView;
        }
        public void setItems(List<String> items) {
            this.items = items;
        }
        public void setListMode(SortMenuListMode listMode) {
            this.listMode = listMode;
        }
    }

    private class ClickListener implements FloatingMenuBar.OnClickListener {
        @Override
        public void onClick(FloatingMenuBar view, int index) {
            switch (index) {
                case 0:
                    floatingMenuListener.onClickFloatingMenu(index);
                    selectSort();
                    break;
                case 1:
                    floatingMenuListener.onClickFloatingMenu(index);
                    selectShelf();
                    break;
                case 2:
                    floatingMenuListener.onClickFloatingMenu(index);
                    startPurchaseHistory();
                    break;
                case 3:
                    floatingMenuListener.onClickFloatingMenu(index);
                    startStore();
                    break;
                case 4:
                    floatingMenuListener.onClickFloatingMenu(index);
                    startSetting();
                    break;
            }
        }
    }

    enum SortMenuListMode{
        sort,title
    }


    /**
     * Set in onActivityCreated; read by updateItems and by every menu handler.
     */
    private LibraryData data;
    private FirebaseAnalyticsManager analyticsManager;

    private FloatingItem sortItem;
    private FloatingItem shelvesItem;
    private FloatingItem storeItem;
    private FloatingItem purchaseHistoryItem;
    private FloatingItem settingItem;

    private FloatingMenuListener floatingMenuListener;

    private Drawable getDrawable(int drawableId) {
        return getActivity().getDrawable(drawableId);
    }

    private void updateItems() {
        // Rebuilds the whole footer each time, so one call brings the tint, the items and the
        // enabled state up to date together.
        ColorStateList color = getResources().getColorStateList(R.color.floating_menu_button_image);
        if (data.isSecretMode()) {
            color = getResources().getColorStateList(R.color.floating_menu_button_image_r);
        }
        getFooter().setImageTintList(color);
        // The order matters: ClickListener's indices and the getItemView(2) call below both rely
        // on it.
        getFooter().setItems(
                sortItem,
                shelvesItem,
                purchaseHistoryItem,
                storeItem,
                settingItem
        );

        MDCMSProfile profile = MDCMSProfile.getInstance(null);
        boolean isLoggedIn = profile.isLoggedIn();
        // the purchase history button needs a logged-in profile
        getFooter().getItemView(2).setEnabled(isLoggedIn);
    }

    private void selectShelf() {
        // Passes the current shelf and secret mode to the picker. Request code 0 is not checked in
        // onActivityResult, which treats any result the same way.
        Intent intent = ShelfSelectActivity.createIntent(getActivity(), data.getShelfId(), true, data.isSecretMode());
        analyticsManager.logEventWithParam(
                FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu,
                "SelectShelf");
        startActivityForResult(intent, 0);
    }

    /**
     * Builds a dialog with two lists: sort rows 0 to 3 map straight to sort type ordinals, and
     * grouping rows 0 and 1 to books and series. A tap logs its label, updates LibraryData, which
     * persists the choice and posts an event, then closes the dialog.
     */
    private void selectSort() {
        analyticsManager.logEventWithParam(
                FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu,
                "showSortActions");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getLayoutInflater().inflate(R.layout.sort_menu_dialog, null);

        ListView sortView = view.findViewById(R.id.list_sorts);
        ListView titleView = view.findViewById(R.id.list_titles);

        List<String> sortList = new ArrayList<String>();
        sortList.add(getString(R.string.sort_default));
        sortList.add(getString(R.string.sort_title));
        sortList.add(getString(R.string.sort_author));
        sortList.add(getString(R.string.sort_add));
        final SortMenuAdapter sortAdapter = new SortMenuAdapter();
        sortAdapter.setListMode(SortMenuListMode.sort);
        sortAdapter.setItems(sortList);

        List<String> titleList = new ArrayList<String>();
        titleList.add(getString(R.string.group_book));
        titleList.add(getString(R.string.group_series));
        final SortMenuAdapter titleAdapter = new SortMenuAdapter();
        titleAdapter.setListMode(SortMenuListMode.title);
        titleAdapter.setItems(titleList);

        sortView.setAdapter(sortAdapter);
        titleView.setAdapter(titleAdapter);

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        sortView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Labels are rebuilt in the same order as sortList, so log[i] names the tapped
                // row.
                String[] log = {getString(R.string.sort_default), getString(R.string.sort_title),
                        getString(R.string.sort_author), getString(R.string.sort_add)};
                analyticsManager.logEventWithParam(
                        FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_ShelfSortBy,
                        log[i]
                );
                // A repeated choice is ignored by LibraryData, so no event follows.
                data.setSortTypeIndex(i);
                sortAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        titleView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String[] log = {getString(R.string.group_book), getString(R.string.group_series)};
                analyticsManager.logEventWithParam(
                        FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TitleSummaryBy,
                        log[i]
                );
                // Only row 1, the series grouping, turns title mode on.
                data.setTitleMode(i == 1);
                titleAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void startPurchaseHistory() {
        // Like startSetting and startStore, this only logs the tap and opens no screen here.
        analyticsManager.logEventWithParam(
                FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu,
                "PurchaseHistory"
        );
    }

    private void startSetting() {
        analyticsManager.logEventWithParam(
                FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu,
                "StartSetting"
        );
    }

    private void startStore() {
        analyticsManager.logEventWithParam(
                FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_TapsOnEachMenu,
                "StartStore"
        );
    }

    public void setThemeWithMode(boolean isSecretMode) {
        // applyStyle with force true overrides attributes already set on the context theme, so it
        // affects only views styled after the call.
        int themeId = isSecretMode ? R.style.InverseTheme : R.style.NormalTheme;
        getContext().getTheme().applyStyle(themeId, true);
    }

    /**
     * Callbacks
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a lookup: LibraryData.add must already have run in this activity, or data stays
        // null.
        data = LibraryData.get(getActivity());
    }

    /**
     * The Intent parameter shadows the field, hence this.data. Without an intent the current shelf
     * is kept; a missing extra yields 0, which updateShelves turns into the first shelf. For
     * example, with current shelf 5 and no intent, updateShelves(5) posts only ShelvesChangeEvent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        long shelfId = this.data.getShelfId();
        if (data != null) {
            shelfId = data.getLongExtra("current_shelf_id", 0);
        }
        this.data.updateShelves(shelfId);
    }

    /**
     * The items are built here but only placed in the footer by updateItems in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final View v = super.onCreateView(inflater,container,savedInstanceState);
        analyticsManager = new FirebaseAnalyticsManager(getActivity());
        {
            getHeader().setImageResource(R.drawable.shelf_logo);

            final ClickListener l = new ClickListener();
            getFooter().setOnClickListener(l);

            sortItem = FloatingItem.builder()
                    .image(getDrawable(R.drawable.ic_sort_default))
                    .title(getString(R.string.sort))
                    .build();
            shelvesItem = FloatingItem.builder()
                    .image(getDrawable(R.drawable.ic_shelves))
                    .title(getString(R.string.shelves))
                    .build();
            purchaseHistoryItem = FloatingItem.builder()
                    .image(getDrawable(R.drawable.ic_history))
                    .title(getString(R.string.library_purchase_history_short))
                    .build();
            storeItem = FloatingItem.builder()
                    .image(getDrawable(R.drawable.ic_store))
                    .title(getString(R.string.store))
                    .build();
            settingItem = FloatingItem.builder()
                    .image(getDrawable(R.drawable.ic_setting))
                    .title(getString(R.string.setting))
                    .build();
        }

        return v;
    }

    @Override
    public void onPause() {
        // Leaves both buses while paused, mirroring onResume, so updateItems never runs for a
        // paused fragment.
        super.onPause();
        data.unregister(this);
        MDCMSProfile.getInstance(null).getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        data.register(this);
        MDCMSProfile.getInstance(null).getEventBus().register(this);
        // Runs on every resume to pick up secret mode and login changes missed while paused.
        updateItems();
    }

    /**
     * Bus
     */

    @Subscribe
    public void onLogin(MDCMSProfileLoginEvent event) {
        // The event carries nothing needed; the login state is read again inside updateItems.
        updateItems();
    }

    @Subscribe
    public void onSecretModeChanged(LibraryData.SecretModeChangeEvent event) {
        // Switches the footer tint between the normal and inverse colours.
        updateItems();
    }

    @Subscribe
    public void onSortTypeChanged(LibraryData.SortTypeChangeEvent event) {
        updateItems();
    }

    @Subscribe
    public void onTitleModeChanged(LibraryData.TitleModeChangeEvent event) {
        updateItems();
    }

    public void setFloatingMenuListener(FloatingMenuListener listener){

        floatingMenuListener = listener;
    }
}
