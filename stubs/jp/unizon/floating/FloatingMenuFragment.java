package jp.unizon.floating;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the floating footer menu library (not served): a header image over the menu bar,
 * floating at the bottom of the screen, shown or hidden on request.
 */
public class FloatingMenuFragment extends Fragment {
    private ImageView header;
    private FloatingMenuBar footer;
    private View menu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        header = new ImageView(inflater.getContext());
        footer = new FloatingMenuBar(inflater.getContext());
        layout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        menu = layout;
        return layout;
    }

    public ImageView getHeader() {
        return header;
    }

    public FloatingMenuBar getFooter() {
        return footer;
    }

    /** Shows or hides the menu, sliding it below the screen's edge. */
    public void setShown(boolean shown) {
        if (menu != null) {
            menu.animate().translationY(shown ? 0 : menu.getHeight()).setDuration(200).start();
        }
    }

    public boolean isShown() {
        return menu != null && menu.getTranslationY() == 0;
    }
}
