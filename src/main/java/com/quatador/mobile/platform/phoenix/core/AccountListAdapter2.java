package com.quatador.mobile.platform.phoenix.core;

import app.util2.Utils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each MenuGroup row is a header (view type 1) when its link is null, otherwise an account row
 * (view type 2).
 */
class AccountListAdapter2 extends RecyclerView.Adapter<AccountListAdapter2.ItemViewHolder> {

    List<MenuGroup> items;

    static abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        ItemViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(Object data);
    }

    public interface OnAccountSelectedListener {
        void onAccountSelected(String userName, String dialog, boolean launchCheckPass);
    }

    static class HeaderViewHolder extends ItemViewHolder {
        TextView titleView;
        View topDivider;
        View bottomDivider;

        HeaderViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.header_title);
            topDivider = view.findViewById(R.id.header_top_divider);
            bottomDivider = view.findViewById(R.id.header_bottom_divider);
        }

        @Override
        void bind(Object data) {
            if (data instanceof MenuGroup) {
                MenuGroup item = (MenuGroup) data;
                titleView.setText(item.title.getText());
                // Screen readers hear the header string followed by the title text.
                titleView.setContentDescription(titleView.getContext().getString(R.string.header) + " " + item.title.getText());

                // Only a blank title changes the top divider height. A non-blank title leaves the
                // divider at whatever height the view already has.
                if (app.util2.Utils.isNullOrBlankOrNullText(item.title.getText())) {
                    ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) topDivider.getLayoutParams();
                    layoutParams.height = topDivider.getResources().getDimensionPixelSize(R.dimen.divider);
                    topDivider.setLayoutParams(layoutParams);
                }
            }
        }
    }

    static class AccountItemViewHolder extends ItemViewHolder {
        final TextView titleView;
        View divider;
        private OnAccountSelectedListener clickListener;
        private MenuGroup item;

        AccountItemViewHolder(View view, OnAccountSelectedListener clickListener) {
            super(view);
            titleView = view.findViewById(R.id.item_title);
            this.clickListener = clickListener;
            view.setOnClickListener(view1 -> onItemClick(view1));
            divider = view.findViewById(R.id.item_divider);
        }

        private void onItemClick(View view) {
            // item is set by bind, so this reports the row most recently bound to this holder.
            clickListener.onAccountSelected(item.link.getUserName(), item.link.getDialog(), item.link.shouldLaunchCheckPass());
        }

        @Override
        void bind(Object data) {
            if (data instanceof MenuGroup) {
                MenuGroup item = ((MenuGroup) data);
                titleView.setText(item.link.getTitle());
                titleView.setContentDescription(item.link.getTitle() + " " + titleView.getContext().getString(R.string.tap_to_add_account_change_current));
                // Kept so a click on a recycled holder reports its current row, not the first one
                // bound.
                this.item = item;

            }
        }

    }

    AccountListAdapter2(OnAccountSelectedListener clickListener) {
        this.listener = clickListener;
        items = new ArrayList<>();
    }

    private final OnAccountSelectedListener listener;

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new HeaderViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.phoenix_account_picker_header,
                                parent, false));
            case 2:
                return new AccountItemViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.phoenix_account_picker_item,
                                parent, false), listener);
            default:
                // getItemViewType only returns 1 or 2, so this branch is reached only through an
                // outside caller.
                throw new IllegalArgumentException("Invalid View Type");
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).link == null ? 1 : 2;
    }

    public void setItems(List<MenuGroup> items) {
        // Stores the caller's list by reference and does not notify, so the caller must call
        // notifyDataSetChanged.
        this.items = items;
    }

    public void clear(){
        // Empties the list in place, which after setItems is the caller's own list. It does not
        // notify observers.
        items.clear();
    }
}
