/*
 * Grid layout manager that, on large screens, adjusts its column count so the columns inside the
 * RecyclerView come close to the width the requested count would give across the full screen. The
 * view is held weakly while attached, and until it has a width the recompute is deferred to a
 * one-shot global layout listener. Each computed count is stored by setSpanCount, so the next
 * computation starts its search from the last result.
 */
package com.sellevel.haruskahakumatimp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * One-shot listener that removes itself first, using the pre-API-16 method name on older
     * releases, and then applies a freshly computed span count once the view has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

        @Override
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Weak so this manager does not keep a detached RecyclerView alive; it is reset to empty on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    /**
     * Tries counts from spanCount up to spanCount + 8 and keeps the one whose integer column width
     * is closest to the target, stopping once the difference grows. Example: screen 1200, view
     * 1200, spanCount 2 gives a target of 600; 2 columns give a difference of 0, 3 columns give
     * 400, which is larger, so the result is 2.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef != null ? recyclerViewRef.get() : null;
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view has not been laid out, so the requested count is kept
            // for now and recomputed after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int viewWidth = recyclerView.getWidth();
            // column width that the requested span count gives across the whole screen
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int bestSpanCount = spanCount;
            int bestSpanWidthDiff = Integer.MAX_VALUE;
            int prevSpanWidthDiff = Integer.MAX_VALUE;
            for (int extraSpans = 0; extraSpans < 9; extraSpans++) {
                int currSpanCount = spanCount + extraSpans;
                int currSpanWidthDiff = Math.abs(viewWidth / currSpanCount - targetColumnWidth);
                if (currSpanWidthDiff < bestSpanWidthDiff) {
                    bestSpanWidthDiff = currSpanWidthDiff;
                    bestSpanCount = currSpanCount;
                } else if (currSpanWidthDiff > prevSpanWidthDiff) {
                    break;
                }
                prevSpanWidthDiff = currSpanWidthDiff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Computes from the stored count as soon as the view is known, deferring the work if the
        // view has no width yet.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the count that the next computeSpanCount call starts from.
        this.spanCount = spanCount;
    }
}
