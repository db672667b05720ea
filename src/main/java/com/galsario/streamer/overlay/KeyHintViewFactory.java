/*
 * Builds the small hint view shown for a navigation key press. getKeyToastView picks an icon and a
 * label for BACK, HOME, MENU and APP_SWITCH, inflates the key_hint layout, shows the icon and
 * returns the view. For any other key it returns null before inflating anything, so the caller has
 * nothing to show.
 */
package com.galsario.streamer.overlay;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import res.R;

public class KeyHintViewFactory implements KeyViewAdapter {
    private final Context context;

    public KeyHintViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public View getKeyToastView(KeyEvent key) {
        final int code = key.getKeyCode();
        String title = null;
        int iconResId = 0;
        switch (code) {
        case KeyEvent.KEYCODE_BACK:
            iconResId = R.drawable.key_back;
            title = "BACK";
            break;
        case KeyEvent.KEYCODE_HOME:
            iconResId = R.drawable.key_home;
            title = "HOME";
            break;
        case KeyEvent.KEYCODE_MENU:
            iconResId = R.drawable.key_menu;
            title = "MENU";
            break;
        case KeyEvent.KEYCODE_APP_SWITCH:
            iconResId = R.drawable.key_switch;
            title = "SWITCH";
            break;
        default:
            return null;
        }


        // Inflated with no parent, so the view comes back detached and the caller decides where it
        // is placed.
        final View hintView = ((LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.key_hint, null);

        final TextView alertTitle = hintView.findViewById(R.id.key_hint_title);
        final ImageView alertIcon = hintView.findViewById(R.id.key_hint_icon);

        // The icon takes precedence: when one is set, the title is hidden. The text shows only
        // when there is no icon but a non-empty title.
        if (iconResId != 0) {
            alertIcon.setImageResource(iconResId);
            alertIcon.setVisibility(View.VISIBLE);
            alertTitle.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(title)) {
            alertTitle.setText(title);
            alertTitle.setVisibility(View.VISIBLE);
            alertIcon.setVisibility(View.GONE);
        }

        return hintView;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
