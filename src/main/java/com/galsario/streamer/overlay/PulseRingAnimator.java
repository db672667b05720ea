/*
 * Builds one pulse-ring view and its animations. Two rings come from a layer-list drawable whose
 * stroke colour and sizes animate together, and a fade animation runs on the ImageView that holds
 * them. The drawable is mutated so changes do not reach other drawables loaded from the same
 * resource, and all three update listeners write into it. restartPulse replays the pulse on the
 * same view. fadeOut runs the fade and, when it ends, hands the view back to the host through
 * releasePendingView.
 */
package com.galsario.streamer.overlay;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import res.R;

public class PulseRingAnimator implements Animator.AnimatorListener {

    private final LayerDrawable layerDrawable;
    private final GradientDrawable innerRing;
    private final GradientDrawable outerRing;
    private final Animator pulseAnimator;
    private final Animator fadeAnimator;
    private final ImageView imageView;
    private final PointerOverlayController host;

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    /**
     * Blends two ARGB colours by moving hue, saturation, value and alpha each linearly by
     * fraction. At fraction 0.25, a hue going from 0 to 120 becomes 30. Hue does not wrap around
     * the circle, so going from 350 to 10 passes through 180.
     */
    public static class HsvColorEvaluator implements TypeEvaluator<Integer> {
        /**
         * Reused on every call rather than allocated per frame; newHsv ends up holding the result.
         */
        private final float[] oldHsv = new float[3];
        private final float[] newHsv = new float[3];

        @Override
        public Integer evaluate(float fraction, Integer startColor, Integer endColor) {
            Color.colorToHSV(startColor, oldHsv);
            final float oldHue = oldHsv[0];
            final float oldSat = oldHsv[1];
            final float oldVal = oldHsv[2];

            Color.colorToHSV(endColor, newHsv);
            final float newHue = newHsv[0];
            final float newSat = newHsv[1];
            final float newVal = newHsv[2];

            final float interpolatedHue = (newHue * fraction) + (oldHue * (1 - fraction));
            final float interpolatedSat = (newSat * fraction) + (oldSat * (1 - fraction));
            final float interpolatedVal = (newVal * fraction) + (oldVal * (1 - fraction));

            newHsv[0] = interpolatedHue;
            newHsv[1] = interpolatedSat;
            newHsv[2] = interpolatedVal;

            // Alpha is blended separately because the HSV conversion drops it. From 255 to 0 at
            // fraction 0.5, this gives round(127.5) = 128.
            final int newAlpha = Math.round(Color.alpha(endColor) * fraction + Color.alpha(startColor) * (1 - fraction));

            return Color.HSVToColor(newAlpha, newHsv);
        }
    }

    public PulseRingAnimator(ViewGroup parent, PointerOverlayController host) {
        this.host = host;

        final Context context = parent.getContext();
        final Resources resources = context.getResources();

        // Layer 0 must be the inner ring and layer 1 the outer ring, both GradientDrawable, or the
        // casts below throw.
        layerDrawable = (LayerDrawable) ResourcesCompat.getDrawable(resources, R.drawable.pulse_rings, null).mutate();
        innerRing = (GradientDrawable) layerDrawable.getDrawable(0);
        outerRing = (GradientDrawable) layerDrawable.getDrawable(1);

        final int animationDuration = resources.getInteger(R.integer.pulse_duration);
        final int maxRingSize = resources.getDimensionPixelSize(R.dimen.pulse_ring_size_max);
        final int ringWidth = resources.getDimensionPixelSize(R.dimen.pulse_ring_stroke);

        final ValueAnimator.AnimatorUpdateListener strokeAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int value = (int) animation.getAnimatedValue();
                // Both rings share one stroke colour and the same fixed stroke width.
                innerRing.setStroke(ringWidth, value);
                outerRing.setStroke(ringWidth, value);
            }
        };
        final ValueAnimator.AnimatorUpdateListener innerSizeAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // Keep the inner ring size non-zero.
                if (value == 0) {
                    value = 1;
                }

                // Equal insets on all sides centre the ring inside a box of maxRingSize: with a
                // maximum of 100 and a size of 40, each inset is 30. Integer division loses a
                // pixel when the difference is odd.
                final int px = (maxRingSize - value) / 2;
                innerRing.setSize(value, value);
                layerDrawable.setLayerInset(0, px, px, px, px);
                refreshBounds(layerDrawable);
            }
        };
        final ValueAnimator.AnimatorUpdateListener outerSizeAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int value = (int) animation.getAnimatedValue();
                final int px = (maxRingSize - value) / 2;
                outerRing.setSize(value, value);
                layerDrawable.setLayerInset(1, px, px, px, px);
                refreshBounds(layerDrawable);
            }
        };

        final int[] strokeValues = new int[]{
                resources.getColor(R.color.pulse_color_start),
                resources.getColor(R.color.pulse_color_end)
        };
        final int[] innerRingValues = new int[]{
                resources.getDimensionPixelSize(R.dimen.pulse_inner_start),
                resources.getDimensionPixelSize(R.dimen.pulse_inner_end)
        };
        final int[] outerRingValues = new int[]{
                resources.getDimensionPixelSize(R.dimen.pulse_outer_start),
                resources.getDimensionPixelSize(R.dimen.pulse_outer_end)
        };

        // Build the pulse animator.
        final ValueAnimator pulseStroke = ValueAnimator.ofInt(strokeValues);
        pulseStroke.setDuration(animationDuration);
        // Without this evaluator, ofInt would interpolate the packed ARGB integer as a plain
        // number. The evaluator makes the change pass through colours instead.
        pulseStroke.setEvaluator(new HsvColorEvaluator());
        pulseStroke.addUpdateListener(strokeAnimatorUpdateListener);

        final ValueAnimator innerRingAnim = ValueAnimator.ofInt(innerRingValues);
        innerRingAnim.setDuration(animationDuration);
        innerRingAnim.addUpdateListener(innerSizeAnimatorUpdateListener);

        final ValueAnimator outerRingAnim = ValueAnimator.ofInt(outerRingValues);
        outerRingAnim.setDuration(animationDuration);
        outerRingAnim.addUpdateListener(outerSizeAnimatorUpdateListener);

        final AnimatorSet pulseAnim = new AnimatorSet();
        // The three animators start together and share one duration, so the colour and both sizes
        // reach their end values at the same time.
        pulseAnim.playTogether(pulseStroke, innerRingAnim, outerRingAnim);
        pulseAnim.setDuration(animationDuration);
        this.pulseAnimator = pulseAnim;

        // Build the fade in/out animator.
        final FrameLayout frameLayout = new FrameLayout(context);

        imageView = (ImageView) LayoutInflater.from(context)
                .inflate(R.layout.pulse_view, frameLayout, false);
        imageView.setImageDrawable(layerDrawable);

        final Animator fadeAnim = AnimatorInflater.loadAnimator(context, R.animator.pulse_fade);
        // The fade animates the ImageView itself, not the drawable.
        fadeAnim.setTarget(imageView);
        this.fadeAnimator = fadeAnim;
    }

    private static void refreshBounds(LayerDrawable drawable) {
        if (Build.VERSION.SDK_INT >= 23) {
            return;
        }

        // On pre-M, bounds updates are ignored unless the new bounds are
        // different than the current bounds, so we need to force an update.
        final Rect bounds = drawable.getBounds();
        final int l = bounds.left;
        final int t = bounds.top;
        final int r = bounds.right;
        final int b = bounds.bottom;
        drawable.setBounds(0, 0, 1, 1);
        drawable.setBounds(l, t, r, b);
    }

    public View getView() {
        return imageView;
    }

    public void restartPulse() {
        // Cancelling first makes the pulse replay from its start values when the view is reused.
        pulseAnimator.cancel();
        // The fade is started and cancelled at once, so no fade is left running while the pulse
        // plays.
        fadeAnimator.start();
        fadeAnimator.cancel();
        pulseAnimator.start();
    }

    public boolean fadeOut() {
        // The view is handed back to the host once the fade animation ends.
        fadeAnimator.addListener(this);
        fadeAnimator.start();
        // Always false: the view is not freed here but later, in onAnimationEnd.
        return false;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Remove the listener before handing the view back to the host.
        fadeAnimator.removeListener(this);
        host.releasePendingView(imageView);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
