/*
 * Fills rows of a ListView from LinkMan entries, showing the contact name, the user's location,
 * description, gender icon and avatar. Avatars come through a SyncImageLoader. The scroll listener
 * locks the loader while the list is touched or flung. When scrolling stops, it sets the loader's
 * limit to the visible rows and unlocks it. The constructor wires that listener to the given
 * ListView, so the view must not be null.
 */
package com.lanvania.contact.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvania.contact.R;
import com.lanvania.contact.domain.Setting;
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.utils.DebugUtil;
import com.lanvania.contact.utils.SyncImageLoader;

import java.util.List;

public class AllLinkManListAdapter extends BaseAdapter {

	private static final String TAG = "AllLinkManListAdapter";

	public ListView myListView;
	protected LayoutInflater mInflater;
	private List<LinkMan> list;
	private Context context;

	private SyncImageLoader syncImageLoader; // 异步动态加载图片缓存工具

	/**
	 * Setting the scroll listener here replaces any scroll listener already on linkList.
	 */
	public AllLinkManListAdapter(Context context, List<LinkMan> list, ListView linkList) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		
		// 加载工具包
		this.syncImageLoader = new SyncImageLoader();
		
		this.myListView = linkList;
		
		// 设置滚动监听
		myListView.setOnScrollListener(onScrollListener);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the position itself rather than the LinkMan, so callers must index the list
	 * themselves.
	 */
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
		// A recycled row reuses its ViewHolder from the tag, which avoids repeated findViewById
		// calls.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.all_linkman_item, null);
			holder.allThumbImg = (ImageView) convertView.findViewById(R.id.all_thumb_img);
			holder.allNameTv = (TextView) convertView.findViewById(R.id.all_name_tv);
			holder.allWeiboImg = (ImageView) convertView.findViewById(R.id.item_weibo_icon_img);
			holder.allSexImg = (ImageView) convertView.findViewById(R.id.item_sex_img);
			holder.allLocationTv = (TextView) convertView.findViewById(R.id.item_location_tex);
			holder.alldescribeTv = (TextView) convertView.findViewById(R.id.item_describe_tex);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LinkMan linkMan = list.get(position);

		holder.allNameTv.setText(linkMan.getRelation().getContact_name());

		holder.allLocationTv.setText(linkMan.getUser().getLocation());

		holder.alldescribeTv.setText(linkMan.getUser().getDescription());

		// Any gender value other than "m", including null, gets the w icon.
		if ("m".equals(linkMan.getUser().getGender())) {
			holder.allSexImg.setImageResource(R.drawable.list_item_m);
		} else {
			holder.allSexImg.setImageResource(R.drawable.list_item_w);
		}

		if (linkMan.getUser() != null) {
			holder.allWeiboImg.setImageResource(R.drawable.linkman_list_tiem_weibo);
		}

		// Resets to the placeholder first, so a recycled row does not keep showing the avatar of
		// the row it last held.
		holder.allThumbImg.setImageResource(R.drawable.user_photo);
		// Loading starts only for a non-empty avatar URL. The position passed here is in the same
		// index space that loadImage passes to setLoadLimit.
		if (!"".equals(linkMan.getUser().getAvatar_large()) && linkMan.getUser().getAvatar_large() != null) {
			syncImageLoader.loadImage( Setting.WEIBO_IMAGE_DIR_PATH,
					linkMan.getUser().getScreen_name(), position, linkMan.getUser().getAvatar_large(),
					imageLoadListener, holder.allThumbImg);
		}

		return convertView;
	}

	private static class ViewHolder {

		public ImageView allThumbImg;

		public TextView allNameTv;

		public ImageView allWeiboImg;

		public ImageView allSexImg;

		public TextView allLocationTv;

		public TextView alldescribeTv;

	}

	
	/*************************** 异步加载图片代码 start *****************************/
	public void loadImage() {
		// Clamps the last visible index to the last data index. For example, with 10 items and
		// getLastVisiblePosition giving 12, end becomes 9. With 0 items, end becomes -1.
		int start = myListView.getFirstVisiblePosition();
		int end = myListView.getLastVisiblePosition();
		if (end >= getCount()) {
			end = getCount() - 1;
		}
		syncImageLoader.setLoadLimit(start, end);
		syncImageLoader.unlock();
	}

	/**
	 * Errors are ignored, so the row keeps the user_photo placeholder set in getView.
	 */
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
			// Touch scrolling and flinging both lock the loader. Only the idle state recomputes
			// the visible range and unlocks it.
			switch (scrollState) {
			// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

				DebugUtil.debug("SCROLL_STATE_IDLE");
				loadImage();
				break;
			// 继续滚动
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				DebugUtil.debug("SCROLL_STATE_FLING");
				syncImageLoader.lock();
				break;
			// 手指没抬起
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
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
