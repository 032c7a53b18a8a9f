package com.melsavo.app.utiles.decorators;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing around the cells of a grid with a fixed number of columns: every cell gets the
 * same space on each side and between neighbours, and the first row also gets it on top.
 */
public class GreedSpaceDecorator extends RecyclerView.ItemDecoration {

    private final int space;
    private final int columns;

    public GreedSpaceDecorator(int space, int columns) {
        this.space = space;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Requires columns > 0, since the column and both insets divide by it. A position with no
        // adapter slot (NO_POSITION) returns above and leaves the offsets untouched.
        int column = position % columns;
        // Neighbouring insets add up to one space. For space = 12 and columns = 3, left/right are
        // 12/4, 8/8 and 4/12, so each gap is 4 + 8 = 12 and both outer edges get 12.
        outRect.left = space - column * space / columns;
        outRect.right = (column + 1) * space / columns;
        if (position < columns) {
            outRect.top = space;
        }
        outRect.bottom = space;
    }
}
