/*
 * Only the top and bottom offsets are set; the space goes above every item except the first, so
 * neighbouring items are exactly one space apart, and the two flags add the outer spaces.
 */
package com.renvolia.conference.base.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView decoration that puts a fixed space between items and, optionally, above the first
 * item and below the last one.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean addSpaceAboveFirstItem;
    private final boolean addSpaceBelowLastItem;

    public SpaceItemDecoration(int space, boolean addSpaceAboveFirstItem, boolean addSpaceBelowLastItem) {
        this.space = space;
        this.addSpaceAboveFirstItem = addSpaceAboveFirstItem;
        this.addSpaceBelowLastItem = addSpaceBelowLastItem;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // A view being removed can have no adapter position, and it then gets no extra offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (position > 0 || addSpaceAboveFirstItem) {
            outRect.top = space;
        }
        // Compared with state.getItemCount, so the last item is judged against the current item
        // count.
        if (addSpaceBelowLastItem && position == state.getItemCount() - 1) {
            outRect.bottom = space;
        }
    }
}
