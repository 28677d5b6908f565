package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager is a subclass of {@link GridLayoutManager} that adjusts its column
 * count so that the individual item width (or "column width") is as close as possible to
 * an "ideal" width.
 * <p>
 * Up to nine column counts, starting at the requested one, are tried; the one whose column
 * width is closest to the ideal width is used. The column count is only adjusted on screens
 * that allow it.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The actual recycler view to which the span count will be applied.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    protected int columnCount;

    /**
     * Public constructor for this class - pass along arguments to the
     * superclass.
     *
     * @param context       {@link Context}
     * @param initialColumn {@link Integer}
     */
    public ColumnGridLayoutManager(Context context, int initialColumn) {
        super(context, initialColumn);
    }

    /**
     * Calculate a new column span for the grid layout manager, based on the screen size
     * and an ideal column width. This keeps columns the same width regardless of the screen
     * orientation.
     *
     * @param initialColumn {@link Integer}
     * @return {@link Integer}
     */
    protected final int computeSpanCount(int initialColumn) {
        // if we don't have a recycler view, don't try to calculate the column
        // count
        RecyclerView view = recyclerView.get();

        if (view == null) {
            return initialColumn;
        }

        int viewWidth = view.getWidth();

        // if the recycler view has no width, add an observer to the layout
        // process to recalculate span count once the view width is known.
        // Return the initial column in the meantime
        if (viewWidth == 0) {
            // The listener removes itself after its first callback. Each zero-width call adds a
            // new one.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(view));

            return initialColumn;
        }

        // only adjust the column count on screens that allow it
        if (!ScreenUtils.isLargeScreen(view.getContext())) {
            return initialColumn;
        }

        // determine new column count
        int maxColumns = initialColumn + 9;
        int smallestDifference = Integer.MAX_VALUE;
        int previousDifference = Integer.MAX_VALUE;
        // This is the target column width: the ideal grid width shared among the requested
        // columns. initialColumn must be positive, or this division and the loop below throw
        // ArithmeticException.
        int targetColumnWidth = ScreenUtils.getIdealGridWidth(view.getContext()) / initialColumn;
        int bestFitColumn = initialColumn;

        for (int i = initialColumn; i < maxColumns; i++) {
            // Example: viewWidth 1200, ideal width 900 and initialColumn 3 give a target of 300.
            // With 3 columns the width is 400 (off by 100) and with 4 it is 300 (off by 0). With 5
            // it is 240 (off by 60), which stops the loop, and 4 is returned.
            int columnWidth = viewWidth / i;

            int difference = Math.abs(columnWidth - targetColumnWidth);
            if(difference < smallestDifference) {
                bestFitColumn = i;
                smallestDifference = difference;
            } else if (difference > previousDifference){
                break;
            }
            previousDifference = difference;
        }
        return bestFitColumn;
    }

    /**
     * When the layout manager is initially attached to the window, it is given
     * a reference to the recycler view. This is used to calculate the correct
     * width on each layout pass.
     *
     * @param view {@link RecyclerView}
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // A weak reference keeps the manager from holding the view after it is detached.
        recyclerView = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    /**
     * This clears the recycler view reference (but doesn't
     * explicitly clear the view holders or recycler, as the superclass may
     * want to retain them).
     * @param view     {@link RecyclerView}
     * @param recycler {@link RecyclerView.Recycler}
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // allow recycling the RecyclerView referenced
        recyclerView = new WeakReference<>(null);
    }

    /**
     * This is a convenience method for overriding
     * {@link GridLayoutManager#setSpanCount(int)}. By keeping track of the
     * column count we originally requested, means that we can re-calculate the
     * span count multiple times and still be able to know the baseline for each
     * calculation.
     */
    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);

        // Computed counts bypass this method, so each recalculation starts from the requested
        // count.
        columnCount = count;
    }

    /**
     * Listener to layout changes for the {@link RecyclerView} contained
     * within this layout manager. It is used when the width of the view
     * is not yet known, to recalculate the span count after the layout
     * has occurred.
     */
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * The recycler view whose layout is observed.
         */
        private RecyclerView recyclerView;

        /**
         * Set the internal recycler view to the view given
         * in the {@link ColumnLayoutListener}
         *
         * @param view {@link RecyclerView}
         */
        public ColumnLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        /**
         * Whenever the global layout has changed, re-calculate the
         * column span for the given recycler view.
         */
        @Override
        public final void onGlobalLayout() {
            // ViewTreeObserver.removeOnGlobalLayoutListener wasn't
            // added until API 16, so fall back to the deprecated
            // removeGlobalOnLayoutListener if the API level is
            // prior to version 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
