/*
 * Backs an indexable list of contact names, one row per string, with a select mode that shows a
 * checkbox on each row. Checked rows are kept by position in checkedSet. Taps on a row go through
 * pickItemAt, and taps on a checkbox go through the listener that getView attaches, so both paths
 * update the same set. selectAll copies a set of every position that the constructor builds once,
 * so it matches the list size at construction time. Section lookup maps each character of
 * mSections to the first name that starts with it.
 */
package com.misabex.econtact.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.misabex.econtact.R;
import com.misabex.econtact.util.StringMatcher;
import com.misabex.econtact.util.Sys;

import java.util.HashSet;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private boolean selectMode;
	/**
	 * Section 0 ("#") stands for names that start with a digit, and sections 1 to 26 stand for the
	 * letters A to Z.
	 */
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private List<String> namesList;

	/**
	 * selectAll replaces this object rather than changing it, so a set taken from getCheckedSet
	 * before that call stops tracking later picks.
	 */
	private HashSet<Integer> checkedSet = new HashSet<>();
	/**
	 * Holds every position from 0 to count-1, filled once by initCache.
	 */
	private HashSet<Integer> checkedAllcache = new HashSet<>();
	private final Object lock = new Object();

	public ContactsListAdapter(Context context, List<String> namesList) {
		mContext = context;
		this.namesList = namesList;
		initCache();
	}

	/**
	 * For each section from the requested one down to 0, scans all names and returns the index of
	 * the first match. For example, with no "C" names and a "B" name at index 4, section 3 returns
	 * 4. With no match at all it returns 0. Every name must be non-empty, because charAt(0) is
	 * read.
	 */
	@Override
	public int getPositionForSection(int section) {
		// Iterate over the sections in reverse order to find the closest
		// matching section.
		for (int i = section; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				if (i == 0) {
					for (int k = 0; k <= 9; k++) {
						if (StringMatcher.match(String.valueOf(Character.toLowerCase(getItem(j).charAt(0))), String.valueOf(k)))
							return j;
					}
				} else {
					if (String.valueOf(getItem(j).charAt(0)).equalsIgnoreCase(
							String.valueOf(mSections.charAt(i))))
						return j;
				}
			}
		}
		return 0;
	}

	/**
	 * Every position reports section 0.
	 */
	@Override
	public int getSectionForPosition(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.contacts_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView)v.findViewById(R.id.contactName);
			holder.checkBox = (CheckBox) v.findViewById(R.id.rBContact);
			v.setTag(holder);
		}else{
			holder = (ViewHolder)v.getTag();
		}
		// The old listener is cleared before setChecked. Otherwise, restoring the state of a
		// recycled row would fire the listener of the row it last showed and change that other
		// position in checkedSet.
		holder.checkBox.setOnCheckedChangeListener(null);
		// The row is reset to hidden and unchecked, so a recycled row does not keep a checkbox
		// from select mode once the mode is off.
		holder.checkBox.setVisibility(View.GONE);
		holder.nameView.setText(getItem(position));
		holder.checkBox.setChecked(false);
		if (selectMode) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(checkedSet.contains(position));

			final ViewHolder holderRef = holder;
			// The listener captures this row's position, so toggling the box adds or removes
			// exactly that index.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					if (checked) {
						checkedSet.add(position);
					} else {
						checkedSet.remove(position);
					}
					holderRef.checkBox.setChecked(checked);
				}
			});
		}

		return(v);
	}

	/**
	 * Adds indices from both ends toward the middle. With a count of 5 it adds 0, 4, 1, 3, 2, 2,
	 * and the set holds the duplicate 2 only once. With a count of 0 the loop never runs.
	 */
	private void initCache() {
		int start = 0;
		int end = getCount() - 1;

		while( start <= end ) {
			checkedAllcache.add(start++);
			checkedAllcache.add(end--);
		}
	}

	private static class ViewHolder {
		TextView nameView;
		CheckBox checkBox;
	}

	@Override
	public final int getCount() {
		return namesList.size();
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public String getItem(int position) {
		return namesList.get(position);
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++)
			sections[i] = String.valueOf(mSections.charAt(i));
		return sections;
	}

	/**
	 * v must carry the ViewHolder tag set in getView. The new state comes from the checkbox as
	 * shown. setChecked then fires the getView listener, which applies the same add or remove
	 * again; this leaves the set unchanged.
	 */
	public void pickItemAt(int pos, View v) {
		if (!selectMode) {
			return;
		}

		ViewHolder holder = (ViewHolder) v.getTag();
		boolean checked = holder.checkBox.isChecked();
		if (checked) {
			checkedSet.remove(pos);
		} else {
			checkedSet.add(pos);
		}
		holder.checkBox.setChecked(!checked);
	}

	public void selectAll() {
		// clone returns Object, so the cast is needed. The copy is a separate set, so later picks
		// do not alter checkedAllcache.
		checkedSet = (HashSet<Integer>) checkedAllcache.clone();
		Sys.MyLog("CheckedSet: " + checkedSet.size());
		notifyDataSetChanged();
	}

	public void deselectAll() {
		checkedSet.clear();
		notifyDataSetChanged();
	}

	public void setSelectMode(boolean mode) {
		selectMode = mode;

		// Leaving select mode clears all picks, and deselectAll also redraws. Entering select mode
		// only redraws so that the checkboxes appear.
		if (mode == false) {
			deselectAll();
		} else {
			notifyDataSetChanged();
		}
	}

	public int getPickedNum() {
		return checkedSet.size();
	}

	public HashSet<Integer> getCheckedSet() {
		return checkedSet;
	}

	public boolean isSelectMode() {
		return selectMode;
	}
}
