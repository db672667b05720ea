/*
 * Static holders exposing generated Android resource ids for views, text and themes as int fields;
 * each class has a private constructor, so none is instantiated.
 */
package com.galsario.streamer.security;

import com.galsario.streamer.R;

public final class Resources2
{
    private Resources2() {}

    public final static class IdRes
    {
        private IdRes() {}

        public static int ICON   = R.id.icon;
        public static int BANNER = R.id.banner;
    }

    public final static class StringRes
    {
        private StringRes() {}

        public static int PRIMARY_TEXT = R.string.primary_text;
    }

    public final static class StyleRes
    {
        private StyleRes() {}

        public static int STYLE_DEFAULT = R.style.CustomTheme;
        public static int STYLE_DIALOG  = R.style.CustomTheme_AlertDialog_Grey;
    }
}
