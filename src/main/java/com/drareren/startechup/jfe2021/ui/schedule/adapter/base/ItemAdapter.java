/*
 * Generic RecyclerView adapter base. setItems swaps the list and then either redraws everything
 * or, when a BaseDiffCallback is set, runs DiffUtil between the previous and the new list and
 * dispatches only the changes. onBindViewHolder hands each item to its holder's bind and installs
 * a row click that looks the item up when tapped. applyItems, clear and setOnItemClickListener
 * forward to setItems and setOnItemClick, so every list change takes the same path.
 */
package com.drareren.startechup.jfe2021.ui.schedule.adapter.base;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Base of the list adapters: holds the items, binds each one through its holder and reports a tap
 * on a row as (item, row view, position). Subclasses only create the holders.
 */
public abstract class ItemAdapter<T, VH extends BaseViewHolder<T>> extends RecyclerView.Adapter<VH> {

    private List<T> items = new ArrayList<>();
    private BaseDiffCallback<T> diffCallback;
    /**
     * A Kotlin function type taking item, view and position, so Kotlin callers pass a lambda; taps
     * are ignored while it is null.
     */
    private Function3<? super T, ? super View, ? super Integer, Unit> itemClickListener;

    public List<T> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself; null counts as empty. Without a diff callback every row is
     * redrawn, with one only the rows it finds changed.
     */
    public void setItems(List<T> items) {
        // The old list is captured before the field is replaced, so the diff compares what the
        // rows showed with the new content.
        List<T> oldItems = this.items;
        List<T> newItems = items != null ? items : new ArrayList<>();
        this.items = newItems;
        if (diffCallback == null) {
            notifyDataSetChanged();
            return;
        }
        // The diff runs synchronously on the calling thread. With the equality callback, old [a,
        // b, c] and new [a, c] dispatch one removal at position 1.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return diffCallback.areItemsTheSame(oldItems.get(oldPosition), newItems.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return diffCallback.areContentsTheSame(oldItems.get(oldPosition), newItems.get(newPosition));
            }
        }).dispatchUpdatesTo(this);
    }

    public void applyItems(List<T> items) {
        setItems(items);
    }

    public void clear() {
        // Null becomes a fresh empty list, so with a diff callback every row is removed through
        // change notifications.
        setItems(null);
    }

    /** Redraws the rows from the current items. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setDiffCallback(BaseDiffCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
    }

    public void setOnItemClick(Function3<? super T, ? super View, ? super Integer, Unit> listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemClickListener(Function3<? super T, ? super View, ? super Integer, Unit> listener) {
        setOnItemClick(listener);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bind(items.get(position));
        // The position is read at tap time, so a row moved since binding reports its current item.
        holder.itemView.setOnClickListener(view -> {
            int current = holder.getBindingAdapterPosition();
            // A row being removed reports NO_POSITION, and its tap is dropped.
            if (itemClickListener != null && current != RecyclerView.NO_POSITION) {
                itemClickListener.invoke(items.get(current), view, current);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
