/*
 * Shows a schedule list of title, entry and end rows, choosing layout and binding from each item's
 * type. setItems keeps the caller's list without copying or refreshing it, so notifyItemsChanged
 * has to follow; entry rows forward taps to the click listener.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.aisched.R;
import com.iflytek.aisched.ui.bean.SchedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule rows by ChildItem.type: 0 a day title, 1 an entry, 2 the trailing row.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(SchedItem.ChildItem item);
    }

    private final LayoutInflater inflater;
    private List<SchedItem.ChildItem> items = new ArrayList<>();
    private OnItemClickListener clickListener;

    public ScheduleAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setItems(List<SchedItem.ChildItem> data) {
        items = data;
    }

    public void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as view type, so RecyclerView only recycles a holder into rows of
        // the same kind.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0 or 1 gets the end layout.
        int layout = viewType == 0 ? R.layout.layout_item_sched_title
                : viewType == 1 ? R.layout.layout_item_sched_entry : R.layout.layout_item_sched_end;
        return new Holder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final SchedItem.ChildItem item = items.get(position);
        // Type 2 and any other type bind nothing.
        if (item.type == 0) {
            holder.tvTitle.setText(item.title);
        } else if (item.type == 1) {
            holder.tvTime.setText(item.from + " - " + item.to);
            holder.tvTitle.setText(item.title);
            holder.tvDesc.setText(item.desc);
            // INVISIBLE rather than GONE keeps the star's space in the row.
            holder.ivStar.setVisibility(item.stared ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after binding still takes
                    // effect, and while it is null taps are ignored.
                    if (clickListener != null) {
                        clickListener.onItemClick(item);
                    }
                }
            });
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvTime;
        TextView tvDesc;
        ImageView ivStar;

        Holder(View view) {
            super(view);
            // findViewById returns null for an id the inflated layout lacks, so which fields are
            // set depends on the row's layout.
            tvTitle = view.findViewById(R.id.tv_title);
            tvTime = view.findViewById(R.id.tv_time);
            tvDesc = view.findViewById(R.id.tv_desc);
            ivStar = view.findViewById(R.id.iv_star);
        }
    }
}
