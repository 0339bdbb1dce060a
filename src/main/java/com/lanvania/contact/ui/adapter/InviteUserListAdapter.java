/*
 * Backs the list of Weibo friends to invite, one row per User with avatar and screen name. It
 * reads the caller's list directly, so count and rows follow whatever the list holds when the list
 * view asks, and recycled rows keep their looked-up views in a ViewHolder stored as the view tag.
 * Avatar URLs are handed to the ImageDownloader from getInstance.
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
import com.lanvania.contact.model.User;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;

import java.util.List;

/**
 * 邀请微博好友列表：头像和昵称。直接读传入的 list，页面重新填充它后调用 notifyDataSetChanged。
 */
public class InviteUserListAdapter extends BaseAdapter {

	private Context context;
	protected LayoutInflater mInflater;
	private List<User> list;
	private ImageDownloader imageDownloader;

	public InviteUserListAdapter(Context context, List<User> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		imageDownloader = ImageDownloader.getInstance(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id points to a different user once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflate and look up the two views only for a new row; a recycled row brings its holder
		// in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.invite_weibo_friends_item, null);
			holder.inviteThumbImg = (ImageView) convertView.findViewById(R.id.invite_thumb_img);
			holder.inviteNameTv = (TextView) convertView.findViewById(R.id.invite_name_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = list.get(position);
		holder.inviteNameTv.setText(user.getScreen_name());
		// 先放默认头像，复用的行不会显示上一个人的头像
		holder.inviteThumbImg.setImageResource(R.drawable.user_photo);
		// Prefers the large avatar and falls back to the profile image URL; with neither, the
		// default image stays.
		String url = user.getAvatar_large();
		if (url == null || "".equals(url)) {
			url = user.getProfile_image_url();
		}
		if (url != null && !"".equals(url)) {
			imageDownloader.download(url, holder.inviteThumbImg);
		}
		return convertView;
	}

	private static class ViewHolder {
		public ImageView inviteThumbImg;
		public TextView inviteNameTv;
	}
}
