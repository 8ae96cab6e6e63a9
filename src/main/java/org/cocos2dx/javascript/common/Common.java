package org.cocos2dx.javascript.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Common {

    /**
     * The bitmap's PNG bytes; the bitmap is recycled afterwards when needRecycle is set.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
