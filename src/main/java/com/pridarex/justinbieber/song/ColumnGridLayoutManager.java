/*
 * A grid layout manager that, on large screens, can raise the span count so each column's width is
 * close to the screen width divided by the requested count. The requested count is kept in
 * columnCount, and the computed one goes straight to the superclass. The attached RecyclerView is
 * held weakly and is needed for the computation; when it has no width yet, the computation is
 * retried once after the next global layout.
 */
package com.pridarex.justinbieber.song;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<RecyclerView>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns fallbackSpanCount when no view is attached, the width is still zero or the screen is
     * not large. Otherwise it tries fallback to fallback+8 columns, so the result is never smaller
     * than the fallback, and stops as soon as the difference grows. With screen width 1200,
     * fallback 4 and view width 900, the target is 300: 4 columns give 225 (diff 75) and 5 give
     * 180 (diff 120), so 4 is returned.
     */
    protected final int computeSpanCount(int fallbackSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return fallbackSpanCount;

        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // Each zero-width call registers a new updater, which removes itself after its first
            // callback.
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return fallbackSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int viewWidth = recyclerView.getWidth();
            final int actualScreenWidth = ScreenUtils.getScreenWidth(context);
            final int cellWidthTarget = actualScreenWidth / fallbackSpanCount;
            int bestGuess = fallbackSpanCount;
            int minAbsDiff = Integer.MAX_VALUE;
            int prevAbsDiff = Integer.MAX_VALUE;
            // pick the span count whose column width is closest to the target cell width
            for (int i=0; i<9; i++) {
                int proposedSpanCount = fallbackSpanCount + i;
                int columnWidth = viewWidth / proposedSpanCount;
                int absDiff = Math.abs(columnWidth - cellWidthTarget);
                if (absDiff < minAbsDiff) {
                    bestGuess = proposedSpanCount;
                    minAbsDiff = absDiff;
                }
                else if (absDiff > prevAbsDiff)
                    break;
                prevAbsDiff = absDiff;
            }
            return bestGuess;
        }
        else {
            return fallbackSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);
        // The view is now known, so the count can be computed from the requested one.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Dropping the reference means later computations return the fallback until the view is
        // attached again.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Also set through GridLayoutManager's constructor. Each recompute starts from this asked
        // count and sets its result past this method, so the count stays the asked one.
        columnCount = spanCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            super();

            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Uses the older, misspelled listener-removal method below API 16, where the newer one
            // is missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass setter directly so the recomputed count does not overwrite
            // columnCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
