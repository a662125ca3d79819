/*
 * Narrows ListDivider's line rule for sectioned lists so that no divider touches a row whose view
 * type is 0.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * A ListDivider that draws no line next to a day-title row.
 */
public class SectionDivider extends ListDivider {

    public SectionDivider(Context context, String tag) {
        super(context, tag);
    }

    @Override
    protected boolean hasLine(RecyclerView parent, int position) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Position p loses its line when row p or row p + 1 has view type 0.
        return super.hasLine(parent, position) && adapter.getItemViewType(position) != 0
                && adapter.getItemViewType(position + 1) != 0;
    }
}
