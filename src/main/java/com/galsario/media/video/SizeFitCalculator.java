/*
 * Chooses an output size for a target size from a list of candidate sizes. findBestMatchingSize
 * first caps the target to an optional boundary. It then scores each candidate by the area the
 * target's aspect ratio covers inside it, and fits the result to the best-scoring candidates.
 * findBestSize also passes both sides through Alignment.align, using the fallback point's x and y.
 * setCandidates replaces the list and, optionally, that point.
 */
package com.galsario.media.video;

import android.graphics.Point;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import util.Alignment;

public final class SizeFitCalculator {
    private final List<Point> candidates = new ArrayList<>();
    /**
     * Default of 2×2, kept unless setCandidates is given a non-null fallback.
     */
    private final Point fallbackSize = new Point(2, 2);

    private Point applyFit(Point target, Point boundary, List<Point> candidates, Point fallback) {
        Point fitBasedOnCandidates = findBestMatchingSize(target, boundary, candidates);
        if (fallback != null) {
            // Changes the Point that findBestMatchingSize just created, so no caller's object is
            // modified.
            fitBasedOnCandidates.set(
                    Alignment.align(fitBasedOnCandidates.x, fallback.x),
                    Alignment.align(fitBasedOnCandidates.y, fallback.y));
        }
        return fitBasedOnCandidates;
    }

    public Point findBestSize(Point target, Point boundary) {
        return applyFit(target, boundary, candidates, fallbackSize);
    }

    public Point findBestCandidate(Point target, Point boundary) {
        return findBestMatchingSize(target, boundary, candidates);
    }

    public Point findBestMatchingSize(Point target, Point boundary, List<Point> within) {
        int boundedWidth = target.x;
        int boundedHeight = target.y;

        if (boundary != null) {
            final Point boundedSize = fitAspectRatio(boundedWidth, boundedHeight, boundary.x, boundary.y);
            // The cap applies only when both sides exceed the fitted size. For example, a
            // 1920×1080 target with a 1280×1280 boundary fits to 1280×720, and both sides are
            // larger, so the result is capped to 1280×720.
            if (boundedWidth > boundedSize.x && boundedHeight > boundedSize.y) {
                boundedWidth = boundedSize.x;
                boundedHeight = boundedSize.y;
            }
        }

        // Scoring uses the uncapped target. Candidates with equal area are all kept. With no
        // candidates, the capped target is returned unchanged.
        int maxQuality = 0;
        List<Point> topCandidates = new ArrayList<>();
        for (Point size : within) {
            final Point fitSize = fitAspectRatio(target.x, target.y, size.x, size.y);

            final int quality = fitSize.x * fitSize.y;
            if (maxQuality < quality) {
                maxQuality = quality;
                topCandidates.clear();
                topCandidates.add(size);
            } else if (maxQuality == quality) {
                topCandidates.add(size);
            }
        }

        for (final Point best : topCandidates) {
            final Point fitWithinReference = fitAspectRatio(target.x, target.y, best.x, best.y);
            // The current size is replaced by a candidate's fit unless it already fits within that
            // fit on both sides. The replacement can also enlarge one side, and the last candidate
            // that does not fit wins.
            if (boundedWidth <= fitWithinReference.x
                    && boundedHeight <= fitWithinReference.y) {
                // Current size already fits within this candidate
                continue;
            } else {
                boundedWidth = fitWithinReference.x;
                boundedHeight = fitWithinReference.y;
            }
        }

        return new Point(boundedWidth, boundedHeight);
    }

    /**
     * A null list leaves no candidates. A null fallback keeps the current alignment point.
     */
    public SizeFitCalculator setCandidates(@Nullable List<Point> candidates, @Nullable Point fallback) {
        this.candidates.clear();
        if (candidates != null) {
            this.candidates.addAll(candidates);
        }

        if (fallback != null) {
            fallbackSize.set(fallback.x, fallback.y);
        }
        return this;
    }

    /**
     * When the box is strictly larger than the source on both sides, the source size is returned
     * unscaled. Otherwise the source's aspect ratio is fitted into the box along the tighter side,
     * never exceeding the source size. For example, 1280×720 into 640×640 gives a width of 640 and
     * a height of round(640 / 1.78) = 360.
     */
    public Point fitAspectRatio(int srcWidth, int srcHeight, int targetWidth, int targetHeight) {
        int fitWidth = targetWidth;
        int fitHeight = targetHeight;
        if (targetWidth > srcWidth && targetHeight > srcHeight) {
            // no need to upscale
            fitWidth = srcWidth;
            fitHeight = srcHeight;
        } else {
            float aspectRatio = (float) srcWidth / srcHeight;
            float sourceRatio = (float) targetWidth / targetHeight;
            if (sourceRatio > aspectRatio) {
                fitHeight = Math.min(srcHeight, targetHeight);
                fitWidth = Math.round(fitHeight * aspectRatio);
            } else {
                fitWidth = Math.min(srcWidth, targetWidth);
                fitHeight = Math.round(fitWidth / aspectRatio);
            }
        }
        return new Point(fitWidth, fitHeight);
    }
}
