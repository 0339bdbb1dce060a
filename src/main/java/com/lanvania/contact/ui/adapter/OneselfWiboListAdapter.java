/*
 * Fills rows of an XListView from Status entries: the text, the author, a converted creation time,
 * an optional thumbnail and an optional retweet block. Thumbnails are displayed through
 * MyContactsApp.mWeiboPBitmap. Tapping either thumbnail calls browseAvatarImg, which starts
 * ShowImgAct with an image name and an original-picture URL. The loadImage method and the scroll
 * listener drive a SyncImageLoader: it is locked while the list moves and limited to the visible
 * rows once the list is idle.
 */
package com.lanvania.contact.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.model.Status;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.utils.DateUtils;
import com.lanvania.contact.utils.DebugUtil;
import com.lanvania.contact.utils.SyncImageLoader;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;
import com.lanvania.contact.view.MyContactsApp;
import com.lanvania.contact.view.showImage.ShowImgAct;

import java.util.List;

public class OneselfWiboListAdapter extends BaseAdapter {
	/**
	 * An instance field rather than a local variable: it holds the holder of whichever row getView
	 * bound most recently, and thumbImgListener reads view ids from it.
	 */
	public ViewHolder holder = null;

	public XListView myListView;

	private ImageDownloader imageDownloader;

	protected LayoutInflater mInflater;

	private List<Status> list;

	private Context context;

	private SyncImageLoader syncImageLoader; // 异步动态加载图片缓存工具

	public OneselfWiboListAdapter(Context context, List<Status> list, XListView linkList) {
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		imageDownloader = ImageDownloader.getInstance(context);
		myListView = linkList;
		syncImageLoader = new SyncImageLoader();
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
		// A recycled row reuses its ViewHolder from the tag, which also updates the shared holder
		// field to that row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.oneself_weibo_list_item, null);
			holder.weiboTextTv = (TextView) convertView.findViewById(R.id.wbtext);
			holder.createdNameTv = (TextView) convertView.findViewById(R.id.wbuser);
			holder.createDateTv = (TextView) convertView.findViewById(R.id.wbtime);
			holder.ThumbImg = (ImageView) convertView.findViewById(R.id.wbpicture);
			holder.retweetedRel = (RelativeLayout) convertView.findViewById(R.id.wb_retweeted_status_rel);
			holder.retweetedThumbImg = (ImageView) convertView.findViewById(R.id.wb_list_item_retweeted_picture_img);
			holder.retweetedTextTv = (TextView) convertView.findViewById(R.id.wb_retweeted_text);
			holder.retweetedNameTv = (TextView) convertView.findViewById(R.id.wb_retweeted_user);
			holder.retweetedDateTv = (TextView) convertView.findViewById(R.id.wb_retweeted_time);
			holder.retweetedSourceTv = (TextView) convertView.findViewById(R.id.wb_retweeted_source);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Status status = list.get(position);

		holder.weiboTextTv.setText(status.getText());
		holder.createdNameTv.setText(status.getUser().getScreen_name());
		// The own post's time goes through converTime, while the retweet time below goes through
		// formatter. Both parse with the pattern "EEE MMM dd HH:mm:ss z yyyy".
		holder.createDateTv.setText(DateUtils.converTime(DateUtils.parseDate(status.getCreated_at(),
				"EEE MMM dd HH:mm:ss z yyyy")));
		// A missing or empty thumbnail URL hides the image, so a recycled row does not keep a
		// previous post's picture.
		if (status.getThumbnail_pic() != null && !"".equals(status.getThumbnail_pic())) {
			holder.ThumbImg.setVisibility(View.VISIBLE);
			MyContactsApp.mWeiboPBitmap.display(holder.ThumbImg, status.getThumbnail_pic());

		}else{
			holder.ThumbImg.setVisibility(View.GONE);
		}
		
		// Without a retweet the whole block is hidden. With one, a missing user gives an empty
		// name instead of "@", and a missing or empty time gives empty text.
		if (status.getRetweeted_status() != null) {
			holder.retweetedRel.setVisibility(View.VISIBLE);
			holder.retweetedTextTv.setText(status.getRetweeted_status().getText());
			if (status.getRetweeted_status().getUser() != null) {
				holder.retweetedNameTv.setText("@" + status.getRetweeted_status().getUser().getScreen_name());
			} else {
				holder.retweetedNameTv.setText("");
			}
			if (status.getRetweeted_status().getCreated_at() != null && !"".equals(status.getRetweeted_status().getCreated_at())) {
				holder.retweetedDateTv.setText(DateUtils.formatter(DateUtils.parseDate(
						status.getRetweeted_status().getCreated_at(), "EEE MMM dd HH:mm:ss z yyyy")));
			} else {
				holder.retweetedDateTv.setText("");
			}
			String thumbnailPic = status.getRetweeted_status().getThumbnail_pic();
			if (thumbnailPic != null && !"".equals(thumbnailPic)) {
				holder.retweetedThumbImg.setVisibility(View.VISIBLE);
				 MyContactsApp.mWeiboPBitmap.display(holder.retweetedThumbImg, thumbnailPic);
			} else{
				holder.retweetedThumbImg.setVisibility(View.GONE);
			}
		} else {
			holder.retweetedRel.setVisibility(View.GONE);
		}
		
		// A new listener is attached on each bind so that it carries this row's position, because
		// recycled views would otherwise keep an old position.
		holder.ThumbImg.setOnClickListener(new thumbImgListener(position));
		holder.retweetedThumbImg.setOnClickListener(new thumbImgListener(position));

		return convertView;
	}

	private static class ViewHolder {
		// 内容
		public TextView weiboTextTv;
		// 创建人
		public TextView createdNameTv;
		// 时间
		public TextView createDateTv;
		// 图片
		public ImageView ThumbImg;
		// 转发微博集合
		public RelativeLayout retweetedRel;
		// 转发微博内容
		public TextView retweetedTextTv;
		// 转发微博大图
		public ImageView retweetedThumbImg;
		// 转发微博创建者
		public TextView retweetedNameTv;
		// 转发微博创建时间
		public TextView retweetedDateTv;
		// 转发微博来源
		public TextView retweetedSourceTv;
	}
	
	/**
	 * The id comparisons work for any row: each row inflates the same layout, so the shared
	 * holder's view ids match those of the tapped row.
	 */
	class thumbImgListener implements View.OnClickListener {

		private int position;

		thumbImgListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			if (vid == holder.ThumbImg.getId()) {
				browseAvatarImg(position);
			} else if (vid == holder.retweetedThumbImg.getId()) {
				browseAvatarImg(position);
			}
		}
	}

	/**
	 * 查看大图
	 * @param position
	 */
	private void browseAvatarImg(int position) {
		// When a retweet exists, its id and original picture are used even if the tap was on the
		// post's own thumbnail.
		Status status = list.get(position);
		String imgName = null;
		String avatarImgUrl = null;
		if (status.getRetweeted_status() != null) { // 转发微博图片
			imgName = String.valueOf(status.getRetweeted_status().getId());
			avatarImgUrl = status.getRetweeted_status().getOriginal_pic();
		} else { // 原创微博图片
			imgName = String.valueOf(status.getId());
			avatarImgUrl = status.getOriginal_pic();
		}
		// String.valueOf never returns null, so in practice only a null original-picture URL stops
		// the activity from starting.
		if (imgName != null && avatarImgUrl != null) {
			Intent intent = new Intent();
			intent.setClass(context, ShowImgAct.class);
			intent.putExtra("imgName", imgName);
			intent.putExtra("avatarImgUrl", avatarImgUrl);
			context.startActivity(intent);
		}
	}

	/*************************** 异步加载图片代码 start *****************************/
	public void loadImage() {
		// Clamps end to the last data index. For example, with 5 items and getLastVisiblePosition
		// giving 6, end becomes 4.
		int start = myListView.getFirstVisiblePosition();
		int end = myListView.getLastVisiblePosition();
		if (end >= getCount()) {
			end = getCount() - 1;
		}
		syncImageLoader.setLoadLimit(start, end);
		syncImageLoader.unlock();
	}

	SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {

		@Override
		public void onImageLoad(Integer t, Drawable drawable, ImageView img) {
			img.setImageDrawable(drawable);
		}

		@Override
		public void onError(Integer t) {
		}
	};

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Touch scrolling and flinging lock the loader. The idle state resets the limit to the
			// visible rows and unlocks it.
			switch (scrollState) {
			// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

				DebugUtil.debug("SCROLL_STATE_IDLE");
				loadImage();
				break;
			// 手指没抬起
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				syncImageLoader.lock();
				break;
			// 继续滚动
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				DebugUtil.debug("SCROLL_STATE_FLING");
				syncImageLoader.lock();
				break;

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	};

/*************************** 异步加载图片代码 end *****************************/
}
