package jp.velvaro.mdviewer.library;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the purchase history; the intent's "secret_mode" says whether secret books are listed.
 */
public class PurchaseHistoryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PurchaseHistoryListFragment())
                    .commit();
        }
    }
}
