/*
 * Image view with a framed button background whose images are drawn through a negative
 * InsetDrawable.
 */
package com.lanbelia.taojianghu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FramedImageView extends ImageView {

    /**
     * Negative inset, so each image extends 4 pixels past the view's content area on every side.
     */
    private final static int INSET = -4;

    public FramedImageView(Context context, AttributeSet set) {
        super(context, set);
        Drawable frame = 
                context.getResources().getDrawable(R.drawable.btn_framed_image);
        frame.setBounds(getLeft(), getTop(), getRight(), getBottom());
        setBackgroundDrawable(frame);
    }

    public void setImageDrawable(Drawable image) {
        InsetDrawable insetted = 
	    new InsetDrawable(image, INSET, INSET, INSET, INSET);
        super.setImageDrawable(insetted);
    }
}
