// Stand-in for XFrame's XRecyclerViewAdapter: rows over the caller's list plus a load-more footer.
package com.youth.xframe.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;

public abstract class XRecyclerViewAdapter<T> extends RecyclerView.Adapter<XViewHolder> {
    /** View type of the footer; rows use their layout id. */
    public static final int TYPE_FOOTER = -1;
    private final RecyclerView recyclerView;
    private final List<T> dataLists;
    private final int layoutId;
    private boolean loadMore;
    private OnLoadMoreListener loadMoreListener;
    private OnItemClickListener itemClickListener;

    public interface OnLoadMoreListener {
        void onLoadMore();

        void onRetry();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public XRecyclerViewAdapter(RecyclerView recyclerView, List<T> dataLists) {
        this(recyclerView, dataLists, 0);
    }

    public XRecyclerViewAdapter(RecyclerView recyclerView, List<T> dataLists, int layoutId) {
        this.recyclerView = recyclerView;
        this.dataLists = dataLists;
        this.layoutId = layoutId;
    }

    public abstract void bindData(XViewHolder holder, T data, int position);

    public int getItemLayoutResId(T data, int position) {
        return layoutId;
    }

    /** Shows (true) or hides (false) the footer; it starts hidden. */
    public void isLoadMore(boolean loadMore) {
        if (this.loadMore == loadMore) return;
        this.loadMore = loadMore;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return dataLists.size() + (loadMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < dataLists.size() ? getItemLayoutResId(dataLists.get(position), position) : TYPE_FOOTER;
    }

    @Override
    public XViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER)
            return new XViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        TextView footer = new TextView(parent.getContext());
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footer.setGravity(Gravity.CENTER);
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        footer.setPadding(pad, pad, pad, pad);
        footer.setText("加载中...");
        footer.setOnClickListener(v -> {
            if (loadMoreListener != null) loadMoreListener.onRetry();
        });
        return new XViewHolder(footer);
    }

    @Override
    public void onBindViewHolder(final XViewHolder holder, int position) {
        if (position >= dataLists.size()) {
            // Posted: the listener may change the list, which is not allowed during a layout pass.
            recyclerView.post(() -> {
                if (loadMore && loadMoreListener != null) loadMoreListener.onLoadMore();
            });
            return;
        }
        holder.itemView.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (itemClickListener != null && p != RecyclerView.NO_POSITION) itemClickListener.onItemClick(v, p);
        });
        bindData(holder, dataLists.get(position), position);
    }
}
