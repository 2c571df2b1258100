package com.valsatro.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * It is serialized to/from a json string.
 */
public class AppAd {
    /**
     * The id that means no ad.
     */
    public static final int INVALID_ID = 0;
    
	/**
	 * The shown states of an ad, stored per ad id by ValsaTroUtils.
	 */
	public static final int STATUS_NEVER_SHOWN      = 0;
	public static final int STATUS_SHOWN            = 1;
	public static final int STATUS_DONT_SHOW_AGAIN  = 2;
	
    private int mId;
	private String mTitle;
	private String mTextBeforeImage;
	private String mTextAfterImage;
	private Bitmap mBitmap;
	private String mButtonPositiveText;
	private String mButtonPositiveUrl;
	private String mButtonNeutralText;
	private String mButtonNeutralUrl;
    /**
     * This is set only by createFromJSON, and only when the JSON carries "imageFile". Otherwise it
     * stays null.
     */
    private String mImageFilename = null;
	private boolean mIsUrgent;
    
    /** The name of the ad image saved in the app's files directory. */
    public static final String IMG_FILENAME = "adimg.png"; 
    
    public static class JSONKeys {
        public static final String ID                   = "id";
        public static final String TITLE                = "title";
        public static final String TEXT_BEFORE_IMAGE    = "text1";
        public static final String TEXT_AFTER_IMAGE     = "text2";
        public static final String IMAGE                = "image";
        public static final String BUTTON_POSITIVE_TEXT = "btn1text";
        public static final String BUTTON_POSITIVE_URL  = "btn1url";
        public static final String BUTTON_NEUTRAL_TEXT  = "btn2text";
        public static final String BUTTON_NEUTRAL_URL   = "btn2url";
        public static final String IS_URGENT            = "urgent";
    }

    /**
     * No validation happens here. The text/URL pairing rule is enforced only by createFromJSON.
     */
    public AppAd(
            int id,
            String title,
            String textBeforeImage,
            String textAfterImage,
            Bitmap image,
            String buttonPositiveText,
            String buttonPositiveUrl,
            String buttonNeutralText,
            String buttonNeutralUrl,
            boolean isUrgent) {
    
        mId                     = id;
        mTitle                  = title;
        mTextBeforeImage        = textBeforeImage;
        mTextAfterImage         = textAfterImage;
        mBitmap                 = image;
        mButtonPositiveText     = buttonPositiveText;
        mButtonNeutralText      = buttonNeutralText;
        mButtonPositiveUrl      = buttonPositiveUrl;
        mButtonNeutralUrl       = buttonNeutralUrl;
        mIsUrgent               = isUrgent;
    }
    
    /**
     * Creates a new {@link AppAd} from a JSON string.
     * 
     * @param jsonText The JSON string to build the ad from.
     * @param adImage An image to build the ad from. Can be null.
     * @return Returns a new instance of an AppAd or null if it can't be
     *  created from this json string.
     */
    public static AppAd createFromJSON(String jsonText, Bitmap adImage) {
        AppAd ad = null;
        
        // Any exception, including a null or malformed jsonText, ends here and leaves ad null. A
        // partially built ad is never returned.
        try {
            // Convert string to json
            JSONObject json = new JSONObject(jsonText);
            
            // id, title and text1 are required. If any is missing or has the wrong type,
            // getInt/getString throws, the catch below swallows it, and the method returns null.
            int       id            = json.getInt(JSONKeys.ID);
            String    title         = json.getString(JSONKeys.TITLE);
            String    text1         = json.getString(JSONKeys.TEXT_BEFORE_IMAGE);
            // Optional strings fall back to null rather than "", so later checks can treat null as
            // "absent".
            String    text2         = json.optString(JSONKeys.TEXT_AFTER_IMAGE, null);
            String    button1text   = json.optString(JSONKeys.BUTTON_POSITIVE_TEXT, null);
            String    button1url    = json.optString(JSONKeys.BUTTON_POSITIVE_URL, null);
            String    button2text   = json.optString(JSONKeys.BUTTON_NEUTRAL_TEXT, null);
            String    button2url    = json.optString(JSONKeys.BUTTON_NEUTRAL_URL, null);
            boolean   urgent        = json.optBoolean(JSONKeys.IS_URGENT, false);
            
            // A button label without its URL rejects the whole ad, but a URL without a label is
            // accepted and kept.
            if (button1text != null) {
                if (button1url == null) {
                    // mandatory if text is filled
                    return null;
                }
            }
            if (button2text != null) {
                if (button2url == null) {
                    // mandatory if text is filled
                    return null;
                }
            }
            
            ad = new AppAd(id, title, text1, text2, adImage,
                    button1text, button1url, button2text, button2url, urgent);
            
            // get file name
            ad.mImageFilename = json.optString("imageFile", null);
            
        } catch (Exception e) {
        }

        return ad;
    }
    
    /**
     * Returns a JSON representation of the current instance
     * or null if it can't be built.
     */
    public String toJSON() {
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // output. createFromJSON reads those fields back as null again.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put(JSONKeys.ID, mId);
            json.put(JSONKeys.TITLE, mTitle);
            json.put(JSONKeys.TEXT_BEFORE_IMAGE, mTextBeforeImage);
            json.put(JSONKeys.TEXT_AFTER_IMAGE, mTextAfterImage);
            json.put(JSONKeys.BUTTON_POSITIVE_TEXT, mButtonPositiveText);
            json.put(JSONKeys.BUTTON_POSITIVE_URL, mButtonPositiveUrl);
            json.put(JSONKeys.BUTTON_NEUTRAL_TEXT, mButtonNeutralText);
            json.put(JSONKeys.BUTTON_NEUTRAL_URL, mButtonNeutralUrl);
            // The bitmap is not serialized. Pass it separately to createFromJSON, for example via
            // loadAdImgFromDisk.
            json.put(JSONKeys.IS_URGENT, mIsUrgent);
            
        } catch (Exception e) {
            json = null;
        }
        return json != null ? json.toString() : null;
    }

    /**
     * Saves this ad's image as a PNG file in the app's files directory.
     */
    public void saveAdImgToDisk(Context context) {
        // The old file is removed first so an ad without a bitmap leaves no image from a previous
        // ad behind. There is a single fixed filename, so only one ad image exists on disk at a
        // time.
        File f = new File(context.getFilesDir(), IMG_FILENAME);
        f.delete();
        
        if (mBitmap != null) {
            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE overwrites any existing file.
                fos = context.openFileOutput(IMG_FILENAME, Context.MODE_PRIVATE);
                BufferedOutputStream bfos = new BufferedOutputStream(fos);
                // PNG is lossless, so the quality argument of 100 has no effect.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bfos);
                bfos.flush();
                // Closing the buffered stream also closes fos. The flush and close on fos that
                // follow act on an already closed stream.
                bfos.close();
                fos.flush();
                fos.close();
            } catch (Exception e) {
            } finally {
                // Closes fos also when compressing or flushing failed; closing it again does nothing.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Loads the ad's image saved by {@link #saveAdImgToDisk(Context)}.
     * Returns null if not found.
     */
    public static Bitmap loadAdImgFromDisk(Context context) {
        // This is static because the path does not depend on any instance. It reads whatever the
        // last saveAdImgToDisk call wrote, from any ad.
        File f = new File(context.getFilesDir(), IMG_FILENAME);
        if (f.exists()) {
            // decodeFile returns null if the file cannot be decoded, so a null result means either
            // "no file" or "unreadable file".
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        
        return null;
    }
    
    @Override
    public String toString() {
        return "id: " + mId + " title: " + mTitle +
               " textBeforeImage: " + mTextBeforeImage +
               " textAfterImage: " + mTextAfterImage +
               " image: " + mBitmap +
               " buttonPosText: " + mButtonPositiveText +
               " buttonPosUrl: " + mButtonPositiveUrl +
               " buttonNeuText: " + mButtonNeutralText +
               " buttonNeuUrl: " + mButtonNeutralUrl +
               " isUrgent: " + mIsUrgent;
    }
    
    public boolean isUrgent() {
        return mIsUrgent;
    }

    /** Returns the image filename or null if there isn't any. */
    public String getImageFilename() {
        return mImageFilename;
    }
    
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
    
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTextBeforeImage() {
        return mTextBeforeImage;
    }

    public void setTextBeforeImage(String textBeforeImage) {
        this.mTextBeforeImage = textBeforeImage;
    }

    public String getTextAfterImage() {
        return mTextAfterImage;
    }

    public void setTextAfterImage(String textAfterImage) {
        this.mTextAfterImage = textAfterImage;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap image) {
        this.mBitmap = image;
    }

    public String getButtonPositiveText() {
        return mButtonPositiveText;
    }

    public void setButtonPositiveText(String buttonPositiveText) {
        this.mButtonPositiveText = buttonPositiveText;
    }

    public String getButtonNeutralText() {
        return mButtonNeutralText;
    }

    public void setButtonNeutralText(String buttonNeutralText) {
        this.mButtonNeutralText = buttonNeutralText;
    }

    public String getButtonPositiveUrl() {
        return mButtonPositiveUrl;
    }

    public void setButtonPositiveUrl(String buttonPositiveUrl) {
        this.mButtonPositiveUrl = buttonPositiveUrl;
    }

    public String getButtonNeutralUrl() {
        return mButtonNeutralUrl;
    }

    public void setButtonNeutralUrl(String buttonNeutralUrl) {
        this.mButtonNeutralUrl = buttonNeutralUrl;
    }
    
}
