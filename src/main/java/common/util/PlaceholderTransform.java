/*
 * Each call to process builds a new bitmap the size of the placeholder drawable, draws the
 * placeholder at its natural size, and then scales the whole input into a height-sized square. The
 * input is stretched to fit that square whatever its aspect ratio. The two Rects and the Paint are
 * fields reused on every call, so they are shared between calls on the same instance.
 */
package common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.belvoto.R;
import com.belvoto.imageloader.core.BitmapProcessor;

/**
 * Draws the bitmap into a centered square on top of the empty-movie placeholder icon.
 */
public final class PlaceholderTransform extends BitmapProcessor {
    
    private Resources resources;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Paint paint = new Paint();
    
    public PlaceholderTransform(Resources resources) {
        this.resources = resources;
    }
    
    @Override
    public final Bitmap process(Bitmap bitmap) {
        final Drawable drawable = resources.getDrawable(R.drawable.icon_movie_empty);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // ARGB_8888 keeps transparency; an opaque placeholder can use RGB_565, which uses half the
        // memory per pixel.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        final Bitmap result = Bitmap.createBitmap(w, h, config);
        
        // Example: a 120x90 placeholder gives left = 15 and a destination of (15, 0, 105, 90). If
        // the placeholder is taller than wide, left is negative and the square extends past both
        // sides.
        int left = (w - h) / 2;
        dstRect.set(left, 0, left + h, h);
        
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        
        // The whole source bitmap is mapped onto the square.
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        return result;
    }
}
