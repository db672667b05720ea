package themes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayHelper {

    private static final int[] themeAttrs =
            {android.R.attr.theme, res.R.attr.theme};
    private static final int[] styleAttrs =
            {res.R.attr.themeOverlay};

    private ThemeOverlayHelper() {

    }

    @StyleRes
    private static int getThemeResourceId(
            @NonNull Context context,
            AttributeSet attrs) {
        // Values are read by position, so indexes 0 and 1 follow the order of themeAttrs. The
        // first non-zero id wins, and 0 means neither attribute is set.
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
        int theme = a.getResourceId(0, 0);
        int materialTheme = a.getResourceId(1, 0);
        a.recycle();
        return theme != 0 ? theme : materialTheme;
    }

    @StyleRes
    private static int getStyleResourceId(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
        // Resolution falls back from attrs to the style that defStyleAttr names in the theme, then
        // to defStyleRes. The result is 0 when none supplies a value.
        TypedArray a = context.obtainStyledAttributes(attrs, styleAttrs,
                defStyleAttr, defStyleRes);
        int materialStyle = a.getResourceId(0, 0);
        a.recycle();
        return materialStyle;
    }

    @NonNull
    public static Context createThemedContext(
            @NonNull Context context,
            @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
        int materialStyleId = getStyleResourceId(
                context, attrs, defStyleAttr, defStyleRes);
        boolean hasContextThemeWrapper = context instanceof ContextThemeWrapper;
        // Skipping a context whose theme already is this overlay avoids wrapping the same overlay
        // twice.
        boolean alreadyWrapped = hasContextThemeWrapper &&
                ((ContextThemeWrapper) context)
                        .getThemeResId()
                        == materialStyleId;
        if (materialStyleId != 0 && !alreadyWrapped) {
            // Wrap the context in the overlay style, then apply the theme set in the attributes.
            ContextThemeWrapper contextThemeWrapper =
                    new ContextThemeWrapper(context, materialStyleId);
            int themeId = getThemeResourceId(context, attrs);
            if (themeId != 0) {
                // force=true lets the explicit theme override values the overlay already set.
                contextThemeWrapper.getTheme().applyStyle(themeId, true);
            }
            context = contextThemeWrapper;
        }
        return context;
    }
}
