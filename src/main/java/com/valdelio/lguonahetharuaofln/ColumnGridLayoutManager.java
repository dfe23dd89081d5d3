/*
 * Grid layout manager that, once attached to a RecyclerView, may raise the column count so cells
 * come closest to a target width taken from DisplayUtils. If the view has no width yet, a one-shot
 * global layout listener repeats the computation after layout. The RecyclerView is held weakly and
 * dropped on detach, and the spanCount field follows every setSpanCount call, so each computation
 * starts from the current count.
 */
package com.valdelio.lguonahetharuaofln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once per registration; below Jelly
                // Bean only the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries spanCount to spanCount + 8 columns and keeps the count whose cell width is closest to
     * the target, stopping once the distance grows again. Example: with spanCount 3 and a
     * reference width of 1200 the target is 400; a view 1800 wide gives distances 200, 50 and 40
     * for 3, 4 and 5 columns, then 100 for 6, which ends the loop with 5.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Wait for the recyclerView to get a width by registering a Listener.
            // When it called onGlobalLayout,
            // this code will be executed again with a valid width.
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // Returns the count unchanged for now; the listener calls setSpanCount with the
            // recomputed value once the view has a width.
            viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int targetCellWidth = DisplayUtils.getReferenceWidth(context) / spanCount;

            int optimal = spanCount;

            int bestDist = Integer.MAX_VALUE;
            int previousDist = Integer.MAX_VALUE;

            for (int i = 0; i < 9; i++) {
                int columns = spanCount + i;
                int cellWidth = recyclerViewWidth / columns;
                int dist = Math.abs(cellWidth - targetCellWidth);

                if (dist < bestDist) {
                    optimal = columns;
                    bestDist = dist;
                } else if (dist > previousDist) {
                    // the distance grows again, no better column count follows
                    break;
                }

                previousDist = dist;
            }

            return optimal;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With the reference cleared, computeSpanCount returns its argument unchanged until the
        // manager is attached again.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
