package com.lanbelia.taojianghu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.utils.EmotionUtils;

import java.util.ArrayList;

/**
 * Binds Feed items to person_item rows. As click listener it reads the row position from the
 * clicked view's tag, which getView stores on each thumbnail.
 */
public class PersonListAdapter  extends ArrayAdapter<Feed> implements OnClickListener{
	
	static class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView fancy;
		TextView message;
		ImageView starIndicator;
	}
	    
	private LayoutInflater mLayoutInflater;
	
	private Context mContext;

	public PersonListAdapter(Context context, ArrayList<Feed> feeds) {
	    // Resource id 0 because getView always inflates its own layout, so ArrayAdapter never
	    // builds rows itself.
	    super(context, 0, feeds);
	    mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mContext = context;
	}
	
	@Override
	public long getItemId(int position) {
	    Feed info = getItem(position);
	    
	    // Row ids are the feed's _id, not its position.
	    return info._id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    // A ViewHolder keeps references to children views to avoid unnecessary calls
	    // to findViewById() on each row.
	    ViewHolder holder;
	
	    // When convertView is not null, we can reuse it directly, there is no need
	    // to re-inflate it. We only inflate a new View when the view supplied by
	    // ListView is null.
	    if (convertView == null) {
	        convertView = mLayoutInflater.inflate(R.layout.person_item, parent, false);
	
	        // Creates a ViewHolder and stores references to the child views
	        // we want to bind data to.
	        holder = new ViewHolder();
	        holder.thumbnail 	= (ImageView) convertView.findViewById(R.id.thumbnail);
	        holder.title 		= (TextView) convertView.findViewById(R.id.person_title);
	        holder.fancy		= (TextView) convertView.findViewById(R.id.person_fancy);
	        holder.message 		= (TextView) convertView.findViewById(R.id.person_msg);
	        holder.starIndicator = (ImageView) convertView.findViewById(R.id.star_indicator);
	        // A tap on the thumbnail opens the person through onClick.
	        holder.thumbnail.setOnClickListener(this);
	        
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
	
	    // Stores the row position
	    holder.thumbnail.setTag(position);
	
	    // Bind the data efficiently with the holder.
	    Feed info = getItem(position);
	    
	    // The context must be a FeaturedListActivity, or this cast throws ClassCastException.
	    holder.thumbnail.setImageDrawable(((FeaturedListActivity) mContext).getThumbnail(info.person._id, info.person.pic, true));
	    holder.thumbnail.invalidate();
	    
	    holder.title.setText(info.person.name);
	    holder.fancy.setText(mContext.getString(R.string.fancy_number) + " " + info.person.funcies);
	    if (info.person.weibo != null && info.person.weibo.length() > 0) {
	    	holder.message.setText("\"" + info.person.weibo + "\"");
	    } else {
	    	// Cleared so a recycled row does not keep the previous feed's quote.
	    	holder.message.setText("");
	    }
	    // Runs after setText so it processes the text just set, including the empty one.
	    EmotionUtils.handleSymbols(mContext, holder.message);
	    if (info.person.isStar == 1) {
	    	holder.starIndicator.setVisibility(View.VISIBLE);
	    }
	    else {
	    	holder.starIndicator.setVisibility(View.GONE);
	    }
	
	    return convertView;
	}

	public void onClick(View v) {
	    // The tag must be an Integer; a view without one fails on unboxing.
	    int position = ((Integer) v.getTag()).intValue();
	    
	    Feed feed = getItem(position);
	    Intent it = new Intent();
		it.putExtra("feed", feed);
		it.setClass(mContext, PersonInfoActivity.class);
		mContext.startActivity(it);
	    
	}
}
