/*
 * Binds a list of recommended LinkMan entries to rows. Each row shows the contact name, the linked
 * user's screen name, a label for the match code, an avatar fetched through ImageDownloader, and
 * an add / already-added button pair chosen by the relation's status. getView inflates a row only
 * when no recycled view is given and caches its child views in a ViewHolder set as the row's tag.
 * The holder of the row bound last is also kept in the shared holder field. Tapping add only swaps
 * the two buttons in that row and writes nothing back.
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
import com.lanvania.contact.sqlite.DataHelper;
import com.lanvania.contact.utils.asyncimg.ImageDownloader;

import java.util.List;

public class RecommendFriendsListAdapter extends BaseAdapter{
	
	private Context context;
	protected LayoutInflater mInflater;
	/**
	 * Overwritten on every getView call, so it names the row bound most recently, not any
	 * particular row.
	 */
	public ViewHolder holder = null;
	private List<LinkMan> list;
	private DataHelper dbHelper;
	private ImageDownloader imageDownloader;
	
	public RecommendFriendsListAdapter(Context context, List<LinkMan> list){
		this.context = context;
		// Kept by reference, so removeItem changes the caller's list as well.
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
		// Returns the position itself rather than the LinkMan; entries are read from list
		// directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void addRemoveItem(int position) {
		LinkMan linkMan = list.get(position);
	}

	public void removeItem(int position) {
		// List.remove shifts later entries down, e.g. removing 1 from 4 rows makes old row 2 the
		// new row 1; notifyDataSetChanged makes the list view rebind.
		list.remove(position);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Null only when the list view has no recycled row; the six child views are then looked up
		// once and cached in the tag for later reuse.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.recommend_list_item, null);
			
			holder.userFriendImg = (ImageView)convertView.findViewById(R.id.rli_thumb_img);
	        holder.personNameTv = (TextView)convertView.findViewById(R.id.rli_person_name_tv);
	        holder.userNameTv = (TextView)convertView.findViewById(R.id.rli_weibo_name_Tex);
	        holder.matchConditionTv = (TextView)convertView.findViewById(R.id.rli_match_condition_Tex);
	        
	        holder.addBtn = (Button)convertView.findViewById(R.id.rli_add_btn);
	        holder.addYetBtn = (Button)convertView.findViewById(R.id.rli_add_yet_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		LinkMan linkMan = list.get(position);
		
		// Every entry needs non-null getRelation() and getUser(), or binding throws
		// NullPointerException.
		holder.personNameTv.setText(linkMan.getRelation().getContact_name());
		holder.userNameTv.setText(linkMan.getUser().getScreen_name());
		
		// 设置匹配条件
		switch(linkMan.getRelation().getMarch_condition()){
			// Codes 1 to 6 each set a fixed label; any other code sets nothing, so a recycled row
			// keeps the label it showed before.
			case 1: 	holder.matchConditionTv.setText("(服务器纪录已关联)"); break;
			case 2: 		holder.matchConditionTv.setText("(邮箱完全相同)"); break;
			case 3: 		holder.matchConditionTv.setText("(备注名完全相同)"); break;
			case 4: 		holder.matchConditionTv.setText("(姓名完全相同)"); break;
			case 5: 	holder.matchConditionTv.setText("(备注名部份相同)"); break;
			case 6: 	holder.matchConditionTv.setText("(姓名部份相同)"); break;
		}
		
		// thumbnail  
        final String thumbnail = linkMan.getUser().getAvatar_large();
        // Cleared first; a null or empty URL then skips the download and leaves the row empty.
        holder.userFriendImg.setImageDrawable(null);
        if(thumbnail != null && !"".equals(thumbnail)){
        	imageDownloader.download(thumbnail, holder.userFriendImg);
        }
		
        // status 1: already added
        if(linkMan.getRelation().getStatus() != 1){	
        	// Any status other than 1, such as 0, shows add and hides the already-added button.
        	holder.addBtn.setVisibility(View.VISIBLE);
        	holder.addYetBtn.setVisibility(View.GONE);
        	// the shared holder field may point at another row when the click arrives
        	final ViewHolder rowHolder = holder;
        	// A new listener replaces the old one on each bind, so a recycled button never acts
        	// for the row it held before.
        	holder.addBtn.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				// Only visibility changes; the relation's status stays as it was, so rebinding
    				// this row later shows add again while status is not 1.
    				rowHolder.addBtn.setVisibility(View.GONE);
    				rowHolder.addYetBtn.setVisibility(View.VISIBLE);
    			}
    		});
    	} 
        else {
        	// Status 1 hides add; a listener from an earlier bind stays on it but cannot be tapped
        	// while the button is gone.
        	holder.addBtn.setVisibility(View.GONE);
        	holder.addYetBtn.setVisibility(View.VISIBLE);
        }
		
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
            // Layout ids are the same in every inflated row, so this matches any row's add button,
            // not only the holder's row.
            if (vid == holder.addBtn.getId()) {
                addRemoveItem(position);
            }
        }
    }
	
	/**
	 * Static, so it keeps no reference to the adapter; there is one instance per inflated row.
	 */
	private static class ViewHolder {
        public Button addBtn;
        public Button addYetBtn;
        public ImageView userFriendImg;
        public TextView personNameTv;
        public TextView userNameTv;
        public TextView matchConditionTv;
    }

}
