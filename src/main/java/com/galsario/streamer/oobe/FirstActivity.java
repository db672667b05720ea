/*
 * Shows the splash entry screen, records the device's screen size and then hands off to the
 * first-run activity. onCreate sets up the splash screen, the layout, a fade-in animation for the
 * logo and a handler on the current looper. onStart stores the screen resolution with the longer
 * side as width. It then either posts the logo animation after 1600 ms, whose end triggers the
 * hand-off, or hands off at once on newer releases. onStop cancels an animation post still
 * pending, so the hand-off then waits for the next onStart to post it again.
 */
package com.galsario.streamer.oobe;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.preference.StreamerPreferences;

import app.ui.binding.FirstActivityBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");
    private static final boolean DEBUG = false;

    private FirstActivityBinding binding;
    private Animation animation;
    private Handler handler;

    /**
     * The end of the fade-in is what moves the animated branch on to the first-run activity.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            launchOobeAndFinish();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private final Runnable startAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // If the animation cannot start, the hand-off happens at once, so a failed start does
            // not leave the screen showing only the logo.
            try {
                binding.logo.startAnimation(animation);
            } catch (Exception e) {
                LOG.warn("Can not start animation, jump directly", e);
                launchOobeAndFinish();
            }
        }
    };

    /**
     * Hides the logo, opens FirstOOBEActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this
     * activity. Each step's failure is logged, not thrown, so finish() runs even when starting the
     * next activity fails.
     */
    private void launchOobeAndFinish() {
        try {
            binding.logo.setVisibility(View.GONE);
        } catch (Exception e) {
            LOG.warn("Failed to hide logo - {}", e.getMessage());
        }

        // never true, so the dialog is not shown
        if (System.currentTimeMillis() > Long.MAX_VALUE) {
            new AlertDialog.Builder(FirstActivity.this)
                    .setTitle(AppResources.StringIds.alertTitle)
                    .setMessage(AppResources.StringIds.alertMessage)
                    .setNegativeButton(AppResources.StringIds.alertButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create().show();
            return;
        }


        try {
            Intent intent;
            intent  = new Intent(FirstActivity.this, com.galsario.streamer.oobe.FirstOOBEActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            LOG.warn("Failed to start activity - {}", e.getMessage());
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SplashScreen.installSplashScreen(this);

        binding = FirstActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        animation = AnimationUtils.loadAnimation(getApplicationContext(),
                AppResources.AnimRes.fadeIn);
        animation.setAnimationListener(animationListener);

        // The handler is bound to the looper of the thread running onCreate, the main thread, so
        // the delayed runnable and the animation start on it.
        handler = new android.os.Handler(Looper.myLooper());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // cache screen size
        final int width;
        final int height;
        // Width is always the longer side and height the shorter, whatever the current
        // orientation; a portrait 1080x2400 display is stored as width 2400, height 1080.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final android.view.WindowMetrics wMetrics = getWindowManager().getCurrentWindowMetrics();
            width = Math.max(wMetrics.getBounds().width(), wMetrics.getBounds().height());
            height = Math.min(wMetrics.getBounds().width(), wMetrics.getBounds().height());
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            final Point screenSize = new Point();
            display.getRealSize(screenSize);
            width = Math.max(screenSize.x, screenSize.y);
            height = Math.min(screenSize.x, screenSize.y);
        }

        StreamerPreferences prefs = new StreamerPreferences(getApplicationContext());
        prefs.setResolution(width, height);

        // The check includes API 30, so API 30 both reads WindowMetrics above and plays the
        // delayed animation, while API 31 and later go straight to the next activity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            handler.postDelayed(startAnimationRunnable, 1600);
        } else {
            launchOobeAndFinish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending post keeps a stopped splash from starting its animation later; an
        // animation that has already started is not cancelled here.
        handler.removeCallbacks(startAnimationRunnable);
    }
}
