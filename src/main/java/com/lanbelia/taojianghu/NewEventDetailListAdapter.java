/*
 * Binds comment Feeds into new_event_detail_item rows, recycling views through a ViewHolder kept
 * in each row's tag. Every clickable child is re-tagged with its row position on each bind.
 * onClick reads that position back to open the author's profile, open a reply editor, or ask the
 * host to delete the comment. Tapping the content area toggles the row's entry in mStatusMap.
 * getView uses that entry to show or hide the reply/delete bar, and itemClicked also tells the
 * host to lay out again. The context is cast to NewEventInfoActivity for thumbnails, deletion and
 * relayout, so the adapter needs that host.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.utils.CombinedMessage;
import com.lanbelia.taojianghu.utils.EmotionUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class NewEventDetailListAdapter extends ArrayAdapter<Feed> implements View.OnClickListener {

	private LayoutInflater mLayoutInflater;
	private Context mContext;
	
	/**
	 * The keys are the row positions whose button bar is expanded. Only a key's presence is
	 * checked, and the stored value is always true.
	 */
	private HashMap<Integer, Boolean> mStatusMap = new HashMap<Integer, Boolean>();
	
	public NewEventDetailListAdapter(Context context, ArrayList<Feed> feeds) {
		super(context, 0, feeds);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from Feed._id rather than from the position.
		return getItem(position)._id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.new_event_detail_item, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.comment_content = (TextView) convertView.findViewById(R.id.comment_content);
			holder.reply = (Button) convertView.findViewById(R.id.reply_msg);
			holder.delete = (Button) convertView.findViewById(R.id.delete_msg);
			holder.buttonContainer = convertView.findViewById(R.id.button_container);
			// One listener serves every row, so the position must be re-tagged on each bind
			// further down.
			holder.reply.setOnClickListener(this);
			holder.delete.setOnClickListener(this);
			holder.thumbnail.setOnClickListener(this);
			holder.contentContainer = convertView.findViewById(R.id.asset_snippet_layout);
			holder.contentContainer.setOnClickListener(this);
			holder.starIndicator = (ImageView) convertView.findViewById(R.id.star_indicator);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled view may last have shown another position, so the tags are refreshed before
		// any click can read them.
		holder.contentContainer.setTag(position);
		holder.reply.setTag(position);
		holder.delete.setTag(position);
		holder.thumbnail.setTag(position);
		
		Feed item = getItem(position);

		holder.thumbnail.setImageDrawable(((NewEventInfoActivity)mContext).getThumbnail(item.person._id, item.person.pic));
		holder.name.setText(item.person.name);
		holder.time.setText(item.time);
		// Emotion symbols are processed only when the comment is non-null and getContent returns
		// true after writing into the TextView.
		if( item.commentContent != null && CombinedMessage.getContent(holder.comment_content, item.commentContent, false)){
			EmotionUtils.handleSymbols(mContext, holder.comment_content);
		} else {
			// A recycled row would otherwise keep the comment of the row before it.
			holder.comment_content.setText("");
		}
		
		// The current user's own comments offer delete, and everyone else's offer reply.
		if (isSelfComment(item.person._id)) {
			holder.reply.setVisibility(View.GONE);
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.reply.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(View.GONE);
		}
		
		// The bar is shown only for positions that itemClicked has put in mStatusMap.
		if (mStatusMap.containsKey(position)) {
			holder.buttonContainer.setVisibility(View.VISIBLE);
		} else {
			holder.buttonContainer.setVisibility(View.GONE);
		}

        // Only the exact value 1 shows the star, and any other value hides it.
        if( item.person.isStar == 1 ){
            holder.starIndicator.setVisibility(View.VISIBLE);
        }else{
            holder.starIndicator.setVisibility(View.GONE);
        }
		
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		
		// Every view given this listener was tagged with an Integer position in getView.
		int position = (Integer)v.getTag();
		
		switch (v.getId()) {

		case R.id.thumbnail:
			Feed item = getItem(position);
			Intent intent = new Intent();
			intent.putExtra("feed", item);
			intent.setClass(mContext, PersonInfoActivity.class);
			mContext.startActivity(intent);
			break;
			
		case R.id.reply_msg:
			item = getItem(position);
			intent = new Intent();
			intent.setClass(mContext, MessageEditorActivity.class);
			intent.putExtra("feed", item);
			intent.putExtra("type", Constants.ADD_FEED_TYPE_REPLY_COMMENT);
			mContext.startActivity(intent);
			break;
		
		case R.id.delete_msg:
			// The host queues a delete request for the comment's commentId rather than for the
			// feed _id.
			item = getItem(position);	
			((NewEventInfoActivity)mContext).addDeleteCommentRequest(item.commentId);
			break;
		case R.id.asset_snippet_layout:
			itemClicked(position);
			break;
		}
	}
	
	/**
	 * Toggles the row's bar. For example, a first tap on position 3 stores key 3 and sends
	 * show=true, and a second tap removes key 3 and sends show=false. notifyDataSetChanged rebinds
	 * the rows so getView applies the new state before the host relays out.
	 */
	protected void itemClicked(int position) {
		boolean show;
		if(mStatusMap.containsKey(position)){
			show = false;
			mStatusMap.remove(position);
		} else{
			show = true;
			mStatusMap.put(position, true);
		}
		notifyDataSetChanged();
		((NewEventInfoActivity)mContext).requestLayout(show, position);
	}
	static class ViewHolder {
		ImageView thumbnail;
		TextView name;
		TextView time;
		TextView comment_content;
		Button reply;
		Button delete;
		View buttonContainer;
		View contentContainer;
		ImageView starIndicator;
	}
	
	/**
	 * When no login info is held (mBarInfo is null) this returns false, so every row offers reply.
	 */
	private boolean isSelfComment(long personId) {
		return LoginActivity.mBarInfo != null && LoginActivity.mBarInfo.userId == personId;
	}
}
