package com.lanbelia.taojianghu.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.lanbelia.taojianghu.AtPersonSpan;
import com.lanbelia.taojianghu.model.FeedMessage;

/**
 * Turns a FeedMessage chain into the text of a view. The view's text is always replaced, so a
 * recycled row never keeps the text of the row before it.
 */
public class CombinedMessage {

	/**
	 * A node of type 2 is text; any other node names a user, shown as "@" and the nick. With
	 * clickable set, each named user is an AtPersonSpan that opens that person's profile.
	 * Returns whether the chain gave any text.
	 */
	public static boolean getContent(TextView view, FeedMessage message, boolean clickable) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (FeedMessage body = message; body != null; body = body.next) {
			if (body.type == 2) {
				if (body.content != null) {
					text.append(body.content);
				}
			} else if (body.userNick != null) {
				int start = text.length();
				text.append("@").append(body.userNick);
				if (clickable) {
					text.setSpan(new AtPersonSpan(start, text.length() - start, body.userNick,
							body.userId), start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		if (clickable) {
			// A ClickableSpan gets its taps only through this movement method.
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
		view.setText(text);
		return text.length() > 0;
	}

	/**
	 * A system message, whose chain PersonalPageListActivity builds from MessageContent: type 0
	 * is text, type 1 a link shown in the view's link colour (the row itself opens the feed), and
	 * type 2, unknown, is left out. Returns whether the chain gave any text.
	 */
	public static boolean getSystemMessageContent(TextView view, FeedMessage message) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (FeedMessage body = message; body != null; body = body.next) {
			if (body.content == null || body.type == 2) {
				continue;
			}
			int start = text.length();
			text.append(body.content);
			if (body.type == 1 && view.getLinkTextColors() != null) {
				text.setSpan(new ForegroundColorSpan(view.getLinkTextColors().getDefaultColor()),
						start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		view.setText(text);
		return text.length() > 0;
	}
}
