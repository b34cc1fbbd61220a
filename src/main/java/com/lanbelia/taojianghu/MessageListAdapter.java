/*
 * Binds Feed items into message rows that show the sender's thumbnail, a title built by
 * CombinedMessage and EmotionUtils, an optional time and two indicators. The adapter itself is the
 * thumbnail click listener for every row. getView stores the current position as the thumbnail's
 * tag on each bind, and onClick reads it back to open PersonInfoActivity with that feed as an
 * extra. The context must be a PersonalPageListActivity, which supplies the thumbnails.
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
import com.lanbelia.taojianghu.model.FeedMessage;
import com.lanbelia.taojianghu.utils.CombinedMessage;
import com.lanbelia.taojianghu.utils.EmotionUtils;

import java.util.ArrayList;

public class MessageListAdapter extends ArrayAdapter<Feed> implements View.OnClickListener {
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public MessageListAdapter(Context context, ArrayList<Feed> feeds) {
        super(context, 0, feeds);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public long getItemId(int position) {
        // Uses the feed's _id as the row id instead of its position.
        return getItem(position)._id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.message_list_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.msg_title);
            holder.time = (TextView) convertView.findViewById(R.id.msg_time);
            holder.indicator = (ImageView) convertView.findViewById(R.id.right_indicator);
            holder.starIndicator = (ImageView) convertView.findViewById(R.id.star_indicator);
            
            // Set once per inflated row. The position tag below is refreshed on every bind and
            // tells onClick which feed a recycled row now shows.
            holder.thumbnail.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.thumbnail.setTag(position);
        Feed item = getItem(position);
        holder.thumbnail.setImageDrawable(((PersonalPageListActivity)mContext).getThumbnail(item.person._id, item.person.pic, true));
        holder.thumbnail.invalidate();
        // The title text is set first, and EmotionUtils is then applied to that same TextView.
        CombinedMessage.getSystemMessageContent(holder.title, item.content.title);
        EmotionUtils.handleSymbols(mContext, holder.title);

        // A null or empty time hides the view, so a recycled row does not keep an old time.
        if (item.time != null && item.time.length() != 0) {
            holder.time.setText(item.time);
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }
        
        // The right indicator appears only for positive ids.
        if (item._id > 0) {
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }
        if (item.person.isStar == 1) {
        	holder.starIndicator.setVisibility(View.VISIBLE);
        } else {
        	holder.starIndicator.setVisibility(View.GONE);
        }
        

        return convertView;
    }

    /**
     * String.valueOf turns a null name into the text "null"; a space and one fixed character
     * follow it.
     */
    private String getUsernameString(String name) {
        return new StringBuilder(String.valueOf(name)).append(" ").append("\u5728")
                .toString();
    }
    
    /**
     * Returns the content of the found message wrapped in double quotes, or an empty string when
     * the chain ends first. content must not be null, because its type is read before any check.
     * E.g. a chain of types 1 then 2 whose second content is hi yields hi in quotes.
     */
    private String getContent(FeedMessage content) {
        FeedMessage item = content;
        // Walk the chain to the first message of type 2
        while (item.type != 2) {
            item = item.next;
            if (item == null) {
                break;
            }
        }
        if (item != null) {
            return "\"" + item.content + "\"";
        }
        return "";
    }
    
    @Override
    public void onClick(View v) {
        // The tag is the position set in getView, so it matches the row's current feed even after
        // recycling.
        int position = (Integer) v.getTag();
        Feed feed = getItem(position);
        Intent intent = new Intent();
        intent.putExtra("feed", feed);
        intent.setClass(mContext, PersonInfoActivity.class);
        mContext.startActivity(intent);
    }
    
    static class ViewHolder {
        ImageView thumbnail; 
        TextView title;
        TextView time;
        ImageView indicator;
        ImageView starIndicator;
    }
}
