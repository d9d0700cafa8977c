/*
 * Hosts the library screen: a ViewPager with one page per shelf, the toolbar menu and a floating
 * menu fragment, all driven by a shared LibraryData. It subscribes to LibraryData from onCreate to
 * onDestroy. On its events it rebuilds the pages, shows another shelf, or recreates itself when
 * secret mode changes. Page swipes write the shelf position back to LibraryData. Action mode sets
 * LibraryData's actionMode flag, which keeps scrolling from showing the floating menu.
 */
package jp.velvaro.mdviewer.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.Subscribe;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;

/**
 * The library: the user's shelves as pages, the toolbar's view and edit actions and the floating
 * menu.
 */
public class LibraryActivity extends AppCompatActivity implements LibraryMenuFragment.FloatingMenuListener {
    private static final String TAG_MENU = "LibraryMenu";

    private LibraryData data;
    private ShelfPagerAdapter pagerAdapter;
    private ViewPager pager;
    private LibraryMenuFragment menuFragment;
    private FirebaseAnalyticsManager analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = LibraryData.add(this, false);
        // setTheme must come before setContentView to affect the inflated views, so LibraryData is
        // fetched first.
        setTheme(data.isSecretMode() ? R.style.InverseTheme : R.style.NormalTheme);
        setContentView(R.layout.library);
        setSupportActionBar(findViewById(R.id.toolbar));
        analytics = new FirebaseAnalyticsManager(this);
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_BookshelfOpened);

        pager = findViewById(R.id.pager);
        pagerAdapter = new ShelfPagerAdapter(getSupportFragmentManager(), data);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page index is stored as an index into LibraryData's shelf list, the same
                // index that showShelf reads back.
                data.setShelfPosition(position);
            }
        });

        // The fragment manager restores the menu fragment after a configuration change, so it is
        // looked up by tag first; this avoids adding a second copy.
        menuFragment = (LibraryMenuFragment) getSupportFragmentManager().findFragmentByTag(TAG_MENU);
        if (menuFragment == null) {
            menuFragment = new LibraryMenuFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.floating_menu, menuFragment, TAG_MENU).commit();
        }
        // Set on every create, whether the fragment was found or new, so it reports to this
        // activity instance.
        menuFragment.setFloatingMenuListener(this);

        data.register(this);
    }

    @Override
    protected void onDestroy() {
        data.unregister(this);
        super.onDestroy();
    }

    /** Shows the current shelf: its page and its name. */
    private void showShelf() {
        int position = data.getShelfPosition();
        // Guards against a stored position past the page count, such as 3 when only 3 pages
        // remain. In that case the page and title are left unchanged.
        if (position < pagerAdapter.getCount()) {
            pager.setCurrentItem(position, false);
            setTitle(data.getShelves().get(position).name);
        }
    }

    private void closeSeries() {
        // Pops back stack entries down to and including the one tagged for a series, which closes
        // a series view opened over a shelf. Nothing is popped if no entry has that tag.
        getSupportFragmentManager().popBackStack(ShelfFragment.TAG_SERIES, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Subscribe
    public void onShelvesChanged(LibraryData.ShelvesChangeEvent event) {
        closeSeries();
        // The adapter is refreshed before showShelf, so getCount already reflects the new shelf
        // list.
        pagerAdapter.notifyDataSetChanged();
        showShelf();
    }

    @Subscribe
    public void onShelfChanged(LibraryData.ShelfChangeEvent event) {
        closeSeries();
        showShelf();
    }

    @Subscribe
    public void onSecretModeChanged(LibraryData.SecretModeChangeEvent event) {
        menuFragment.setThemeWithMode(event.secretMode);
        // The shelf position goes back to 0, and the activity is recreated because the theme
        // chosen in onCreate follows secret mode.
        data.updateShelves(0);
        recreate();
    }

    @Subscribe
    public void onLayoutModeChanged(LibraryData.LayoutModeChangeEvent event) {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library, menu);
        // Each title names the mode a tap switches to, not the current one.
        menu.findItem(R.id.layout).setTitle(data.isListLayout() ? R.string.layout_grid : R.string.layout_list);
        menu.findItem(R.id.secret).setTitle(data.isSecretMode() ? R.string.normal_shelf : R.string.secret_shelf);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.layout) {
            analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_GridListDisplaySwitching);
            data.setListLayout(!data.isListLayout());
        } else if (id == R.id.edit) {
            data.setActionMode();
        } else if (id == R.id.select_all) {
            data.setActionModeAll();
        } else if (id == R.id.secret) {
            if (data.isSecretMode()) {
                data.setSecretMode(false);
            } else {
                // Turning secret mode on needs the passcode, and only the unlock callback does it.
                // Turning it off needs no passcode.
                new PasscodeLocker(this).onUnlockHandler(() -> data.setSecretMode(true)).show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // onFloatingMenuToggleAtScroll reads this flag to keep the floating menu hidden while
        // editing.
        data.actionMode = true;
        menuFragment.setShown(false);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        data.actionMode = false;
        menuFragment.setShown(true);
    }

    /** Shows the floating menu when true, hides it when false; it stays hidden while editing. */
    public void onFloatingMenuToggleAtScroll(boolean show) {
        if (!data.actionMode) {
            menuFragment.setShown(show);
        }
    }

    @Override
    public void onClickFloatingMenu(int index) {
        analytics.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_MenuButtonPress);
        // Only index 2 has an action here; any other index is logged and nothing else happens.
        if (index == 2) {
            startActivity(new Intent(this, PurchaseHistoryActivity.class).putExtra("secret_mode", data.isSecretMode()));
        }
    }
}
