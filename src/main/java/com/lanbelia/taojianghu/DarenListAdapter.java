/*
 * Binds Star rows to the daren_item layout and turns clicks into calls on the hosting
 * DarenListActivity, which every click path and getView cast the context to. Each row shows a
 * thumbnail, the person's name, the fan count, the description passed through EmotionUtils, and
 * one of the follow or unfollow buttons chosen by isFollow. Row views are recycled through
 * ViewHolder, and the tags on the buttons and thumbnail are rewritten on every bind so a click
 * reaches the Star currently shown.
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
import com.lanbelia.taojianghu.model.Star;
import com.lanbelia.taojianghu.utils.EmotionUtils;

import java.util.ArrayList;

public class DarenListAdapter extends ArrayAdapter<Star> implements View.OnClickListener{

    private LayoutInflater mLayoutInflater = null;
    private Context mContext;

    public DarenListAdapter(Context context,
            ArrayList<Star> stars) {
        super(context, 0, stars);
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    /**
     * Row ids are the Star's _id rather than its position.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position)._id;
    }
    
    /**
     * Whole-row clicks read the position that getView stores as the row view's id and open the
     * person page through itemClicked.
     */
    private View.OnClickListener listener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            ((DarenListActivity)mContext).itemClicked(v.getId());
        }
        
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its listeners attached once; a recycled row reuses the holder
        // kept in its tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.daren_item, parent,
                    false);
            holder = new ViewHolder();

            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.thumbnail);
            holder.title = (TextView) convertView.findViewById(R.id.person_title);
            holder.fancy = (TextView) convertView
                    .findViewById(R.id.person_fancy);
            holder.message = (TextView) convertView.findViewById(R.id.person_msg);
            holder.guanzhu = (Button) convertView.findViewById(R.id.guanzhu);
            holder.cancel_guanzhu = (Button) convertView.findViewById(R.id.cancel_guanzhu);
            holder.guanzhu.setOnClickListener(this);
            holder.cancel_guanzhu.setOnClickListener(this);
            holder.thumbnail.setOnClickListener(this);
            holder.starIndicator =  (ImageView) convertView.findViewById(R.id.star_indicator);
            convertView.setOnClickListener(listener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Star item = getItem(position);
        // Tags are reset on every bind because a recycled view may have shown a different Star
        // before.
        holder.guanzhu.setTag(item);
        holder.cancel_guanzhu.setTag(item);
        holder.thumbnail.setTag(position);
        // Shows the default icon until the fetched thumbnail is cached and the list is redrawn.
        holder.thumbnail.setImageDrawable(((DarenListActivity)mContext).getThumbnail(item.person._id, item.person.pic));
        holder.thumbnail.invalidate();
        holder.title.setText(item.person.name);
        holder.fancy.setText(" " + item.fans );        
        holder.message.setText(item.desc);
        EmotionUtils.handleSymbols(mContext, holder.message);
        // Exactly one of the two buttons is visible, picked by the Star's follow flag.
        if(item.isFollow){
            holder.cancel_guanzhu.setVisibility(View.VISIBLE);
            holder.guanzhu.setVisibility(View.GONE);
        }else{
            holder.guanzhu.setVisibility(View.VISIBLE);
            holder.cancel_guanzhu.setVisibility(View.GONE);
        }
        
        holder.starIndicator.setVisibility(View.VISIBLE);
        // the row's id carries its position for the row click listener
        convertView.setId(position);

        return convertView;
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView fancy;
        TextView message;
        Button guanzhu;
        Button cancel_guanzhu;
        ImageView starIndicator;
    }

    /**
     * Button clicks read the Star from the tag; a thumbnail click reads the position and opens
     * PersonInfoActivity with a Feed holding only the Star's own person, without the copy that
     * itemClicked makes.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.guanzhu:{
                Star star = (Star)v.getTag();
                ((DarenListActivity)mContext).addFollowRequest(star.person._id , star);
                break;
            }
            case R.id.cancel_guanzhu:{
                Star star = (Star)v.getTag();
                ((DarenListActivity)mContext).addCancelFollowRequest(star.person._id , star);
                break;
            }
            case R.id.thumbnail:{
                int position = ((Integer)v.getTag()).intValue();
                Star star = getItem(position);
                Feed feed = new Feed();
                feed.person = star.person;
                Intent intent = new Intent();
                intent.putExtra("feed", feed);
                intent.setClass(mContext, PersonInfoActivity.class);
                mContext.startActivity(intent);
                break;
            }
        }
        
    }

}
