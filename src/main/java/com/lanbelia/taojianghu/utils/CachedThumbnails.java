/*
 * Caches drawables in two static maps, one keyed by int (resource ids and thumbnail ids) and one
 * keyed by image URL. The lists keys and keys2 record thumbnail insertion order. Once a map grows
 * past its limit, the oldest recorded entries are dropped in one batch before the new one is
 * added.
 */
package com.lanbelia.taojianghu.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanbelia.taojianghu.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CachedThumbnails {

	private static final int MAX_SIZE = 120;
	private static final int MIN_SIZE = 20;
	/**
	 * The three default-icon getters also store here under their resource ids but never add to
	 * keys, so the eviction loop does not remove them.
	 */
	private static HashMap<Integer, Drawable> cachedDrawables = new HashMap<Integer, Drawable>();
	private static HashMap<String, Drawable> cachedDrawables2 = new HashMap<String, Drawable>();
	private static ArrayList<Integer> keys = new ArrayList<Integer>();
	private static ArrayList<String> keys2 = new ArrayList<String>();
	
	
	public static Drawable getDefaultIcon(Context aContext) {
		
		Drawable icon = cachedDrawables.get(R.drawable.profile_sample);
		if(icon != null)
			return icon;
		
		icon = aContext.getResources().getDrawable(R.drawable.profile_sample);
		cachedDrawables.put(R.drawable.profile_sample, icon);
		
		return icon;
	}
	
	public static Drawable getWareSampleIcon(Context aContext) {
		
		//default_pic
		Drawable icon = cachedDrawables.get(R.drawable.default_pic);
		if(icon != null)
			return icon;
		
		icon = aContext.getResources().getDrawable(R.drawable.default_pic);
		cachedDrawables.put(R.drawable.default_pic, icon);
		
		return icon;
	}

	public static Drawable getWareSampleIcon_Large(Context aContext) {
		
		//default_pic_120
		Drawable icon = cachedDrawables.get(R.drawable.default_pic_120);
		if(icon != null)
			return icon;
		
		icon = aContext.getResources().getDrawable(R.drawable.default_pic_120);
		cachedDrawables.put(R.drawable.default_pic_120, icon);
		
		return icon;
	}
	
	
	
	
	public static Drawable lookupThumbnail(Context aContext, long id) {
		
		// The long id is narrowed to int, the same key that cacheThumbnail stores.
		return cachedDrawables.get((int)id);
	}

	public static Drawable lookupThumbnail(Context aContext, String id) {
		
		return cachedDrawables2.get(id);
	}
	
	public static void cacheThumbnail(Context aContext, long id, Drawable drawable) {
		
		if(drawable == null)
			return;
		
		// Above 120 entries, the 100 oldest recorded keys are removed, leaving about 20 thumbnails
		// plus the default icons.
		if(cachedDrawables.size() > MAX_SIZE) {

			ArrayList<Integer> removedKeys = new ArrayList<Integer>();
			for(int i=0;i<MAX_SIZE-MIN_SIZE;i++) {
				int key = keys.get(i);
				cachedDrawables.remove(key);
				
				removedKeys.add(key);
			}
			
			keys.removeAll(removedKeys);
		}

		cachedDrawables.put((int)id, drawable);
		keys.add((int)id);
	}

	public static void cacheThumbnail(Context aContext, String url, Drawable drawable) {
		
		if(drawable == null)
			return;
		
		// The URL cache uses half the limits: above 60 entries, the 50 oldest are removed.
		if(cachedDrawables2.size() > MAX_SIZE/2) {

			ArrayList<String> removedKeys = new ArrayList<String>();
			for(int i=0;i<(MAX_SIZE-MIN_SIZE)/2;i++) {
				String key = keys2.get(i);
				cachedDrawables2.remove(key);
				
				removedKeys.add(key);
			}
			
			keys2.removeAll(removedKeys);
		}

		cachedDrawables2.put(url, drawable);
		keys2.add(url);
	}
	
}
