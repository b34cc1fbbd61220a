package com.lanbelia.taojianghu.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.lanbelia.taojianghu.MessageEditorActivity;

public class EmotionUtils {

	/**
	 * Replaces each emoticon code in the view's text by its picture, drawn as
	 * MessageEditorActivity.insertSymbol draws it. The spans the text already carries (the
	 * mentions of CombinedMessage) are kept. Where codes overlap ("/:O" and "/:O=O") the longest
	 * one wins.
	 */
	public static void handleSymbols(Context context, TextView view) {
		CharSequence text = view.getText();
		if (text == null || text.length() == 0) {
			return;
		}
		String str = text.toString();
		SpannableString spanString = null;
		String[] symbols = MessageEditorActivity.mSymbols;

		int where = str.indexOf("/:");
		while (where >= 0) {
			int pos = -1;
			for (int i = 0; i < symbols.length; i++) {
				if (str.startsWith(symbols[i], where)
						&& (pos < 0 || symbols[i].length() > symbols[pos].length())) {
					pos = i;
				}
			}
			if (pos < 0) {
				where = str.indexOf("/:", where + 2);
				continue;
			}
			if (spanString == null) {
				spanString = new SpannableString(text);
			}
			Drawable icon = context.getResources().getDrawable(
					MessageEditorActivity.mThumbIds[pos]);
			icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * 0.88f),
					(int) (icon.getIntrinsicHeight() * 0.88f));
			spanString.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), where,
					where + symbols[pos].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			where = str.indexOf("/:", where + symbols[pos].length());
		}

		if (spanString != null) {
			view.setText(spanString);
		}
	}
}
