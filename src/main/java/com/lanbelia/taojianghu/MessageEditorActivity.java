/*
 * Composes one of several posts from a single screen: a new post with an optional picture, a reply
 * or comment on a feed, or a reprint of a feed. The mode comes from the launching intent's "type"
 * extra, and it sets which checkboxes show, what text is prefilled and which request addMicroblog
 * sends. Emotion codes from a grid are inserted into the text as image spans, and setWordCount
 * caps the text at 210 characters. Picked or captured pictures are downscaled into a temp file
 * when larger than 1024 pixels on a side, and a small preview is shown. A submit builds a Request
 * with an observer that posts the outcome to mHandler, which toasts, sets refresh flags on other
 * screens and closes the editor.
 */
package com.lanbelia.taojianghu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbelia.taojianghu.model.Feed;
import com.lanbelia.taojianghu.model.FeedMessage;
import com.lanbelia.taojianghu.network.ITaojianghuService;
import com.lanbelia.taojianghu.network.Request;
import com.lanbelia.taojianghu.network.TaojianghuService;
import com.lanbelia.taojianghu.utils.EmotionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * The activity is its own listener for button clicks, emotion-grid clicks and long clicks, and
 * text changes, so every one of these events is routed through the methods below.
 */
public class MessageEditorActivity extends Activity implements 
                    View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextWatcher{
    /**
     * Holds the draft. Both setWordCount and insertSymbol keep it at 210 characters or fewer.
     */
    private LinedEditText mTextView;
    private TextView mWordCount;
    
    private GridView mEmotionGrid;
    private ImageButton mEmotionButton;
    /**
     * Played on mEmotionGrid when toggleEmotionPannel shows or hides it.
     */
    private Animation mAnimationPop, mAnimationHide;
    private ImageButton mAddPicButton;
    private Button mOkButton, mCancelButton;
    
    private ImageView mImageThumnail;
    /**
     * mAsWeiboBox is only shown for replies on weibo-type feeds. The two comment boxes are only
     * shown for reprints.
     */
    private CheckBox mAsWeiboBox, mAsCommentBox, mAsCommentBox2;
    
    /**
     * Read once in onCreate. Any value other than common, reply or reply-comment is handled as a
     * reprint.
     */
    private int mType;
    private ITaojianghuService mService;
    /**
     * Only read from the intent when mType is not the common type, so it is null for plain posts.
     */
    private Feed mFeed;
    /**
     * True when the display is wider than 320 pixels. It picks between two padding tables for the
     * text field.
     */
    private boolean mHdpi = false;
    
    /**
     * Null means no picture is attached. onActivityResult sets it, and getThumbnailIcon may
     * replace it with the URI of a downscaled temp copy, which is what addMicroblogRequest sends.
     */
    private Uri mSelectedImageUri = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mService = TaojianghuService.getServiceInstance(this);
        // With no "type" extra the editor opens as a plain new post.
        mType = getIntent().getIntExtra("type", Constants.ADD_FEED_TYPE_COMMON);
        setContentView(R.layout.message_editor_activity);
        
        mEmotionGrid = (GridView) findViewById(R.id.emotion_panel);
        mEmotionGrid.setAdapter(new ImageAdapter(this));
        mEmotionGrid.setOnItemClickListener(this);
        mEmotionGrid.setOnItemLongClickListener(this);
        
        mEmotionButton = (ImageButton) findViewById(R.id.emotion_pop);
        mEmotionButton.setOnClickListener(this);
        mAddPicButton = (ImageButton) findViewById(R.id.add_pic);
        mAddPicButton.setOnClickListener(this);
        // Pictures can only be attached to plain posts. Every other mode needs the feed it
        // responds to.
        if(mType == Constants.ADD_FEED_TYPE_COMMON){
            mAddPicButton.setEnabled(true);
        }
        else{
            mFeed = getIntent().getParcelableExtra("feed");
            mAddPicButton.setEnabled(false);
        }
        
        // mWordCount must be found before the listener is added, because the prefilled setText
        // calls below already fire onTextChanged and so setWordCount.
        mWordCount = (TextView) findViewById(R.id.word_count);
        mTextView = (LinedEditText) findViewById(R.id.reply_text);
        mTextView.addTextChangedListener(this);
        // Keeps the soft keyboard closed when the editor opens.
        this.hideSoftkeyboard();
        if(mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT){
            if(mFeed != null && mFeed.person != null)
                mTextView.setText("回复@" + mFeed.person.name + ":");
        }
        else if(mType == Constants.ADD_FEED_TYPE_TRANSFER){
            // mFeed.person is dereferenced without a check here, so a transfer feed is expected to
            // carry a person.
            if(mFeed != null && mFeed.content != null && mFeed.content.body != null && mFeed.content.title != null){
                mTextView.setText(getTransferContent(mFeed.person.nick, mFeed.content.title));
                EmotionUtils.handleSymbols(this, mTextView);
                // Setting the selection to 1 and then to 0 leaves the cursor at the start, ahead
                // of the quoted chain. Position 1 exists because the prefilled text begins with
                // "//@".
                mTextView.setSelection(1);
                mTextView.setSelection(0);
            }
        }
        
        mAnimationPop = AnimationUtils.loadAnimation(this, R.anim.popup_show);
        mAnimationHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
        
        mOkButton = (Button) findViewById(R.id.ok);
        mCancelButton = (Button) findViewById(R.id.cancel);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        
        mImageThumnail = (ImageView) findViewById(R.id.pic_thumnail);
        mAsWeiboBox = (CheckBox) findViewById(R.id.comment_as_weibo);
        mAsCommentBox = (CheckBox) findViewById(R.id.transfer_as_comment);
        mAsCommentBox2 = (CheckBox) findViewById(R.id.transfer_as_comment2);
        // Counts the visible checkboxes. Each extra box adds bottom padding further down, so the
        // text does not run under them.
        int num = 0;
        if(mType == Constants.ADD_FEED_TYPE_COMMON){
            mAsWeiboBox.setVisibility(CheckBox.GONE);
            mAsCommentBox.setVisibility(CheckBox.GONE);
            mAsCommentBox2.setVisibility(CheckBox.GONE);
        }
        else if(mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT || mType == Constants.ADD_FEED_TYPE_REPLY){
            num = 0;
            if(mFeed != null && mFeed.type == Constants.FEED_TYPE_WEIBO){
                mAsWeiboBox.setVisibility(CheckBox.VISIBLE);
                num++;
            }
            else
                mAsWeiboBox.setVisibility(CheckBox.GONE);
            mAsCommentBox.setVisibility(CheckBox.GONE);
            mAsCommentBox2.setVisibility(CheckBox.GONE);
        }
        else{
            mAsWeiboBox.setVisibility(CheckBox.GONE);
            if(mFeed.content.body != null){ 
                mAsCommentBox2.setText(getString(R.string.transfer_as_comment) 
                        + " " + mFeed.person.name 
                        + " " + getString(R.string.transfer_as_comment2));
                mAsCommentBox2.setVisibility(CheckBox.VISIBLE);
                num++;
            }
            else{
                mAsCommentBox2.setVisibility(CheckBox.GONE);
            }
            // Uses bodyUserName unless it is null or the literal text "null", in which case the
            // feed person's name is used.
            mAsCommentBox.setText(getString(R.string.transfer_as_comment) 
                    + " " + 
                    (mFeed.content.bodyUserName == null || mFeed.content.bodyUserName.equals("null") ? 
                mFeed.person.name : mFeed.content.bodyUserName)
                 + " " + getString(R.string.transfer_as_comment2));
            // This box is always shown for reprints, so num ends as 1 or 2 here.
            mAsCommentBox.setVisibility(CheckBox.VISIBLE);
            num++;
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        mHdpi = dm.widthPixels > 320 ? true : false;
        // The top padding is 37 or 27 depending on width. The bottom padding grows with num: a
        // wide screen with two boxes gets a bottom of 82, and a narrow one gets 56.
        if(mHdpi){
            if(num == 0)
                mTextView.setPadding(6, 37, 6, 2);
            else if(num == 1)
                mTextView.setPadding(6, 37, 6, 42);
            else
                mTextView.setPadding(6, 37, 6, 82);
        }            
        else{            
            if(num == 0)
                mTextView.setPadding(6, 27, 6, 2);
            else if(num == 1)
                mTextView.setPadding(6, 27, 6, 29);
            else
                mTextView.setPadding(6, 27, 6, 56);
        }
    }
    /**
     * Hides the soft keyboard using the text field's window token.
     */
    private void hideSoftkeyboard() {
        InputMethodManager input=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
    }

    
    
    @Override
    public void onResume(){
        super.onResume();
    }
    
    private String getTransferContent(String name, FeedMessage feedMessage){
        String ret = "";
        if(feedMessage != null){
            ret += "//@" + name + ": ";
            FeedMessage body = feedMessage;
            do {
                if(body.type == 1)
                    ret += "@" + body.userNick;
                else
                    ret += body.content;
                body = body.next;
            } while (body != null);
        }
        return ret;
    }
    
    /**
     * The button's selected state mirrors the panel. On hide, visibility is set to GONE right
     * after the hide animation starts. On show, it is made visible before the pop animation
     * starts.
     */
    private void toggleEmotionPannel() {
        if(mEmotionGrid.getVisibility() == GridView.VISIBLE){
            mEmotionGrid.clearAnimation();
            mEmotionGrid.startAnimation(mAnimationHide);
            mEmotionGrid.setVisibility(GridView.GONE);
            mEmotionButton.setSelected(false);
        } else {
            mEmotionGrid.setVisibility(GridView.VISIBLE);
            mEmotionGrid.clearAnimation();
            mEmotionGrid.startAnimation(mAnimationPop);
            mEmotionButton.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Also receives the three buttons of the picture chooser dialog, because onCreateDialog
        // registers this activity as their listener.
        switch(v.getId()){
        case R.id.emotion_pop:
            toggleEmotionPannel();
            break;
        case R.id.add_pic:
            showDialog(DIALOG_PIC_METHOD);
            break;
        case R.id.ok:
            addMicroblog();
            break;
        case R.id.cancel:
            finish();
            break;
        case R.id.choose_photo:
            // The chooser is dismissed before the picker or camera is launched.
            dismissDialog(DIALOG_PIC_METHOD);
            addPicture();
            break;
        case R.id.take_photo:
            dismissDialog(DIALOG_PIC_METHOD);
            takePicture();
            break;
        case R.id.take_cancel:
            dismissDialog(DIALOG_PIC_METHOD);
            break;
        }
    }
    
    /**
     * Starts the system image picker. Its result comes back to onActivityResult under
     * SELECT_IMAGE.
     */
    private void addPicture(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SELECT_IMAGE);
    }
    
    /**
     * Clears any file left at the fixed temp path and creates an empty one, so the camera writes
     * into a fresh file. If the file still does not exist, for example because creation failed, an
     * error toast is shown and no camera is launched.
     */
    private void takePicture(){
        File tmpFile = new File(Constants.TMPFILE_PATH);
        if(tmpFile.exists())
            tmpFile.delete();
            
        if(!tmpFile.exists()){
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
            }
        }
        
        if(!tmpFile.exists()){
            Toast.makeText(this, "错误, 请插入SD卡", Toast.LENGTH_LONG).show();
            return;
        }
        
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the image into the temp file, so onActivityResult
        // reads it from that path and not from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
        startActivityForResult(intent, TAKE_IMAGE);
    }    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled or failed result matches neither branch, so any earlier selection stays in
        // place.
        if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
            mSelectedImageUri = data.getData();
            showThumnailImage();
        }
        else if(requestCode == TAKE_IMAGE && resultCode == RESULT_OK) {
            // The capture is copied into the media store and the temp file is then deleted. The
            // content URI returned by the store becomes the selection. If the file cannot be
            // found, mSelectedImageUri keeps its earlier value.
            File imageFile = new File(Constants.TMPFILE_PATH);
            try {
                String inserted = MediaStore.Images.Media.insertImage(
                        this.getContentResolver(), 
                        imageFile.getAbsolutePath(), 
                        null, null);
                // null when the media store refused the picture: there is then none to send.
                mSelectedImageUri = inserted == null ? null : Uri.parse(inserted);
                imageFile.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            showThumnailImage();
        }
    }
    
    /**
     * When getThumbnailIcon returns null, the view is still made visible with whatever drawable it
     * already held.
     */
    private void showThumnailImage(){
        if(mSelectedImageUri != null){
            Drawable drawable = getThumbnailIcon();
            if(drawable != null){
                mImageThumnail.setImageDrawable(drawable);
            }
            mImageThumnail.setVisibility(ImageView.VISIBLE);
        }
        else{
            mImageThumnail.setVisibility(ImageView.GONE);
        }
    }
    
    /**
     * Two jobs share one stream. If the image exceeds UPLOAD_MAX_SIZE on either side, a
     * downsampled copy is written to the temp file and mSelectedImageUri is pointed at it. Then a
     * small preview is decoded, aiming at SAMPLE_SIZE. The bounds pass reads only the header, and
     * the stream is rewound with reset where marking is supported, or reopened where it is not.
     */
    private Drawable getThumbnailIcon() {
        
        // If image is too large, scale down the origin image and store
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream input = null;
        try {
            input = this.getContentResolver().openInputStream(mSelectedImageUri);
        }
        catch(FileNotFoundException e) {
            // No picture to show.
            return null;
        }
        // The mark is set before the first read, so a reset goes back to the start of the image.
        boolean markSupport = input.markSupported();
        if (markSupport) {
            input.mark(Integer.MAX_VALUE);
        }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The sample
        // sizes below are computed from these values.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        
        Bitmap bitmap = null;
        // A stream that cannot be rewound is closed here and reopened before each later decode.
        if (!markSupport) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
        // Example: a 2048x1536 picture exceeds 1024. computeSampleSize returns 1, so it is decoded
        // at full size, and saveMiniThumbData then scales it to 768x576.
        if (options.outHeight > UPLOAD_MAX_SIZE || options.outWidth > UPLOAD_MAX_SIZE) {
            if (markSupport) {
                try {
                    input.reset();
                } catch (IOException e) {
                }
            }
            else {
                try {
                    input = this.getContentResolver().openInputStream(mSelectedImageUri);
                }
                catch(FileNotFoundException e) {
                }
            }
            options.inSampleSize = computeSampleSize(options, UPLOAD_MAX_SIZE);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(input, null, options);
            
            try {
                // This is the same path the camera uses. onActivityResult has already deleted the
                // camera file before calling showThumnailImage, so reusing the path here does not
                // clash.
                File tmpFile = new File(Constants.TMPFILE_PATH);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                
                if (!tmpFile.exists()) {
                    tmpFile.createNewFile();
                }
                
                if (tmpFile.exists()) {
                    FileOutputStream out = new FileOutputStream(tmpFile);
                    MessageEditorActivity.this.saveMiniThumbData(bitmap, out);
                    out.close();
                    // From here the selection points at the smaller copy, so both the reopen below
                    // and the upload use that file.
                    mSelectedImageUri = Uri.fromFile(tmpFile);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
        }
        
        // Preview example: for 600x400 the ratios are 4 and 2. The width check keeps 4 because
        // 600/4 = 150 is not below 150, and the height check lowers it to 3 because 400/4 = 100
        // is. So the preview decodes at about 200x133.
        options.inSampleSize = computeSampleSize(options, MessageEditorActivity.SAMPLE_SIZE);
        if (markSupport) {
            try {
                input.reset();
            }
            catch (IOException e) {
            }
        }
        else {
            // The reopen reads mSelectedImageUri, which may now be the downscaled temp copy
            // instead of the picked image.
            try {
                // The stream opened for the downscaled copy, if any, is done with.
                input.close();
                input = this.getContentResolver().openInputStream(mSelectedImageUri);
            }
            catch(IOException e) {
            }
        }
        
        options.inJustDecodeBounds = false;
        // The decode can return null on unreadable data, and that null is still wrapped in the
        // returned drawable.
        bitmap = BitmapFactory.decodeStream(input, null, options);
        try {
            input.close();
        } catch (IOException e) {
        }
        
        return new BitmapDrawable(bitmap);
      }
    
    /**
     * Scales the bitmap so its longer side becomes MINI_THUMB_TARGET_SIZE, using height when the
     * sides are equal, and writes it as PNG. For example, 2048x1536 gives a scale of 0.375 and a
     * result of 768x576. The source bitmap is recycled, so callers must not use it afterwards.
     * Zero sides are bumped to 1 to avoid dividing by zero.
     */
    private void saveMiniThumbData(Bitmap source, OutputStream out) {
        if (source != null) {
            Matrix matrix = new Matrix();
            int w = source.getWidth(), h = source.getHeight();
            w = (w == 0 ? 1 : w);
            h = (h == 0 ? 1 : h);
            float scale = 0.0f;
            if (source.getWidth() > source.getHeight()) {
                scale = (float) MINI_THUMB_TARGET_SIZE / w;
            }
            else {
                scale = (float) MINI_THUMB_TARGET_SIZE / h;
            }
            matrix.setScale(scale, scale);
            Bitmap miniThumbnail = Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
            source.recycle();
            miniThumbnail.compress(Bitmap.CompressFormat.PNG, 75, out);
            miniThumbnail.recycle();
        }
    }
    
    /**
     * Starts from the larger whole-number ratio of size to target. For each side above the target,
     * it steps the ratio down by one if dividing by it would drop that side below the target.
     * Example: 2048x1536 against 1024 gives ratios 2 and 1. The width keeps 2, but 1536/2 = 768 is
     * below 1024, so the result is 1. targetSize must not be zero.
     */
    private int computeSampleSize(BitmapFactory.Options options, int targetSize) {
        int w = options.outWidth;
        int h = options.outHeight;
        int ws = w / targetSize;
        int hs = h / targetSize;
        int initialSize = Math.max(ws, hs);
        int resizeScale = 1;
        // A ratio of 1 or less means no subsampling. The checks below only act while the ratio is
        // above 1, so 1 is returned.
        if (initialSize <= 1) {
            resizeScale = 1;
        }
        else if (initialSize > 1 && w > targetSize) {
            if (w / initialSize < targetSize) {
                initialSize--;
            }
        }

        if (initialSize > 1 && h > targetSize) {
            if (h / initialSize < targetSize) {
                initialSize--;
            }
        }

        if (initialSize > 1) {
            resizeScale = initialSize;
        }
        return resizeScale;
    }
    
    /**
     * Refuses to send when there is neither text nor picture. A picture-only post gets a fixed
     * default text. The type then chooses between a new post, a comment or reply, and a reprint.
     */
    private void addMicroblog(){
        String content = mTextView.getText().toString();
        
        if(content.length() == 0 && mSelectedImageUri == null)
            Toast.makeText(this, "内容为空", Toast.LENGTH_SHORT).show();
        else{
            if(content.length() == 0)
                content = "发表了相片";
            if(mType == Constants.ADD_FEED_TYPE_COMMON){
                addMicroblogRequest(content);
            }
            else if(mType == Constants.ADD_FEED_TYPE_REPLY || mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT){
                addAddCommentRequest(content);
            }
            else{
                addReprintRequest(content);
            }
        }
    }
    
    /**
     * Inserts the emotion code at the cursor only if the text then stays within 210 characters.
     * The code is then covered with an ImageSpan showing its icon at 88% size. Index pos must
     * refer to the same emotion in mSymbols and mThumbIds.
     */
    private void insertSymbol(int pos) {
        String symobl = mSymbols[pos];
        Editable edit = mTextView.getEditableText();
        if (edit.length() + symobl.length() <= 210) {
            // With no cursor the selection start is negative, so the code goes at the front.
            int where = mTextView.getSelectionStart();
            if (where < 0) {
                where = 0;
            }
            edit.insert(where, symobl);

            // Built from the current text, so spans from earlier insertions carry over and only
            // the new one is added.
            SpannableString spanString = new SpannableString(
                    mTextView.getText());
            Drawable icon = getResources().getDrawable(mThumbIds[pos]);
            icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * 0.88f),
                    (int) (icon.getIntrinsicHeight() * 0.88f));
            ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
            spanString.setSpan(imageSpan, where, where + symobl.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Replacing the text fires onTextChanged, which refreshes the word count.
            mTextView.setText(spanString);
            // Places the cursor right after the inserted code.
            mTextView.setSelection(where + symobl.length());
        }
    }
    
    /**
     * Feeds the emotion grid with one cell per entry in mThumbIds. The position serves as both
     * item and id, and the clicked position indexes mSymbols in insertSymbol.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mThumbIds.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled cells are reused as they are, and only their image is swapped.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                // Fixed 35x35 pixel cells with 2 pixels of padding, center-cropped.
                imageView.setLayoutParams(new GridView.LayoutParams(35, 35));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(2, 2, 2, 2);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(mThumbIds[position]);
            return imageView;
        }
    }

    // references to our images
    public static final int[] mThumbIds = { 
            R.drawable.emotion_0fixed,
            R.drawable.emotion_2fixed, R.drawable.emotion_1fixed,
            R.drawable.emotion_3fixed, R.drawable.emotion_5fixed,
            R.drawable.emotion_4fixed, R.drawable.emotion_39fixed,
            R.drawable.emotion_67fixed, R.drawable.emotion_15fixed,
            R.drawable.emotion_10fixed, R.drawable.emotion_68fixed,
            R.drawable.emotion_19fixed, R.drawable.emotion_14fixed,
            R.drawable.emotion_26fixed, R.drawable.emotion_25fixed,
            R.drawable.emotion_47fixed, R.drawable.emotion_48fixed,
            R.drawable.emotion_49fixed, R.drawable.emotion_30fixed,
            R.drawable.emotion_33fixed, R.drawable.emotion_42fixed,
            R.drawable.emotion_41fixed, R.drawable.emotion_38fixed,
            R.drawable.emotion_43fixed, R.drawable.emotion_37fixed,
            R.drawable.emotion_56fixed, R.drawable.emotion_57fixed,
            R.drawable.emotion_60fixed, R.drawable.emotion_64fixed,
            R.drawable.emotion_65fixed, R.drawable.emotion_71fixed,
            R.drawable.emotion_12fixed, R.drawable.emotion_70fixed,
            R.drawable.emotion_72fixed, R.drawable.emotion_63fixed,
            R.drawable.emotion_40fixed };

    // references to our symbols
    public static final String[] mSymbols = { 
        "/:^_^", "/:Q", "/:^$^",
        "/:815", "/:^O^", "/:809", "/:007",
        "/:008", "/:^W^", "/:012", "/:803", "/:805", "/:814", "/:015", "/:818",
        "/:>_<", "/:018", "/:>O<", "/:?", "/:817", "/:802", "/:'\"\"",
        "/:026", "/:027", "/:028", "/:>M<", "/:>@<", "/:O", "/:808", "/:>W<",
        "/:036", "/:b", "/:O=O", "/:039", "/:P", "/:816" };

    /**
     * A plain click inserts the code and closes the panel.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        insertSymbol(position);
        toggleEmotionPannel();
    }

    /**
     * The two-argument constructor is the one layout inflation calls for the reply_text view.
     * Drawing is left to EditText.
     */
    public static class LinedEditText extends EditText {

        private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            mBackgroundPaint.setColor(Color.GRAY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * Runs on every edit, including programmatic setText and insert calls.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setWordCount();
    }
    
    /**
     * Shows the length out of 210 and trims anything beyond. The delete fires onTextChanged again,
     * which then sees 210 and stops. Example: a paste that reaches 215 briefly shows 215/210, then
     * 210/210.
     */
    private void setWordCount() {
        Editable edit = mTextView.getEditableText();
        int length = edit.length();
        mWordCount.setText(length+"/210");
        if (length > 210) {
            mTextView.getEditableText().delete(210, length);
        }
    }

    /**
     * A long click inserts without closing the panel, so several emotions can be added in a row.
     * Returning true consumes the event, so no plain click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
            long id) {
        insertSymbol(position);
        return true;
    }

    /**
     * Message codes sent from the request observers to mHandler. The first three carry a Boolean
     * outcome.
     */
    private static final int ACTION_ADD_BLOG = 1;
    private static final int ACTION_ADD_COMMENT = 2;
    private static final int ACTION_TRANSFER = 3;
    private static final int ACTION_NETWORK_ERROR = 4;

    // Id for dialog
    private static final int DIALOG_NETWORK_ERROR   = 100;
    /**
     * Dialog ids used with showDialog, dismissDialog and onCreateDialog.
     */
    private static final int DIALOG_PIC_METHOD = 200;
    
    /**
     * Request codes that tie a result in onActivityResult to the launch that asked for it.
     */
    private static final int SELECT_IMAGE = 0x2710;
    private static final int TAKE_IMAGE = 0x2711;
    
    /**
     * All sizes are in pixels. SAMPLE_SIZE is the preview target, UPLOAD_MAX_SIZE is the side
     * above which a downscaled copy is made, and MINI_THUMB_TARGET_SIZE is that copy's longer
     * side.
     */
    private static final int SAMPLE_SIZE = 150;
    private static final int UPLOAD_MAX_SIZE = 1024;
    private static final int MINI_THUMB_TARGET_SIZE = 768;
    
    /**
     * Built together with the activity, so its messages are handled on the thread that created it.
     * Each outcome case dismisses the waiting dialog, shows a toast, sets refresh flags on other
     * screens when it succeeds, and finishes the editor whether or not it succeeded.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           switch(msg.what) {
           case ACTION_ADD_BLOG:
               WaitingDialog.dismiss();
               // msg.obj must be a Boolean, or this cast throws.
               boolean result = (Boolean)msg.obj;
               if(result){
                   String text;
                   if(mType == Constants.ADD_FEED_TYPE_COMMON){
                       text = "成功发表微博";
                       PersonalPageListActivity.mFreshNeeded_new = true;
                   }
                   else if(mType == Constants.ADD_FEED_TYPE_REPLY || mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT){
                       NewEventInfoActivity.mFreshNeeded = true;
                       if(mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT)
                           text = "回复成功";
                       else
                           text = "评论成功";
                   }
                   else{
                       text = "转发成功";
                   }
                   Toast.makeText(MessageEditorActivity.this, text, Toast.LENGTH_SHORT).show();
               }
               else{
                   String text;
                   if(mType == Constants.ADD_FEED_TYPE_COMMON){
                       text = "对不起, 发表微博失败";
                   }
                   else if(mType == Constants.ADD_FEED_TYPE_REPLY || mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT){
                       if(mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT)
                           text = "对不起, 回复失败";
                       else
                           text = "对不起, 评论失败";
                   }
                   else{
                       text = "对不起, 转发失败";
                   }
                   Toast.makeText(MessageEditorActivity.this, text, Toast.LENGTH_SHORT).show();
               }
               // The editor closes after both success and failure.
               MessageEditorActivity.this.finish();
               break;
           case ACTION_ADD_COMMENT:
               WaitingDialog.dismiss();
               result = (Boolean)msg.obj;
               if(result){
                   PersonalPageListActivity.mFreshNeeded_new = true;
                   NewEventInfoActivity.mFreshNeeded = true;
                   String text; 
                   if(mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT)
                       text = "回复成功";
                   else
                       text = "评论成功";
                   
                   Toast.makeText(MessageEditorActivity.this, text, Toast.LENGTH_SHORT).show();
               }
               else{
                   String text;
                   if(mType == Constants.ADD_FEED_TYPE_REPLY_COMMENT)
                       text = "对不起, 回复失败";
                   else
                       text = "对不起, 评论失败";
                   Toast.makeText(MessageEditorActivity.this, text, Toast.LENGTH_SHORT).show();
               }
               MessageEditorActivity.this.finish();
               break;
           case ACTION_TRANSFER:
               WaitingDialog.dismiss();
               result = (Boolean)msg.obj;
               if(result){
                   NewEventInfoActivity.mFreshNeeded = true;
                   PersonalPageListActivity.mFreshNeeded_new = true;
                   Toast.makeText(MessageEditorActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
               }
               else{
                   Toast.makeText(MessageEditorActivity.this, "对不起, 转发失败", Toast.LENGTH_SHORT).show();
               }
               MessageEditorActivity.this.finish();
               break;
          // Keeps the editor open and offers the network error dialog. Any exception from
          // showDialog is swallowed.
          case ACTION_NETWORK_ERROR:
              try{
                  showDialog(DIALOG_NETWORK_ERROR);
              }
              catch(Exception e){
              }
              break;
           }
        };
    };
    
    /**
     * mOperationOnGoing blocks a second submit while a request is pending. Any observer callback
     * clears it, including one with null data and a status other than STATUS_ERROR, in which case
     * nothing is posted and the editor stays open.
     */
    private void addMicroblogRequest(String content){
        if(!mOperationOnGoing) {
            mOperationOnGoing = true;
            WaitingDialog.show(this, R.string.fabiaozhong);
            // Data order: content, then the picture URI, which is null when no picture is
            // attached.
            Request request = new Request(0L, Constants.TYPE_ADD_BLOG);
            request.setData(new Object[] { content, mSelectedImageUri});
            request.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // A non-null result goes to the result case. A null result only raises the
                    // network dialog when the status is STATUS_ERROR.
                    if(data != null) {
                        Message msg = Message.obtain(mHandler, ACTION_ADD_BLOG, data);
                        mHandler.sendMessage(msg);
                    }
                    else if (request.getStatus() == Constants.STATUS_ERROR){
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                    mOperationOnGoing  = false;
                    WaitingDialog.dismiss();
                }
             });
            // Kept for the retry button of the network error dialog.
            mCurrentRequest = request;
            mService.addMicroblog(request);
        }
    }
    
    private void addAddCommentRequest(String content){
        if(!mOperationOnGoing) {
            mOperationOnGoing = true;
            WaitingDialog.show(this, R.string.fabiaozhong);
            Request request = new Request(0L, Constants.TYPE_ADD_COMMNET);
            // Both layouts have seven entries: feed id, content, outId, two user ids, reply text
            // and weibo flag. A plain reply sends the feed person's id with 0L. A reply to a
            // comment sends feedUserId followed by the person's id.
            if(mType == Constants.ADD_FEED_TYPE_REPLY)
                request.setData(new Object[] { mFeed._id, content, mFeed.outId, mFeed.person._id, 0L, getReplyContent(), mAsWeiboBox.isChecked() ? 1 : 0});
            else
                request.setData(new Object[] { mFeed._id, content, mFeed.outId, mFeed.feedUserId, mFeed.person._id, getReplyContent(), mAsWeiboBox.isChecked() ? 1 : 0});
            request.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if(data != null) {
                        Message msg = Message.obtain(mHandler, ACTION_ADD_COMMENT, data);
                        mHandler.sendMessage(msg);
                    }
                    else if (request.getStatus()== Constants.STATUS_ERROR){
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                    mOperationOnGoing = false;
                    WaitingDialog.dismiss();
                }
              });
            mCurrentRequest = request;
            mService.addFeedComment(request);
        }
    }
    
    private void addReprintRequest(String content){
        if(!mOperationOnGoing) {
            mOperationOnGoing  = true;
            WaitingDialog.show(this, R.string.zhuanfazhong);
            Request request = new Request(0L, Constants.TYPE_REPRINT_FEED);
            long feedUserId = mFeed.person._id;
            // Stays -1 when the second box is hidden, meaning the feed has no body. Otherwise it
            // is 1 or 0 from the box.
            int reprintAsComments = -1;
            if(mAsCommentBox2.getVisibility() == CheckBox.VISIBLE){
                if(mAsCommentBox2.isChecked())
                    reprintAsComments = 1;
                else
                    reprintAsComments = 0;
            }
            // Data order: feed id, content, outId, the feed person's id, the first box as 1 or 0,
            // and reprintAsComments.
            request.setData(new Object[] { mFeed._id, content, mFeed.outId, feedUserId, mAsCommentBox.isChecked() ? 1 : 0, reprintAsComments});
            request.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if(data != null) {
                        Message msg = Message.obtain(mHandler, ACTION_TRANSFER, data);
                        mHandler.sendMessage(msg);
                    }
                    else if (request.getStatus() == Constants.STATUS_ERROR){
                        Message msg = Message.obtain(mHandler, ACTION_NETWORK_ERROR, data);
                        mHandler.sendMessage(msg);
                    }
                    mOperationOnGoing = false;
                    WaitingDialog.dismiss();
                }
              });
            mCurrentRequest = request;
            mService.rePrintFeed(request);
        }
    }
    
    /**
     * Walks mFeed.commentContent the way getTransferContent walks its chain. Type 2 nodes add
     * their text, type 1 nodes add "@" plus the nick, and other types are skipped. Example: text
     * "ok" then a mention of "b" gives "ok@b".
     */
    private String getReplyContent(){
        String ret = "";
        if(mFeed.commentContent != null){
            FeedMessage body = mFeed.commentContent;
            do {
                if(body.type == 2)
                    ret += body.content;
                else if(body.type == 1)
                    ret += "@" + body.userNick;
                body = body.next;
            } while (body != null);
        }
        return ret;
    }
    
    /**
     * The last request submitted by any of the three submit methods.
     */
    private Request mCurrentRequest;
    /**
     * Set when a submit starts and cleared by its observer, so repeated taps on OK send only one
     * request.
     */
    private boolean mOperationOnGoing = false;
    
    /**
     * The activity's managed-dialog mechanism calls this the first time each id is shown and then
     * reuses the dialog. Retry passes mCurrentRequest to mService.addMicroblog, and Cancel closes
     * the editor.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_NETWORK_ERROR:
            dialog = new AlertDialog.Builder(MessageEditorActivity.this) 
            .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.network_error_list_footer).setMessage(R.string.network_error_msg)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mService.addMicroblog(mCurrentRequest);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MessageEditorActivity.this.finish();
                    }
                }).create();
                break;
        case DIALOG_PIC_METHOD:
            // The chooser's buttons route to onClick, which dismisses this dialog before picking
            // or capturing.
            View view = LayoutInflater.from(this).inflate(R.layout.take_pic_chooser, null);
            Button btPick = (Button)view.findViewById(R.id.choose_photo);
            Button btTake = (Button)view.findViewById(R.id.take_photo);
            Button btCancel = (Button)view.findViewById(R.id.take_cancel);
            btPick.setOnClickListener(this);
            btTake.setOnClickListener(this);
            btCancel.setOnClickListener(this);
            
            dialog = new AlertDialog.Builder(this).setView(view).create();
            break;
        default:
            // Unknown ids yield no dialog.
            dialog = null;
            break;
        }
        return dialog;
    }
}
