/*
 * Lists searched LinkMan entries in the same row layout used for recommendations, with add always
 * offered. getView binds each row and attaches an lvButtonListener carrying its position. A tap
 * reaches addRemoveItem, which loads the stored relation by contact id through DataHelper, marks
 * it added with status 1 and a new update time, and writes it back. On success it shows a message
 * and drops the row. The list is held by reference and changed in place.
 */
package com.lanvania.contact.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.model.Relation;
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.MessageUtils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;

import java.util.Date;
import java.util.List;

public class SearchFriendsListAdapter extends BaseAdapter {
	private Context context;
	protected LayoutInflater mInflater;
	public ViewHolder holder = null;
	private List<LinkMan> list;
	private DataHelper dbHelper;
	private ImageDownloader imageDownloader;

	public SearchFriendsListAdapter(Context context, List<LinkMan> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		imageDownloader = ImageDownloader.getInstance(context);
		dbHelper = new DataHelper(context);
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

	/**
	 * Works from the stored relation found by contact id rather than the in-memory one, so only
	 * that stored record gets status 1 and the new time.
	 */
	public void addRemoveItem(int position) {
		LinkMan linkMan = list.get(position);
		Relation rel = dbHelper.getRelByContactId(linkMan.getRelation()
				.getContact_id());
		// When no stored relation is found, there is no write and no message, and the row stays.
		if (rel != null) {
			rel.setStatus(1);
			rel.setUpdate_time(new Date());
			long result = dbHelper.updateRelation(rel);
			// -1 from updateRelation signals failure and any other value is success, e.g. adding
			// row 2 of 5 leaves 4 rows and old row 3 becomes row 2.
			if (result != -1) {
				MessageUtils.showCustomMsg(context, "添加成功!");
				removeItem(position);
			} else {
				MessageUtils.showCustomMsg(context, "添加失败！");
			}
		}
	}

	public void removeItem(int position) {
		// Shifts later entries down; notifyDataSetChanged rebinds rows so their listeners take the
		// new positions.
		list.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();

			// Same layout as the recommend adapter, so the same child ids apply.
			convertView = mInflater.inflate(R.layout.recommend_list_item, null);

			holder.userFriendImg = (ImageView) convertView
					.findViewById(R.id.rli_thumb_img);
			holder.personNameTv = (TextView) convertView
					.findViewById(R.id.rli_person_name_tv);
			holder.userNameTv = (TextView) convertView
					.findViewById(R.id.rli_weibo_name_Tex);
			holder.matchConditionTv = (TextView) convertView
					.findViewById(R.id.rli_match_condition_Tex);

			holder.addBtn = (Button) convertView.findViewById(R.id.rli_add_btn);
			holder.addYetBtn = (Button) convertView
					.findViewById(R.id.rli_add_yet_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LinkMan linkMan = list.get(position);

		holder.personNameTv.setText(linkMan.getRelation().getContact_name());
		holder.userNameTv.setText(linkMan.getUser().getScreen_name());

		// 设置匹配条件
		switch (linkMan.getRelation().getMarch_condition()) {
		// Codes 1 to 6 each set a fixed label; other codes leave the previous text of a recycled
		// row.
		case 1:
			holder.matchConditionTv.setText("(服务器纪录已关联)");
			break;
		case 2:
			holder.matchConditionTv.setText("(邮箱完全相同)");
			break;
		case 3:
			holder.matchConditionTv.setText("(备注名完全相同)");
			break;
		case 4:
			holder.matchConditionTv.setText("(姓名完全相同)");
			break;
		case 5:
			holder.matchConditionTv.setText("(备注名部份相同)");
			break;
		case 6:
			holder.matchConditionTv.setText("(姓名部份相同)");
			break;
		}

		// thumbnail
		final String thumbnail = linkMan.getUser().getAvatar_large();
		// Cleared first, so a recycled row does not keep the previous contact's avatar.
		holder.userFriendImg.setImageDrawable(null);
		if (thumbnail != null && !"".equals(thumbnail)) {
			imageDownloader.download(thumbnail, holder.userFriendImg);
		}

		// Status is not checked here: every row shows add, resetting whatever a recycled row
		// showed.
		holder.addBtn.setVisibility(View.VISIBLE);
		holder.addYetBtn.setVisibility(View.GONE);
		// Each bind attaches a fresh listener holding this position, so after a removal the
		// rebinding gives rows their current positions.
		holder.addBtn.setOnClickListener(new lvButtonListener(position));

		return convertView;
	}

	class lvButtonListener implements View.OnClickListener {
		private int position;

		lvButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			// Ids match for any row's add button, since every row comes from the same layout; the
			// shared holder only supplies the id.
			if (vid == holder.addBtn.getId()) {
				addRemoveItem(position);
			}
		}
	}

	private static class ViewHolder {
		public Button addBtn;
		public Button addYetBtn;
		public ImageView userFriendImg;
		public TextView personNameTv;
		public TextView userNameTv;
		public TextView matchConditionTv;
	}
}
