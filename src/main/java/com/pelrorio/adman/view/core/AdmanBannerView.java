package com.pelrorio.adman.view.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;

/**
 * ImageView that loads a banner from a URL, fills its parent with FIT_CENTER scaling, and forwards
 * clicks to an optional listener.
 */
public class AdmanBannerView extends ImageView implements View.OnClickListener  {

    private static final String TAG = "Adman" + "." + AdmanBannerView.class.getSimpleName();

    private String url;
    private Bitmap image;

    private OnClickListener processClick;

    /**
     * @param context
     * @param imageUrl Строка, содержащая URL картинки, которая должна быть показана в баннере
     *                 или пустая строка, если не показывать.
     * @param onClickListener View.OnClickListener на случай, если пользователь кликнет на картинке
     */
    public AdmanBannerView(Context context, String imageUrl, OnClickListener onClickListener) {
        super(context);

        url = imageUrl;

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setScaleType(ScaleType.FIT_CENTER);

        // With a null listener no click handler is set, and the view keeps ImageView's default of
        // not clickable.
        if (onClickListener != null) {
            processClick = onClickListener;
            setOnClickListener(this);
        }

    }

    public boolean isEmpty() {
        // Null and an empty string both mean no banner; prepare then runs the callback at once.
        return url == null || url.length() == 0;
    }

    public final Bitmap getBitmap() {
        return image;
    }

    /**
     * Этот метод для старта подгрузки картинки. Гарантируется, что после
     * загрузки он вызывает callback, в любом случае.
     * @param callback Runnable, который будет вызван после загрузки картинки
     */
    public void prepare(final Runnable callback) {

        if (isEmpty()) {
            if (callback != null)
                callback.run();
            return;
        }

        BitmapLoader loader = new BitmapLoader();
        loader.GET(url, new ICallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap data) {
                Log.d(TAG, "Load banner image success");
                image = data;
                // Setting the bitmap is posted to the main looper. The callback below runs right
                // away, possibly before the image is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AdmanBannerView.this.setImageBitmap(image);
                    }
                });

                if (callback != null)
                    callback.run();
            }

            @Override
            public void onFail(Throwable throwable) {
                Log.e(TAG, "Load banner image failed", throwable);
                // The callback runs on failure too, so the caller always continues; image stays
                // null.
                if (callback != null)
                    callback.run();
            }
        });
    }

    public void dispose() {
        // The bitmap is dropped at once, but cleared from the view and recycled together on the
        // UI thread, so no draw in between meets a recycled bitmap.
        final Bitmap disposed = image;
        image = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(null);
                // The null check makes a second dispose, or one before any load, a no-op for the
                // bitmap.
                if (disposed != null) {
                    disposed.recycle();
                }
            }
        });
    }

    //
    // from View.OnClickListener

    @Override
    public void onClick(View v) {
        if (processClick != null)
            processClick.onClick(v);
    }

}
