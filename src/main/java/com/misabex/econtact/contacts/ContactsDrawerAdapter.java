/*
 * Feeds a navigation drawer list whose first row is a header showing the login name and a settings
 * icon, followed by one row per page entity. Adapter positions are shifted by one against the page
 * list. The chosen page is drawn with its active icon and highlight color. Clicks go to an
 * optional ItemsActionListener: the settings icon calls onOptionDidClick, and a page row calls
 * onPageDidClick with its page index.
 */
package com.misabex.econtact.contacts;

import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misabex.econtact.R;
import com.misabex.econtact.model.NavDrawerEntity;

import java.util.List;

public class ContactsDrawerAdapter extends RecyclerView.Adapter<NavDrawerHolder> {

	private static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
	private static final int TYPE_ITEM = 1;    // IF the view under inflation and population is header or Item
	private Context mContext;
	private String loginame;
	private List<NavDrawerEntity> pagesList;
	/**
	 * An index into pagesList, not an adapter position, naming the highlighted page.
	 */
	private int chosenPage = 0;
	private ItemsActionListener mItemsActionListener;

	public ContactsDrawerAdapter(Context mContext, List<NavDrawerEntity> pagesList, int chosenPage, String loginame) {
		this.mContext = mContext;
		this.pagesList = pagesList;
		this.chosenPage = chosenPage;
		this.loginame = loginame;
	}

	@Override
	public NavDrawerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final NavDrawerHolder holder;
		if(viewType == TYPE_HEADER) {
			//Inflating header layout and setting view holder in case of header
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_navdrawer, parent, false);
			holder = new NavDrawerHolder(view, TYPE_HEADER);

			// With no listener set, clicks are ignored.
			holder.settingsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemsActionListener != null) {
						mItemsActionListener.onOptionDidClick();
					}
				}
			});
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_drawer_item, parent, false);
			holder = new NavDrawerHolder(view, TYPE_ITEM);
			// The index is read from the holder at click time, so it reports whichever page
			// onBindViewHolder last bound into this reused row.
			holder.bgHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemsActionListener != null) {
						mItemsActionListener.onPageDidClick(holder.pageIndex);
					}
				}
			});
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(NavDrawerHolder holder, int position) {
		if(isPositionHeader(position)) {
			holder.textView.setText(loginame);
		} else {
			// Adapter position minus one gives the page index. With three pages, position 2 shows
			// page 1, and that row is highlighted when chosenPage is 1.
			holder.textView.setText(pagesList.get(position - 1).pagename);
			if (chosenPage == (position - 1)) {
				holder.pageIcon.setImageDrawable(ContextCompat.getDrawable(mContext, pagesList.get(position - 1).activeIcon));
				holder.textView.setTextColor(ActivityCompat.getColor(mContext, R.color.login_choose_text));
			} else {
				holder.pageIcon.setImageDrawable(ContextCompat.getDrawable(mContext, pagesList.get(position - 1).pageIcon));
				holder.textView.setTextColor(ActivityCompat.getColor(mContext, R.color.white));
			}

			holder.pageIndex = (position - 1);
		}
	}

	@Override
	public int getItemCount() {
		// One extra row for the header, so three pages give four rows.
		return pagesList.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isPositionHeader(position))
			return TYPE_HEADER;

		return TYPE_ITEM;
	}

	/**
	 * Rebinds every row so the old highlight is cleared and the new one drawn; pos is a page
	 * index, not an adapter position.
	 */
	public void setPage(int pos){
		this.chosenPage = pos;
		notifyDataSetChanged();
	}

	public void setItemsActionListener(ItemsActionListener mItemsActionListener) {
		this.mItemsActionListener = mItemsActionListener;
	}

	private boolean isPositionHeader(int position) {
		return position == 0;
	}

	public interface ItemsActionListener {
		void onOptionDidClick();
		void onPageDidClick(int index);
	}
}
