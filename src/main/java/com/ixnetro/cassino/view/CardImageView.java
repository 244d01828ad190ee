package com.ixnetro.cassino.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixnetro.cassino.Logg;
import com.ixnetro.cassino.R;
import com.ixnetro.cassino.model.Card;

import java.util.HashMap;

/**
 * CardImageView is an ImageView which automatically sets its image to a card bitmap depending on the card provided and
 * resizes the image depending on the max dimensions provided. Scaled bitmaps are cached so the resource doesn't have
 * to be decoded each time a new view is created.
 */
public class CardImageView extends AppCompatImageView implements Cloneable {

    /**
     * Static caches shared by every instance, guarded by bitmaps itself. Keys are the image name,
     * or "notShowing" for the card back, plus the max dimensions. The heights and widths hold the
     * unscaled source size.
     */
    public static HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    public static HashMap<String, Integer> outHeights = new HashMap<String, Integer>();
    public static HashMap<String, Integer> outWidths = new HashMap<String, Integer>();
    private Bitmap bitmap;
    private int id;
    private String imgName;
    private int imgId;
    private Card card;

    private int maxHeight;
    private int maxWidth;
    private int outHeight;
    private int outWidth;

    private float scale = 1.0f;

    private boolean showing = false;
    private int notShowingId;

    public CardImageView(Context context, Card card, int maxWidth, int maxHeight) {
        super(context);

        this.card = card;
        this.imgName = "card" + this.card.getName() + this.card.getSuit();
        // getIdentifier returns 0 when no drawable has this name.
        imgId = this.getResources().getIdentifier(this.imgName, "drawable", "com.ixnetro.cassino");

        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        notShowingId = R.drawable.b1fv;

        this.setScaleType(ImageView.ScaleType.FIT_START);
        setBitmap();
    }

    public Card getCard() {
        return card;
    }

    public String getImgName() {
        return imgName;
    }

    /**
     * Return image height.
     */
    public int getImageHeight() {
        return (int) (bitmap.getHeight() * scale);
    }

    /**
     * Return image width.
     */
    public int getImageWidth() {
        try {
            // Returns 0 instead of throwing once dispose() has set bitmap to null.
            return Math.round(bitmap.getWidth() * scale);
        }
        catch (Exception e) {
            Logg.e("cassino", "Error getting image width, maybe back button pressed while animating: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Is it showing?
     */
    public boolean getShowing() {
        return showing;
    }

    /**
     * Set showing.
     * 
     * @param showing
     */
    public void setShowing(boolean showing) {
        // Skips the cache lookup and decode when nothing changes.
        if (this.showing == showing) {
            return;
        }

        this.showing = showing;

        setBitmap();
    }

    /**
     * Set bitmap, using the cached scaled bitmap if there is one.
     */
    private void setBitmap() {
        // The max dimensions are part of the key, so one card drawn at two sizes gets two cache
        // entries.
        String cacheKey = this.imgName + "_" + maxWidth + "_" + maxHeight;

        int theImgId = imgId;

        if (showing == false) {
            cacheKey = "notShowing_" + maxWidth + "_" + maxHeight;
            theImgId = notShowingId;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        synchronized (bitmaps) {
            Bitmap b = bitmaps.get(cacheKey);
            if (b == null) {
                b = BitmapFactory.decodeResource(this.getResources(), theImgId, options);

                // Uses the smaller ratio so the image keeps its aspect ratio and fits both limits.
                // For example, a 200x300 source with a 100x100 limit scales by 0.333 to 66x100.
                float scale1 = (float) maxHeight / (float) options.outHeight;
                float scale2 = (float) maxWidth / (float) options.outWidth;
                float scale = scale1;
                if (scale2 < scale) {
                    scale = scale2;
                }
                b = Bitmap.createScaledBitmap(b, (int) (options.outWidth * scale), (int) (options.outHeight * scale),
                        false);

                // The cached bitmap is already scaled, so the getters multiply by 1.
                this.scale = 1;

                bitmaps.put(cacheKey, b);
                outHeights.put(cacheKey, options.outHeight);
                outWidths.put(cacheKey, options.outWidth);
            }

            setImageBitmap(b);
            bitmap = b;
        }

        outHeight = outHeights.get(cacheKey);
        outWidth = outWidths.get(cacheKey);
    }

    /**
     * Dispose - mainly bitmaps with it.
     */
    public void dispose() {
        // Only face-up entries are evicted, on a low-priority background thread; the shared
        // "notShowing" entries stay cached.
        this.setImageBitmap(null);

        // remove this card's cached bitmap
        if (showing) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    String cacheKey = CardImageView.this.imgName + "_" + maxWidth + "_" + maxHeight;
                    synchronized (bitmaps) {
                        Bitmap b = bitmaps.get(cacheKey);
                        if (b != null) {
                            bitmaps.remove(cacheKey);
                        }
                    }
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }

        bitmap = null;
    }
}
