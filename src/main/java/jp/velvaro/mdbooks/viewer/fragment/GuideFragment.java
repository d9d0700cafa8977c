/*
 * One-time guide overlay. create returns null when the named guide is already marked as shown in
 * the "MDBViewerGuide" preferences; otherwise it returns a fragment carrying the name and layout
 * id. Creating the view marks the name as shown, inflates the given layout, and pops the back
 * stack when the view is tapped.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import jp.velvaro.mdbooks.viewer.R;

public class GuideFragment extends Fragment {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("MDBViewerGuide", Context.MODE_PRIVATE);
    }

    public static GuideFragment create(Context context, String name, int layout) {
        SharedPreferences preferences = getPreferences(context);
        // The default is false, so a name never stored yields a fragment; callers must handle the
        // null return.
        if (preferences.getBoolean(name, false)) {
            return null;
        }

        Bundle arguments = new Bundle();
        arguments.putString("name", name);
        arguments.putInt("layout", layout);

        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public String getName() {
        return getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(getActivity(), R.style.a);
        inflater = inflater.cloneInContext(context);

        Bundle arguments = getArguments();
        String name      = arguments.getString("name");
        int    layout    = arguments.getInt("layout");

        SharedPreferences preferences = getPreferences(getActivity());
        // Marked as soon as the view is created, so a later create for this name returns null even
        // if this view is never tapped. apply writes asynchronously.
        preferences.edit().putBoolean(name, true).apply();

        View view = inflater.inflate(layout, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the root view pops the back stack; this removes the guide only
                // if it was added to the back stack.
                getFragmentManager().popBackStack();
            }
        });

        // The close button is optional in the supplied layout; when present it is tinted opaque
        // white.
        ImageView closeButton = view.findViewById(R.id.f);
        if (closeButton != null) {
            closeButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }

        return view;
    }

}
