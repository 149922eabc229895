/*
 * Loader passes the whole response body to parse(), which decodes it as an image.
 */
package com.pelrorio.core.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrorio.core.net.Loader;

import java.io.IOException;

/**
 * Loads an image URL as a Bitmap.
 */
public class BitmapLoader extends Loader<Bitmap> {

    @Override
    protected Bitmap parse(byte[] body) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
        // decodeByteArray returns null for bytes it cannot decode, and the throw sends that case
        // down the failure path.
        if (bitmap == null)
            throw new IOException("Not an image");
        return bitmap;
    }
}
