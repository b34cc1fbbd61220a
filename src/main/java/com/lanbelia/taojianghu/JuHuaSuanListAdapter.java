/*
 * Shows a list of Ware items, each row with a thumbnail, two prices, a title, a status badge and a
 * live day/hour/minute/second countdown. getView inflates or recycles a row and caches its views
 * in a ViewHolder. Every bind starts a fresh LanbeliaCounter from the item's remainingTime, and a
 * recycled row first cancels the counter it already held, so only one timer writes to its digit
 * views. On each tick LanbeliaCounter calls formatTime, which splits the remaining milliseconds
 * into two-digit fields. The constructor's context must be a JuHuaSuanActivity, since thumbnails
 * are fetched from it.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbelia.taojianghu.model.Ware;

import java.util.ArrayList;

public class JuHuaSuanListAdapter extends ArrayAdapter<Ware> {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    
    public JuHuaSuanListAdapter(Context context, ArrayList<Ware> wares) {
        super(context, 0, wares);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public long getItemId(int position) {
        // Uses the ware's own _id as the row id instead of its position.
        Ware ware = getItem(position);

        return ware._id;
    }

    @SuppressWarnings("null") 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Ware item = getItem(position);
        
        // A new row looks its child views up once and keeps them in a ViewHolder stored as the
        // view's tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.juhuasuan_item, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.original_price = (TextView) convertView.findViewById(R.id.original_price);
            holder.current_price = (TextView) convertView.findViewById(R.id.current_price);
            holder.tilte = (TextView) convertView.findViewById(R.id.ware_title);
            holder.dazhezhong = (ImageView) convertView.findViewById(R.id.dazhezhong);
            holder.sold = (ImageView) convertView.findViewById(R.id.sold);

            // Digit views for the countdown
            TextView day1 = (TextView) convertView.findViewById(R.id.day1);
            TextView day2 = (TextView) convertView.findViewById(R.id.day2);
            TextView hour1 = (TextView) convertView.findViewById(R.id.hour1);
            TextView hour2 = (TextView) convertView.findViewById(R.id.hour2);
            TextView minute1 = (TextView) convertView.findViewById(R.id.minute1);
            TextView minute2 = (TextView) convertView.findViewById(R.id.minute2);
            TextView second1 = (TextView) convertView.findViewById(R.id.second1);
            TextView second2 = (TextView) convertView.findViewById(R.id.second2);
            // Ticks once a second starting from the item's remainingTime. That field is not
            // changed here, so rebinding the same item starts counting from that value again.
            holder.counter = new LanbeliaCounter(item.remainingTime, 1000, 
            		day1, day2, hour1, hour2, minute1, minute2, second1, second2);
            holder.counter.start();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row stops the countdown of its former item and counts down this one's.
            LanbeliaCounter old = holder.counter;
            // Cancelling has to come first, or the old timer would keep writing the former item's
            // time into the same digit views alongside the new one.
            old.cancel();
            // The digit views are reused from the old counter, because the holder keeps them only
            // there.
            holder.counter = new LanbeliaCounter(item.remainingTime, 1000, old.day1, old.day2,
                    old.hour1, old.hour2, old.minute1, old.minute2, old.second1, old.second2);
            holder.counter.start();
        }
        // Throws ClassCastException unless the adapter's context is a JuHuaSuanActivity.
        holder.thumbnail.setImageDrawable(((JuHuaSuanActivity)mContext).getThumbnail(item._id, item.pic));
        holder.original_price.setText(item.originalPriceString);
        holder.current_price.setText(item.priceString);
        holder.tilte.setText(item.title);
        // Status 0 shows dazhezhong, 1 shows sold, and any other value hides both. Every branch
        // sets both views, because a recycled row may still carry the previous item's visibility.
        if(item.status == 0) {
        	holder.sold.setVisibility(View.GONE);
        	holder.dazhezhong.setVisibility(View.VISIBLE);
        } else if(item.status == 1) {
        	holder.sold.setVisibility(View.VISIBLE);
        	holder.dazhezhong.setVisibility(View.GONE);
        } else {
        	holder.sold.setVisibility(View.GONE);
        	holder.dazhezhong.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    /**
     * Holds a row's child views and its running counter, so recycling needs no lookups and can
     * cancel the old timer.
     */
    static class ViewHolder {
        ImageView thumbnail; 
        TextView tilte;
        TextView original_price;
        TextView current_price;
        ImageView dazhezhong;
        ImageView sold;
        
        // Countdown shown on the item
        LanbeliaCounter counter;
    }
    
    /**
     * CountDownTimer that writes each tick into eight single-digit views, two per field, tens
     * digit first.
     */
    public static class LanbeliaCounter extends CountDownTimer {
    	TextView day1, day2, hour1, hour2, minute1, minute2, second1, second2;
    	public LanbeliaCounter(long millisInFuture, long countDownInterval,
    			TextView day1, TextView day2, TextView hour1, TextView hour2, 
    			TextView minute1, TextView minute2, TextView second1, TextView second2) {
			super(millisInFuture, countDownInterval);
			
			this.day1 = day1;
			this.day2 = day2;
			this.hour1 = hour1;
			this.hour2 = hour2;
			this.minute1 = minute1;
			this.minute2 = minute2;
			this.second1 = second1;
			this.second2 = second2;
		}

		/**
		 * Nothing is done when the count ends, so the views keep whatever the last tick wrote.
		 */
		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			formatTime(millisUntilFinished);
		}
		
		/**
		 * All quotients are taken before any remainder, because each larger unit comes from the
		 * whole count of the smaller one. E.g. 90061000 ms gives 90061 s, 1501 min, 25 h and 1
		 * day; the remainders are then 1 s, 1 min and 1 h, shown as 01 01 01 01.
		 */
		public String formatTime(long time) {
			String ret = "00:00:00";
			long second = time / 1000;
			long minute = second / 60;
			long hour = minute / 60;
			long day = hour / 24;
			second = second % 60;
			minute = minute % 60;
			hour = hour % 24;
			
			// Days are not wrapped, so day1 gets day/10 whatever its size.
			day1.setText(String.valueOf(day/10));
			day2.setText(String.valueOf(day%10));
			hour1.setText(String.valueOf(hour/10));
			hour2.setText(String.valueOf(hour%10));
			minute1.setText(String.valueOf(minute/10));
			minute2.setText(String.valueOf(minute%10));
			second1.setText(String.valueOf(second/10));
			second2.setText(String.valueOf(second%10));
			
			return ret;
		}
    }
}
