/*
 * Reserves one pixel under each row except the last in getItemOffsets and paints the drawable into
 * that gap in onDraw, spanning the list's width inside its padding.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.iflytek.aisched.R;

/**
 * Draws a 1px line (R.drawable.drawable_line) below each row but the last.
 */
public class ListDivider extends RecyclerView.ItemDecoration {
    private final Drawable line;

    /**
     * tag is only logged.
     */
    public ListDivider(Context context, String tag) {
        line = ContextCompat.getDrawable(context, R.drawable.drawable_line);
        DebugLog.debug("ListDivider", "divider for " + tag);
    }

    /** Whether a line is drawn below the row at position. */
    protected boolean hasLine(RecyclerView parent, int position) {
        // With 5 items, positions 0 to 3 get a line; NO_POSITION (-1), as for a row being removed,
        // gets none.
        return position >= 0 && position < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasLine(parent, parent.getChildAdapterPosition(view))) {
            outRect.bottom = 1;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasLine(parent, parent.getChildAdapterPosition(child))) {
                int top = child.getBottom();
                // The strip starts at the child's bottom and is 1px high, exactly the space
                // getItemOffsets added.
                line.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + 1);
                line.draw(c);
            }
        }
    }
}
