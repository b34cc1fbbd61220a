/*
 * Binds post Feeds into asset_list_snippet rows for three possible hosts:
 * PersonalPageListActivity, FeaturedListActivity or ShareActivity. Each host supplies images
 * through its own getThumbnail. A row shows the author and time, then an optional title and body
 * with emotion symbols and a divider only when both appear. It also shows either a post picture or
 * a ware card, the comment and transfer counters, and a source label. Avatar taps pass the row
 * position, held in the tag, to onClick, which opens PersonInfoActivity. Picture and ware-image
 * taps carry an image string in the tag to imageClickListener, which opens ViewImageActivity with
 * the large-image URL.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.utils.CombinedMessage;
import com.lanbelia.taojianghu.utils.EmotionUtils;
import com.lanbelia.taojianghu.utils.MyUtils;

import java.util.ArrayList;

public class NewEventListAdapter extends ArrayAdapter<Feed> implements View.OnClickListener {

	private LayoutInflater mLayoutInflater;
	private Context mContext;	
	
	/**
	 * Images load only when the context is one of the three host activities checked in getView.
	 */
	public NewEventListAdapter(Context context, ArrayList<Feed> feeds) {
		super(context, 0, feeds);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position)._id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.asset_list_snippet, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.comment_title = (TextView) convertView.findViewById(R.id.comment_title);
			holder.comment_content = (TextView) convertView.findViewById(R.id.comment_content);
			holder.transfer = (TextView) convertView.findViewById(R.id.transfer);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			holder.from = (TextView) convertView.findViewById(R.id.from);
			holder.pic = (ImageView) convertView.findViewById(R.id.picture);
			holder.divider = (ImageView) convertView.findViewById(R.id.divider);
			holder.wareItem = convertView.findViewById(R.id.ware_item);
			holder.starIndicator = (ImageView) convertView.findViewById(R.id.star_indicator);
			
			// Only the avatar is wired here. Picture and ware-image listeners are set during
			// binding, because their tags hold strings.
			holder.thumbnail.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The position is refreshed on each bind because recycled rows move between positions.
		holder.thumbnail.setTag(position);
		
		Feed item = getItem(position);

		// Avatars request their thumbnail with true keyed by person id, while post and ware images
		// pass false.
		if( mContext instanceof PersonalPageListActivity ){
			holder.thumbnail.setImageDrawable(((PersonalPageListActivity)mContext).getThumbnail(item.person._id, item.person.pic, true));
		} else if( mContext instanceof FeaturedListActivity ){
			holder.thumbnail.setImageDrawable(((FeaturedListActivity)mContext).getThumbnail(item.person._id, item.person.pic, true));
		} else if( mContext instanceof ShareActivity ){
			holder.thumbnail.setImageDrawable(((ShareActivity)mContext).getThumbnail(item.person._id, item.person.pic, true));
		}
		holder.thumbnail.invalidate();
		holder.name.setText(item.person.name);
		holder.time.setText(item.time);
		
		// A picture is shown only outside ShareActivity, when item.pic is longer than 4 characters
		// and no ware is attached. For example, "a.jpg" (5 characters) qualifies, but null or ""
		// does not.
		if( !(mContext instanceof ShareActivity) && item.pic != null && item.pic.length() > 4 && item.ware == null ){
			holder.pic.setVisibility(View.VISIBLE);
			
			if( mContext instanceof PersonalPageListActivity ){
				holder.pic.setImageDrawable(((PersonalPageListActivity)mContext).getThumbnail(item._id, item.content.media, false));
			} else if( mContext instanceof FeaturedListActivity ){
				holder.pic.setImageDrawable(((FeaturedListActivity)mContext).getThumbnail(item._id, item.content.media, false));
			} else if( mContext instanceof ShareActivity ){
				holder.pic.setImageDrawable(((ShareActivity)mContext).getThumbnail(item._id, item.content.media, false));
			}

			// The click tag is item.pic, while the displayed image is loaded from content.media
			// keyed by the feed _id.
			holder.pic.setTag(item.pic);
			holder.pic.setOnClickListener(imageClickListener);
		} else {
			holder.pic.setVisibility(View.GONE);
		}
		
		// Both flags are tracked so the divider appears only when title and body are both shown.
		boolean titleVisible = false;
		boolean bodyVisible = false;
		if( item.content.title != null && CombinedMessage.getContent(holder.comment_title, item.content.title, false) ){
			holder.comment_title.setVisibility(View.VISIBLE);
			EmotionUtils.handleSymbols(mContext, holder.comment_title);
			titleVisible = true;
		} else {
			holder.comment_title.setVisibility(View.GONE);
		}
		
		if( item.content.body != null && CombinedMessage.getContent(holder.comment_content, item.content.body, false) ){
			holder.comment_content.setVisibility(View.VISIBLE);
			EmotionUtils.handleSymbols(mContext, holder.comment_content);
			bodyVisible = true;
		} else {
			holder.comment_content.setVisibility(View.GONE);
		}
		
		if( titleVisible && bodyVisible ){
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}
		
		// The counters are hidden only when both are zero. If either is non-zero, both are shown;
		// for example, comment 3 and transfer 0 show the comment label with 3 and the transfer
		// label with 0.
		if ((item.comment == 0) && (item.transfer == 0)){
			holder.comment.setVisibility(View.GONE);
			holder.transfer.setVisibility(View.GONE);
		} else{
			holder.comment.setText(getCommentString(item.comment));
			holder.transfer.setText(getTransferString(item.transfer));
			holder.comment.setVisibility(View.VISIBLE);
			holder.transfer.setVisibility(View.VISIBLE);
		}
		// The source label is always set, and a null from is appended as the text "null" by string
		// concatenation.
		holder.from.setText(getFromString(item.from));
		
		if( item.ware != null ){
			View v = holder.wareItem;
			
			// findViewById on wareItem searches only the ware card's subtree, so this finds the
			// ware image rather than the row's avatar, which shares the id.
			ImageView wareImage = (ImageView)v.findViewById(R.id.thumbnail);
			if( mContext instanceof PersonalPageListActivity ){
				// The ware's pic string serves as both the cache key and the image source.
				wareImage.setImageDrawable(((PersonalPageListActivity)mContext).getThumbnail(item.ware.pic, item.ware.pic, false));
			} else if( mContext instanceof FeaturedListActivity ){
				wareImage.setImageDrawable(((FeaturedListActivity)mContext).getThumbnail(item.ware.pic, item.ware.pic, false));
			} else if( mContext instanceof ShareActivity ){
				wareImage.setImageDrawable(((ShareActivity)mContext).getThumbnail(item.ware.pic, item.ware.pic, false));
			}
			wareImage.setTag(item.ware.pic);
			wareImage.setOnClickListener(imageClickListener);
			
			TextView wareTitle = (TextView)v.findViewById(R.id.ware_price);
			wareTitle.setText(item.ware.priceString);
			
			wareTitle = (TextView)v.findViewById(R.id.ware_title);
			wareTitle.setText(item.ware.title);
			
			// The ware description fills the title slot only when no post title was shown. The
			// literal "null", empty text and null are skipped, and this text gets no emotion
			// handling.
			if( !titleVisible ){
				if( item.ware.desc != null && !item.ware.desc.equals("null") && item.ware.desc.length() > 0 ){
					holder.comment_title.setText(item.ware.desc);
					holder.comment_title.setVisibility(View.VISIBLE);
				}
			}
			
			holder.wareItem.setVisibility(View.VISIBLE);
		} else {
			holder.wareItem.setVisibility(View.GONE);
		}

		if( item.person.isStar == 1 ){
			holder.starIndicator.setVisibility(View.VISIBLE);
		}else{
			holder.starIndicator.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private String getCommentString(int comment){
		return "评论" + comment;
	}
	
	private String getTransferString(int transfer){
		return "转载" + transfer;
	}
	
	private String getFromString(String from){
		return "来自" + from;
	}
	
	@Override
	public void onClick(View v) {
		
		// Only avatars use this listener, so the tag here is always the Integer position.
		int position = (Integer)v.getTag();
		
		switch (v.getId()) {

		case R.id.thumbnail:
			Feed item = getItem(position);
			Intent intent = new Intent();
			intent.putExtra("feed", item);
			intent.setClass(mContext, PersonInfoActivity.class);
			mContext.startActivity(intent);
			break;		
		}
	}
	
	/**
	 * Kept separate from onClick because these tags are image strings rather than positions.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String strUrl = (String)v.getTag();
			// A view with no string tag is ignored.
			if( strUrl != null ){
				Intent intent = new Intent();
				intent.putExtra("url", MyUtils.getLargeImageUrl(strUrl));
				intent.setClass(mContext, ViewImageActivity.class);
                mContext.startActivity(intent);
			}
		}
	};
	
	static class ViewHolder {
		ImageView thumbnail;
		TextView name;
		TextView time;
		TextView comment_title;
		TextView comment_content;
		TextView transfer;
		TextView comment;
		TextView from;
		ImageView pic;
		ImageView divider;
		View wareItem;
		ImageView starIndicator;
	}
}
