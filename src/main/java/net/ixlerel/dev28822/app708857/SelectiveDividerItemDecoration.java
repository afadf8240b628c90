/*
 * Reserves space for and draws the theme's list divider before items whose view holder reports
 * itself selectable, and adds edge spacing at the first and last positions along one axis.
 * getItemOffsets computes each item's inset, and onDraw paints the divider for visible children
 * after the first. Both ask shouldDrawDivider, so an item's divider spacing and its drawing depend
 * on the same test. Orientation, divider and spacing are fixed in the constructor.
 */
package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface Selectable {
        boolean isSelectable();
    }

    private Drawable divider;
    private int orientation;
    private int padding, edgeSpacing;
    private boolean headerFirst;
    private boolean defaultSelected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only listDivider is requested, so index 0 in getDrawable is that attribute; the
        // TypedArray must be recycled once read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager axis constants are accepted; any other value fails at
        // construction.
        if (orientation != LinearLayoutManager.HORIZONTAL &&
            orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        // With headerFirst true, position 1 rather than position 0 gets the leading edge spacing.
        headerFirst = true;

        // The same pixel value serves as the gap added before each divider and as the edge
        // spacing.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    /**
     * A holder implementing Selectable decides for itself; any other holder falls back to
     * defaultSelected.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if(vh instanceof Selectable) {
            return ((Selectable)vh).isSelectable();
        }

        return defaultSelected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with padding 16 and a divider 2 high, vertical: a selectable item at position 1
        // gets start 16 + 16 = 32, so top 34 and bottom 0, and the last position gets bottom 16.
        // Because of the else-if, an item that is both position 1 and the last gets only the
        // leading edge spacing.
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int firstIndex = headerFirst ? 1 : 0;
        int start = 0, end = 0;
        if (position == firstIndex) {
            start += edgeSpacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            end += edgeSpacing;
        }

        // Position 0 never gets a divider inset, whatever shouldDrawDivider would say.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The vertical divider spans the parent's width inside its horizontal padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // The first child never gets a divider above it
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The top edge is the child's top less its top margin, moved by its
                    // translation so the divider follows animating items; adding 0.5f before the
                    // cast rounds a positive shift, e.g. 2.6 becomes 3.
                    final int top = child.getTop() - params.topMargin
                            + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {

            // The horizontal divider spans the parent's height inside its vertical padding, with
            // its left edge taken from the child's left margin and translationX in the same way.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin
                            + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
