/*
 * Grid layout manager that replaces its span count with the one whose column width comes closest
 * to a width set by the theme. The count is recomputed when the layout manager is attached to a
 * RecyclerView; if the view has not been measured yet, a one-shot global layout listener computes
 * it once a width is known. setSpanCount is overridden to keep a copy of the count, which is used
 * as the starting point for each new search.
 */
package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive; it is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Last span count set through setSpanCount; it is the starting point for computeSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns defaultSpanCount unchanged when no view is attached, the view has no width yet, or
     * the theme sets no column width.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // recyclerView doesn't have its width yet, do this once it's been measured
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return defaultSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (ThemeUtils.hasCustomColumnWidth(context)) {
            final int width = recyclerView.getWidth();
            // The themed width is the target for one column;
            // defaultSpanCount must not be 0.
            final int columnWidth = ThemeUtils.getColumnWidth(context);
            final int range = 9; // number of span counts to try, starting from the default

            int bestSpanCount = defaultSpanCount;
            int bestAbsDifference = Integer.MAX_VALUE;
            int lastAbsDifference = Integer.MAX_VALUE;

            // Tries counts from the default upward and stops once the difference grows. Example:
            // width 1000, column 300, default 2: 500 gives 200, 333 gives 33, 250 gives 50, which
            // is larger than 33, so the result is 3.
            for (int i = 0; i < range; i++) {
                int spanCount = defaultSpanCount + i;

                int currentWidth = width / spanCount;
                int currentAbsDifference = Math.abs(currentWidth - columnWidth);

                if (currentAbsDifference < bestAbsDifference) {
                    bestSpanCount = spanCount;
                    bestAbsDifference = currentAbsDifference;
                    lastAbsDifference = currentAbsDifference;
                } else {
                    // Equal differences keep the earlier, smaller count and let the search go on.
                    if (currentAbsDifference > lastAbsDifference) {
                        return bestSpanCount; // Optimum is found, exit
                    }
                    lastAbsDifference = currentAbsDifference;
                }
            }

            return bestSpanCount;
        }

        recyclerView.getWidth();
        int perfectSpanCount = defaultSpanCount;

        return perfectSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The search starts from the stored count, so each attach can only keep it or raise it.
        int newSpanCount = computeSpanCount(spanCount);
        setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on the first layout pass, so it recomputes only once per registration.
     */
    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // Below API 16, only the older, deprecated remove method exists.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
