/*
 * RecyclerView adapter that shows a list of strings, one per row, each in an inflated
 * TextOnlyBinding. setItems replaces the whole list and asks for a full redraw. A generic holder
 * keeps the binding so that rows can set their text without view lookups.
 */
package com.galsario.streamer;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import app.ui.binding.TextOnlyBinding;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.BindingViewHolder<TextOnlyBinding>>{

    /**
     * Null until the first non-null setItems call; getItemCount reports 0 until then, so
     * onBindViewHolder is not reached while it is null.
     */
    private List<String> items;

    @Override
    public void onBindViewHolder(@NonNull BindingViewHolder<TextOnlyBinding> holder, int position) {
        holder.binding.textView.setText(items.get(position));
    }

    @NonNull
    @Override
    public BindingViewHolder<TextOnlyBinding> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final BindingViewHolder<TextOnlyBinding> holder = new BindingViewHolder<>(
                TextOnlyBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false)
        );

        return holder;
    }

    /**
     * A null list is ignored, keeping the previous items. The given list reference is stored
     * rather than copied, so later changes by the caller show up only after another notify call.
     */
    public void setItems(List<String> items) {
        if (items == null) {
            return;
        }
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items != null)? items.size(): 0;
    }

    /**
     * Wraps any ViewBinding and uses its root view as the item view.
     */
    public static class BindingViewHolder<T extends ViewBinding> extends RecyclerView.ViewHolder {

        public T binding;

        public BindingViewHolder(@NonNull T binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
