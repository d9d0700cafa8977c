package jp.velvaro.mdbooks.viewer.preference;

import android.app.Activity;

/**
 * Text display settings of a reflowable book. No viewer here shows reflowable books, so there is
 * nothing to set: it closes as it is.
 */
public class TextPreferencesActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
