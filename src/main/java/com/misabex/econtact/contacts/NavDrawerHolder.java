/*
 * Caches the child views of one navigation drawer row for a RecyclerView. The view type given at
 * construction decides which fields are looked up. Fields that belong to the other row type stay
 * null, and pageIndex is not set here.
 */
package com.misabex.econtact.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.misabex.econtact.R;

public class NavDrawerHolder extends RecyclerView.ViewHolder{

	TextView textView;
	ImageView pageIcon;
	View settingsIcon;
	View bgHolder;
	int pageIndex;

	public NavDrawerHolder(View itemView, int type) {
		super(itemView);

		// Type 0 is the login header row, others are page rows
		if (type == 0) {
			settingsIcon = itemView.findViewById(R.id.settingsIcon);
			textView = (TextView) itemView.findViewById(R.id.logintext);
		} else {
			pageIcon = (ImageView) itemView.findViewById(R.id.pageIcon);
			textView = (TextView) itemView.findViewById(R.id.pagename);
			bgHolder = itemView.findViewById(R.id.bgHolder);
		}
	}
}
