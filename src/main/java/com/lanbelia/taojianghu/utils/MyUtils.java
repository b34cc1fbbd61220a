/*
 * Small formatting helpers for relative times, post sources and image URLs.
 */
package com.lanbelia.taojianghu.utils;

import com.lanbelia.taojianghu.Constants;

public class MyUtils {

	public static String getTimeString(long time) {
		
		String str = "";
		
		long now_time = System.currentTimeMillis();
		long elapsed = now_time - time;
		
		// Uses whole units of the largest span that has passed: 90 minutes gives "1" plus the hour
		// suffix, while under one minute or a future time gives "".
		if(elapsed > 24 * 3600 * 1000) {
			
			str += elapsed/(24 * 3600 * 1000) + "天以前";
		} else if(elapsed > 3600 * 1000) {
			
			str += elapsed/(3600 * 1000) + "小时";
		} else if(elapsed > 60 * 1000) {
			
			str += elapsed/(60 * 1000) + "分钟";
		}
		
		return str;
	}
	
	public static String getFromString(int from) {
		
		String str = "";
		
		// Codes 2, 1 and 0 map to the Constants labels; any other code gives "".
		if(from == 2) {
			
			str += Constants.FROM_ANDROID;
		} else if(from == 1) {
			
			str += Constants.FROM_IPHONE;
		} else if(from == 0) {
			
			str += Constants.FROM_KOUBEI;
		}
		
		return str;
	}
	
	public static String getLargeImageUrl(String url) {
		
		String new_url = url;
		
		if(new_url == null)
			return null;
		
		// Strips the 80x80 thumbnail suffix, so "a.jpg_80x80.jpg" becomes "a.jpg"; other URLs are
		// returned unchanged.
		if(new_url.endsWith(".jpg_80x80.jpg"))
			new_url = new_url.substring(0, new_url.length() - ".jpg_80x80.jpg".length()) + ".jpg";
		else if(new_url.endsWith(".png_80x80.png"))
			new_url = new_url.substring(0, new_url.length() - ".png_80x80.png".length()) + ".png";
		else if(new_url.endsWith(".gif_80x80.gif"))
			new_url = new_url.substring(0, new_url.length() - ".gif_80x80.gif".length()) + ".gif";
		
		return new_url;
	}
}
