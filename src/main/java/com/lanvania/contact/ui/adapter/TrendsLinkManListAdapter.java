/*
 * Binds LinkMan entries to rows showing a photo, the contact name, and the time and text of the
 * entry's status. getView inflates a row only when no recycled view is given and keeps its four
 * child views in a ViewHolder tag. The holder is a local of each call, so no row state lives in
 * the adapter. Avatars fall back to a bundled default photo and otherwise go through the shared
 * ImageDownloader.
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
import com.lanvania.contact.model.LinkMan;
import com.lanvania.contact.ui.XListView;
import com.lanvania.contact.utils.DateUtils;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;

import java.util.List;

public class TrendsLinkManListAdapter extends BaseAdapter{
	
	private Context context;
	protected LayoutInflater mInflater;
	private List<LinkMan> list;
	private ImageDownloader imageDownloader;
	
	public TrendsLinkManListAdapter(Context context, List<LinkMan> list, XListView linkList){
		this.context = context;
		// Kept by reference; the caller's changes show after notifyDataSetChanged.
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
		// Returns the position itself, not the LinkMan.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.trends_linkman_item, null);
			
			holder.trendsThumbImg = (ImageView)convertView.findViewById(R.id.trends_thumb_img);
			holder.trendsNameTv = (TextView)convertView.findViewById(R.id.trends_name_tv);
			holder.trendsDateTv = (TextView)convertView.findViewById(R.id.trends_date_tv);
			holder.trendsInfoTv = (TextView)convertView.findViewById(R.id.trends_info_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Each entry needs non-null getUser(), getRelation() and getStatus(), which binding reads
		// without checks.
		LinkMan linkMan = list.get(position);
		
		// Set before the URL check, so a null or empty avatar shows the default photo and a
		// recycled row drops the previous avatar; a non-empty URL goes to the downloader.
		holder.trendsThumbImg.setImageResource(R.drawable.user_photo);
		if(linkMan.getUser().getAvatar_large() == null || "".equals(linkMan.getUser().getAvatar_large())){
		}else{
			imageDownloader.download(linkMan.getUser().getAvatar_large(),holder.trendsThumbImg);
		}
		holder.trendsNameTv.setText(linkMan.getRelation().getContact_name());
		
		// Time and text are set only when created_at is non-empty, else emptied; the string goes
		// through DateUtils.toDate, then converTime for display.
		if(linkMan.getStatus().getCreated_at() == null || "".equals(linkMan.getStatus().getCreated_at())){
			// Both are cleared together so a recycled row shows neither the old time nor the old
			// text.
			holder.trendsDateTv.setText("");
			holder.trendsInfoTv.setText("");
		}else{
			holder.trendsDateTv.setText(DateUtils.converTime(DateUtils.toDate(linkMan.getStatus().getCreated_at())));
			holder.trendsInfoTv.setText(linkMan.getStatus().getText());
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		public ImageView trendsThumbImg;
        public TextView trendsNameTv;
        public TextView trendsDateTv;
        public TextView trendsInfoTv;
    }
	
}
