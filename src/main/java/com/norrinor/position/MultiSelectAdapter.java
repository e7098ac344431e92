/*
 * Binds each RouteLine to a row with three text views and a checkbox. Checkbox clicks are written
 * back into the RouteLine, so the selection lives in the list items and not in the row views.
 */
package com.norrinor.position;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

public class MultiSelectAdapter extends BaseAdapter {
	private List<RouteLine> lines;
	private LayoutInflater inflater;
	private int mresource;
	private Context mcontext;
	/**
	 * Holds four view IDs in a fixed order: name, begin date, stop date, checkbox. getView reads
	 * exactly indices 0 to 3.
	 */
	int mids[];
	public MultiSelectAdapter(Context context,
							  List<RouteLine> rlines, int resource, int[] ids) {
		this.mcontext = context;
		this.lines = rlines;
		this.mresource = resource;
		inflater = LayoutInflater.from(mcontext);
		this.mids = ids;
	}

	@Override
	public int getCount() {
		return lines.size();
	}

	@Override
	public Object getItem(int position) {
		return lines.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the item ID.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused. Every text field and the checkbox state are reset from the
		// current item below, so state left over from another row never shows.
		if (convertView == null) {
			convertView = inflater.inflate(this.mresource, parent, false);
		}
		TextView tv_name = (TextView) convertView.findViewById(mids[0]);
		TextView tv_begindate = (TextView) convertView.findViewById(mids[1]);
		TextView tv_stopdate = (TextView) convertView.findViewById(mids[2]);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(mids[3]);
		RouteLine line = lines.get(position);
		tv_name.setText(line.getName());
		tv_begindate.setText(line.getBegindate());
		tv_stopdate.setText(line.getStopdate());
		checkBox.setChecked(line.GetChecked());
		// A fresh listener is set on each bind and captures the current position, so a recycled
		// checkbox updates the right item.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lines.get(position).SetChecked(checkBox.isChecked());
			}
		});
		return convertView;
	}
}
