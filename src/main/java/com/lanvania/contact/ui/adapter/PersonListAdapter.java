/*
 * Shows contacts from maps holding a "name" and a "first" entry, grouped by initial letter. A row
 * shows a letter header only when its initial differs from the row above it. The constructor also
 * records, in alphaIndexer, the position where each letter's run starts. getAlpha turns a string
 * into an upper-case ASCII letter, or "#" for anything else.
 */
package com.lanvania.contact.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvania.contact.R;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class PersonListAdapter extends BaseAdapter {

	private HashMap<String, Integer> alphaIndexer;
	protected LayoutInflater mInflater;
	private List<HashMap<String, Object>> list;
	private Context context;

	public PersonListAdapter(Context context, List<HashMap<String, Object>> list) {
		super();
		this.alphaIndexer = new HashMap<String, Integer>();
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		// Records each run's start. For example, firsts "Anna", "amy", "Bob" give A to 0 and B to
		// 2. If a letter appears again after a different one, a later put overwrites it: A, B, A
		// gives A to 2.
		for (int i = 0; i < list.size(); i++) {
			String currentStr = getAlpha(String.valueOf(list.get(i).get("first")));
			String previousStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).get("first").toString()) : " ";

			if (!previousStr.equals(currentStr)) {
				String initial = getAlpha(list.get(i).get("first").toString());
				alphaIndexer.put(initial, i);

			}
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.contacts_pserson_item, null);

			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.alphaline = (TextView) convertView.findViewById(R.id.alpha_line);
			holder.personName = (TextView) convertView.findViewById(R.id.person_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Object> row = list.get(position);
		holder.personName.setText(row.get("name").toString());
		// Position 0 is compared with " ", which getAlpha never returns, so the first row always
		// shows a header.
		String currentStr = getAlpha(list.get(position).get("first").toString());
		String previousStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).get("first").toString()) : " ";
		// 首字母分组标签
		if (!previousStr.equals(currentStr)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alphaline.setVisibility(View.VISIBLE);
			holder.alpha.setText(currentStr);
		} else {
			holder.alpha.setVisibility(View.GONE);
			holder.alphaline.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {

		public ImageView personImg;

		public TextView personName;

		public TextView personNumber;

		public TextView alpha;

		public TextView alphaline;

	}

	/**
	 * Null or blank input gives "#". Otherwise the first non-space character is tested: "  zed"
	 * gives "Z", and a digit or a non-ASCII character gives "#".
	 */
	private String getAlpha(String str) {
		String alpha = "";
		if (str == null) {
			alpha = "#";
		} else if (str.trim().length() == 0) {
			alpha = "#";
		} else {
			char c = str.trim().substring(0, 1).charAt(0);

			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches()) {
				alpha = (c + "").toUpperCase();
			} else {
				alpha = "#";
			}
		}
		return alpha;
	}
}
