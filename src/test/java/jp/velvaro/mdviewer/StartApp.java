/*
 * start launches MainActivity and drives it through run until the splash finishes. It then drains
 * the queue of started intents and builds each one that targets this app. show numbers every
 * capture with the screen counter, so the output files sort in the order the screens appeared.
 */
package jp.velvaro.mdviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdcms.server.MDCMSServer;
import jp.velvaro.mdviewer.main.MainActivity;

/**
 * Starts the app in its host here, Robolectric: the store server's stand-in, then the launcher as
 * Android starts it (with the deep link of the property "start.link", if given), run through its
 * splash, then each screen it opens. What each screen shows goes to target/start: a PNG and its
 * visible texts, which are also printed. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final File out = new File("target/start");
    /**
     * Incremented before formatting, so the first capture is 01-MainActivity.
     */
    private int screen;

    /**
     * Unlike StoreServerSupport.until, this returns quietly on timeout, so a screen that never
     * meets its condition is still captured.
     */
    private static void run(Activity activity, BooleanCondition done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private interface BooleanCondition {
        boolean met();
    }

    private static void texts(View view, List<String> texts) {
        // A hidden view ends the walk for its whole subtree. Empty TextViews add nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s", ++screen, activity.getClass().getSimpleName());
        // A window that has not been laid out (zero width or height) gets no PNG but still gets
        // its text file.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        Files.write(new File(out, name + ".txt").toPath(), texts, StandardCharsets.UTF_8);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
    }

    @Test
    public void start() throws Exception {
        // Created first, because FileOutputStream does not create missing parent folders.
        out.mkdirs();
        MDCMSServer server = MDCMSServer.start(BuildConfig.MDCMS_URL);
        try {
            String link = System.getProperty("start.link");
            // Without the property the intent is ACTION_MAIN; with it, ACTION_VIEW with the link
            // as data.
            Intent launch = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Waits up to 15 s for the splash to finish the activity, then captures what it shows.
            run(main, main::isFinishing, 15000);
            show(main);
            // Each getNextStartedActivity call takes one intent off Robolectric's queue of started
            // activities, so the loop stops when none are left.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                // Intents with no explicit component or aimed at another package are only printed,
                // never built.
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(main.getPackageName())) {
                    System.out.println("== handed to another app: " + next);
                    continue;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                // The condition is never met, so the looper runs for the full second to let the
                // screen settle.
                run(activity, () -> false, 1000);
                show(activity);
            }
        } finally {
            // The server is stopped even if building or capturing a screen throws.
            server.stop();
        }
    }
}
