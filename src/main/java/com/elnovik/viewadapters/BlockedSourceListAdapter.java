/*
 * Shows the blocked sources, each with a remove button that unblocks the source in the database
 * and drops it from the list. The removal is animated, and an analytics event is logged. The list
 * passed to the constructor is kept by reference, so removals also change the caller's list.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Source;

import java.util.ArrayList;
import java.util.List;

public class BlockedSourceListAdapter extends RecyclerView.Adapter<BlockedSourceListAdapter.ViewHolder> {
    /**
     * This empty list is replaced in the constructor by the caller's list.
     */
    private List<Source> mSourceList = new ArrayList<>();
    private Context mContext;
    private SourceDBAdapter sourceDBAdapter;

    public BlockedSourceListAdapter(Context context, List<Source> sourceList) {
        super();

        this.mSourceList = sourceList;
        this.mContext = context;
        sourceDBAdapter = SourceDBAdapter.getInstance(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.list_item_source, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        holder.name.setText(mSourceList.get(pos).getName());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bound pos, because
                // earlier removals shift rows and leave the bound value stale.
                final int adapterPosition = holder.getAdapterPosition();
                // Detaching the listener stops a repeat tap from unblocking again while the row
                // animates out; a later bind attaches a new one.
                holder.remove.setOnClickListener(null);
                Source src = mSourceList.get(adapterPosition);
                // The database entry goes first, then the list entry; notifyItemRemoved must
                // follow the list removal so getItemCount already reflects it.
                sourceDBAdapter.removeBlockedSource(src.getName());
                mSourceList.remove(adapterPosition);
                BlockedSourceListAdapter.this.notifyItemRemoved(adapterPosition);
                AnalyticsManager.log(
                        "unblock_source",
                        EventParameter.from("Source name", src.getName()),
                        EventParameter.from("Unblocked from", "Settings")
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSourceList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageButton remove;

        public ViewHolder(View v) {
            super(v);

            // Both views are looked up once per holder and reused on every bind.
            name = (TextView) v.findViewById(R.id.source_name);
            remove = (ImageButton) v.findViewById(R.id.source_remove);
        }
    }
}
