/*
 * Binds MyFriendItem entries to friend_list_item rows and reuses recycled rows through a
 * ViewHolder kept in the view's tag. Each item sets the row's name, its count, a red or black
 * count background and whether the row is shown, and every row except position 3 shows an
 * indicator.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.MyFriendItem;

import java.util.ArrayList;

public class FriendListAdapter extends ArrayAdapter<MyFriendItem> 
{
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	
    public FriendListAdapter(Context context, ArrayList<MyFriendItem> items) 
    {
        super(context, 0, items);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the item's own _id as the row id instead of its position.
        return getItem(position)._id;        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {    	    	
        View view;
        ViewHolder holder;

        if (convertView == null) 
        {
            view = mLayoutInflater.inflate(R.layout.friend_list_item, parent, false);

            holder = new ViewHolder();
            holder.name = ((TextView) view.findViewById(R.id.friend_cat_name));
            holder.count = ((TextView) view.findViewById(R.id.friend_cat_count));
            holder.indicator = (ImageView)view.findViewById(R.id.indicator);
            view.setTag(holder);
        } else {        	
            view = convertView;
            // A recycled row already holds its ViewHolder, so the findViewById lookups are
            // skipped.
            holder = (ViewHolder) view.getTag();
        }
        
        MyFriendItem item = getItem(position);
       
        holder.name.setText(item.name);
        // The count is turned into a string, because setText with an int would treat it as a
        // string resource id.
        holder.count.setText("" + item.count);
        
        if( item.redBkg )
        	holder.count.setBackgroundResource(R.drawable.red_bg);  
        else
        	holder.count.setBackgroundResource(R.drawable.black_bg);
       
        // Only the fourth row hides its indicator.
        if(position == 3)
        {
        	holder.indicator.setVisibility(View.GONE);
        } else {
        	holder.indicator.setVisibility(View.VISIBLE);
        }        
        // Both branches set visibility, so a recycled row that was hidden does not stay hidden for
        // a visible item.
        if (!item.visibile) {
        	view.setVisibility(View.GONE);
        } else
        	view.setVisibility(View.VISIBLE);
        
        
        return view;
    }
    
    /**
     * Caches the row's child views so that they are looked up once per inflated row.
     */
    static class ViewHolder
    {
        TextView name;
        TextView count;
        ImageView indicator;
    }

}
