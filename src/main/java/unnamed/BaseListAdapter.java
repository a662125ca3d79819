/*
 * Owns the item list behind getItemCount. Subclasses supply the view holders and the binding.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over one list of items.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List items = new ArrayList();

    /**
     * Returns the live list, and changes made through it are not followed by a notify.
     */
    public List getItems() {
        return items;
    }

    public void setItems(List newItems) {
        // The given list is kept as is, and null becomes an empty list, so getItemCount never sees
        // null.
        items = newItems == null ? new ArrayList() : newItems;
        notifyDataSetChanged();
    }

    public void clear() {
        items = new ArrayList();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
