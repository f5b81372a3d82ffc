/*
 * Backs a RecyclerView list with a header row, one row per stored account and a footer row.
 * loadItems fills the list from AuthManager at construction and on refresh(), and sorts it; if
 * there are no accounts it calls listener.onEmpty(). Positions are laid out as 0 for the header,
 * 1..n for accounts (list index position - 1) and n + 1 for the footer. An account row tap reports
 * its adapter position and account through onItemClicked, and a footer tap reports onAddAccount.
 */
package com.quatador.mobile.platform.phoenix.core;

import app.util2.Utils;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.ArrayList;
import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * getItemViewType compares the position directly with VIEW_TYPE_HEADER, so this constant is also
   * the header's position (0).
   */
  private static final int VIEW_TYPE_HEADER = 0;
  private static final int VIEW_TYPE_ITEM = 1;
  private static final int VIEW_TYPE_FOOTER = 2;

  private AccountListListener listener;
  private AuthManager model;
  /**
   * Replaced by a new list on every load, so it is non-null once the constructor has run.
   */
  private List<Account2> items;

  public interface AccountListListener {
    void onEmpty();
    void onAddAccount();
    void onItemClicked(int position, Account2 session);
  }

  static class HeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    HeaderViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(ViewIds.titleText);
      // The header text is formatted once, when the holder is created, from the app label;
      // onBindViewHolder does nothing for headers.
      titleView.setText(itemView.getResources().getString(StringResourceIds.headerTitleFormat, AccountUtils.getAppLabel(itemView.getContext())));
    }
  }

  class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected Context context;
    private final TextView titleView;
    protected AccountListListener listener;
    private final TextView subtitleView;
    private final ImageView iconView;
    private AccountSession item;
    private View rowView;

    ItemViewHolder(View rowView, AccountListListener listener) {
      super(rowView);
      context = rowView.getContext();
      titleView = rowView.findViewById(ViewIds.nameText);
      subtitleView = rowView.findViewById(ViewIds.emailText);
      iconView = rowView.findViewById(ViewIds.avatarImage);
      this.listener = listener;
      this.rowView = rowView;
    }

    /**
     * A null, blank or null-text display name shows the username as the title. The subtitle is
     * made INVISIBLE rather than GONE, so the row keeps its height. With name "" and username
     * "user1", the title is "user1" and the subtitle is hidden.
     */
    private void bindTitles(Account2 item) {
      String username = item.getUsername();
      String name = UiUtils.getDisplayName(item);

      if (app.util2.Utils.isNullOrBlankOrNullText(name)) {
        titleView.setText(username);
        subtitleView.setVisibility(View.INVISIBLE);
      } else {
        titleView.setText(name);
        subtitleView.setText(username);
        subtitleView.setVisibility(View.VISIBLE);
      }
    }

    public void bind(final Account2 item) {
      // The cast requires every bound Account2 to be an AccountSession, because getImageUri is
      // read from that type.
      this.item = (AccountSession) item;
      bindTitles(item);
      ImageLoader.load(AccountHttpClient.getInstance(context).getClient(), context, this.item.getImageUri(), iconView);
      rowView.setOnClickListener(this);
      // Screen readers hear the username followed by the row hint, separated by a comma.
      rowView.setContentDescription(item.getUsername() + ","
          + itemView.getContext().getString(StringResourceIds.accountRowHint));
    }

    @Override
    public void onClick(View v) {
      // Passes the click to the instrumentation hook before handling it.
      ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
      // After notifyDataSetChanged a holder can briefly have no position; skipping it avoids
      // reporting NO_POSITION (-1) to the listener.
      if (getAdapterPosition() != RecyclerView.NO_POSITION) {
        listener.onItemClicked(getAdapterPosition(), item);
      }
    }
  }

  class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final AccountListListener footerListener;
    private View footerView;

    FooterViewHolder(View itemView, AccountListListener listener) {
      super(itemView);
      this.footerListener = listener;
      this.footerView = itemView;
      // The footer text is replaced only when the host app's package name equals this one package.
      if ("com.yahoo.mobile.client.android.nativemail".equals(itemView.getContext().getPackageName())) {
        TextView footer = (TextView) footerView.findViewById(ViewIds.footerText);
        footer.setText(StringResourceIds.mailFooterText);
      }
    }

    void bindClickListener() {
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
      footerListener.onAddAccount();
      // Disables further taps until the footer is rebound. On rebind, setOnClickListener in
      // bindClickListener makes the view clickable again.
      footerView.setClickable(false);
    }
  }

  /**
   * Returns 0 for both a null list and an empty one.
   */
  public int getDataCount() {
    if (!app.util2.Utils.isEmptyList(items)) {
      return items.size();
    } else {
      return 0;
    }
  }

  /**
   * loadItems runs inside the constructor, so the listener may get onEmpty before construction
   * finishes and must already be usable.
   */
  AccountListAdapter(AccountListListener listener, AccountRepository model) {
    this.listener = listener;
    this.model = (AuthManager)model;
    loadItems();
  }

  /**
   * Position 1 maps to items[0]; calling this for the header (0) or the footer would fall outside
   * the list.
   */
  private Account2 getItem(int position) {
    // decrement by one item since one of the items is header
    return items.get(position - 1);
  }

  private void loadItems() {
    List<Account2> accountSessionList = model.getAllAccounts2();
    this.items = new ArrayList<>();
    if (app.util2.Utils.isEmptyList(accountSessionList)) {
      listener.onEmpty();
    } else {
      items.addAll(accountSessionList);
      // Sort items
      AccountUtils.sortAccounts(items);
    }
    // Runs in both branches, so a refresh that empties the list also clears the shown rows.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    // For example, 3 accounts give 5 rows: header, 3 accounts and footer.
    return getDataCount() + 2; // an extra item to account for header and footer
  }

  @Override
  public int getItemViewType(int position) {
    if (position == VIEW_TYPE_HEADER) {
      return VIEW_TYPE_HEADER;
    } else if (position == (items.size()+1)) { // header at 0th position will increment items by one
      return VIEW_TYPE_FOOTER;
    } else {
      return VIEW_TYPE_ITEM;
    }
  }

  public void refresh() {
    loadItems();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Header holders are skipped here because their content was set at creation.
    if (holder instanceof ItemViewHolder) {
      ((ItemViewHolder) holder).bind(getItem(position));
    } else if (holder instanceof FooterViewHolder) {
      ((FooterViewHolder) holder).bindClickListener();
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case VIEW_TYPE_HEADER:
        // Each layout is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        View header = LayoutInflater.from(parent.getContext()).inflate(LayoutAndViewIds.headerLayout, parent, false);
        return new HeaderViewHolder(header);
      case VIEW_TYPE_ITEM:
        View item = LayoutInflater.from(parent.getContext()).inflate(LayoutAndViewIds.itemLayout, parent, false);
        return new ItemViewHolder(item, listener);
      case VIEW_TYPE_FOOTER:
        View footer = LayoutInflater.from(parent.getContext()).inflate(LayoutAndViewIds.footerLayout, parent, false);
        return new FooterViewHolder(footer, listener);
    }
    // Only reached for a view type other than the three constants.
    throw new IllegalArgumentException("view type not defined");
  }
}
