package jp.velvaro.mdviewer.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.velvaro.mdviewer.R;

/**
 * Shows a screen that keeps the user from continuing until the app is updated, with a build label
 * and a button that opens the store page.
 */
public class NeedUpdateActivity extends Activity {

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the screens beneath
        // cannot be reached.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update);
        ((TextView)findViewById(R.id.textView)).setText("1.18.2 91c9175b");
        Button button = findViewById(R.id.button);
        // The button is hidden when the store link is empty.
        if (!TextUtils.isEmpty("https://play.google.com/store/apps/details?id=com.example.viewer&hl=ja")) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.viewer&hl=ja"));
                    startActivity(intent);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }
}
