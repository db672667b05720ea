/*
 * Opens the portal on launch. onCreate reads the first-run flag, starts PortalActivity and
 * finishes, returning before the pager setup below it runs. The other members make up a two-page
 * pager: an intro page of formatted text, and a terms page whose accept button clears the
 * first-run flag and opens the portal. One dot indicator per page tracks the selected page through
 * a listener added in onStart and removed in onStop. Back steps to the previous page and leaves
 * the activity only from the first page.
 */
package com.galsario.streamer.oobe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.PortalActivity;
import com.galsario.streamer.preference.StreamerPreferences;

import app.ui.binding.PagerBinding;
import app.ui.binding.TwoTextBinding2;
import app.ui.binding.WebPanelBinding;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstOOBEActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    private static final boolean DEBUG = false;
    private static final boolean TRACE = true;
    private static final boolean VERBOSE = false;

    private PagerBinding binding;
    private OobePagerAdapter pagerAdapter;
    private final List<View> indicators = new ArrayList<>();

    /**
     * Kept in a field so that onStop removes the same listener instance that onStart added.
     */
    private PageChangeListener pageChangeListener;

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            selectIndicator(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * Fixed at two pages: position 0 is the intro and position 1 the terms page; any other
     * position yields null.
     */
    private static class OobePagerAdapter extends FragmentPagerAdapter {
        public OobePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new IntroFragment();
                case 1:
                    return new TermsFragment();

                default:
                    return null;
            }
        }
    }

    public static class IntroFragment extends Fragment {

        /**
         * The same highlight string is wrapped twice in HTML font tags, in bold for the secondary
         * text and in bold italic with a second colour for the primary text. Each wrapped copy is
         * the format argument of its own string resource, and Html.fromHtml turns the markup into
         * styled text.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TwoTextBinding2 binding = TwoTextBinding2.inflate(inflater, container, false);

            final String colorizedT =
                    "<font color='#000000'><b>" + getString(AppResources.StringIds.introHighlight) + "</b></font>";
            Spanned colorizedText1 = Html.fromHtml(getString(AppResources.StringIds.introSecondary, colorizedT));

            final String colorizedW =
                    "<font color='#74706A'><b><i>" + getString(AppResources.StringIds.introHighlight) + "</i></b></font>";
            Spanned colorizedText2 = Html.fromHtml(getString(AppResources.StringIds.introPrimary, colorizedW));

            binding.secondaryText.setText(colorizedText1);
            binding.primaryText.setText(colorizedText2);

            return binding.getRoot();
        }
    }

    public static class TermsFragment extends Fragment {
        private WebPanelBinding binding;
        private StreamerPreferences prefs;

        /**
         * The tracking preference is written only when the user toggles the box; the initial
         * setChecked(true) runs before this listener is attached, so opening the page writes
         * nothing.
         */
        private void onAcceptCheckChanged(CompoundButton buttonView, boolean isChecked) {
            prefs.setTrackingEnabled(isChecked);
        }

        /**
         * Declining closes the host activity without touching the first-run flag.
         */
        private void onDeclineClicked(View v) {
            getActivity().finish();
        }

        /**
         * The first-run flag is cleared before the portal is started, then the host activity is
         * finished so back does not return to the terms.
         */
        private void onAcceptClicked(View v) {
            prefs.setFirstRun(false);
            launchPortal(getActivity());
            getActivity().finish();
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            prefs = new StreamerPreferences(getContext().getApplicationContext());
            binding = WebPanelBinding.inflate(inflater, container, false);

            binding.getRoot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The terms come from a bundled asset file, and the web view gets a transparent
            // background.
            binding.webView.setBackgroundColor(Color.TRANSPARENT);
            binding.webView.loadUrl("file:///android_asset/terms_of_use.txt");

            binding.checkBox.setChecked(true);
            binding.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAcceptCheckChanged(buttonView, isChecked));


            binding.firstButton.setOnClickListener(v -> onDeclineClicked(v));
            binding.secondButton.setOnClickListener(v -> onAcceptClicked(v));

            return binding.getRoot();
        }

        /**
         * Initial focus goes to the accept button every time the page starts.
         */
        @Override
        public void onStart() {
            super.onStart();
            binding.secondButton.requestFocus();
        }
    }

    /**
     * Rebuilds the dot row from scratch, so repeated calls leave no stale dots; the 2-pixel
     * margins are raw pixels, because LayoutParams margins are pixel values. With the two pages
     * here it adds two dots, shows the row and selects the first dot.
     */
    private void setupIndicators() {
        indicators.clear();
        binding.container.removeAllViews();

        final int dotSize = LinearLayout.LayoutParams.WRAP_CONTENT;
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.leftMargin = 2;
        params.rightMargin = 2;
        params.gravity = Gravity.CENTER;

        final int totalPage = pagerAdapter.getCount();

        for (int index = 0; index < totalPage; index++) {
            // create dot
            final ImageView image = new ImageView(this);
            image.setImageResource(AppResources.DrawableRes.indicatorDot);

            // add to list
            indicators.add(image);
            binding.container.addView(image, params);
        }

        // A pager with a single page gets no visible indicator row.
        binding.container.setVisibility(totalPage < 2 ? View.GONE : View.VISIBLE);
        selectIndicator(0);
    }

    /**
     * Disables every dot and then enables the one at position; for position 1 of two pages, dot 0
     * ends disabled and dot 1 enabled. A position out of range leaves all dots disabled and is
     * logged as an error.
     */
    private void selectIndicator(final int position) {
        // reset all dots
        for (View indicator : this.indicators) {
            indicator.setEnabled(false);
        }

        try {
            // set current dot
            indicators.get(position).setEnabled(true);
        } catch (IndexOutOfBoundsException ioe) {
            LOG.error("Find indicator failed", ioe);
        }
    }

    /**
     * Static so the terms fragment can call it with its host activity. CLEAR_TOP clears activities
     * above an existing PortalActivity in the task, and a failed start is logged, not thrown, so
     * callers still reach finish().
     */
    private static void launchPortal(Context context) {
        if (TRACE) LOG.trace("");
        try {
            Intent intent = new Intent(context, PortalActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            LOG.warn("Failed to launch activity\n", e);
        }
    }

    /**
     * From the second page, back returns to the first; only on the first page does back use the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        int page = binding.pager.getCurrentItem();
        if (page == 0) {
            super.onBackPressed();
        } else {
            binding.pager.setCurrentItem(page - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final StreamerPreferences prefs = new StreamerPreferences(getApplicationContext());
        final boolean firstRun = prefs.isFirstRun();
        // always true: the first-run pages are skipped and the portal opens directly
        if (firstRun || !firstRun) {
            launchPortal(this);
            finish();

            return;
        }

        binding = PagerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        //
        // Action bar
        //
        setSupportActionBar(binding.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(true);
        }

        // adjust toolbar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(AppResources.DrawableRes.actionBarIcon);
            actionBar.hide();
        }

        //
        // Pager
        //
        pagerAdapter = new OobePagerAdapter(getSupportFragmentManager());
        // The listener is created here but is attached to the pager only in onStart.
        pageChangeListener = new PageChangeListener();
        binding.pager.setAdapter(pagerAdapter);
        setupIndicators();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        binding.pager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        binding.pager.removeOnPageChangeListener(pageChangeListener);
    }
}
