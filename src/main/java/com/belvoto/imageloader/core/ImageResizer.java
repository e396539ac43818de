package com.belvoto.imageloader.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Decodes bitmaps sampled down to a requested size.
 */
public class ImageResizer extends AppConfig {
    private static final String TAG = ImageResizer.class.getSimpleName();
    /**
     * load requesting width in pixel
     */
    protected int imageWidth;
    /**
     * load requesting height in pixel
     */
    protected int imageHeight;

    public ImageResizer(Context context) {
        super(context);
    }

    /**
     * Returns null if decoding runs out of memory. With shouldScale false the file is decoded at
     * full size.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename,
                                                     int reqWidth, int reqHeight, ImageLoadOption option) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = null;
        try {
            if (option.shouldScale) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filename, options);
                options.inSampleSize = calculateInSampleSize(options, reqWidth,
                        reqHeight, option);
                options.inJustDecodeBounds = false;
            }
            bmp = BitmapFactory.decodeFile(filename, options);
        } catch (OutOfMemoryError error) {
            // Not enough memory, no bitmap is returned
        }
        return bmp;
    }

    /**
     * Decodes bitmap from a file descriptor efficiently considering the memory and
     * loading time usages
     *
     * @param fileDescriptor The file descriptor of the image data.
     * @param reqWidth       The requested width of the resulting bitmap.
     * @param reqHeight      The requested height of the resulting bitmap.
     * @return A scaled bitmap to the specified height and width.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor,
                                                           int reqWidth, int reqHeight, ImageLoadOption option) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Always samples: option.shouldScale is not consulted here, and OutOfMemoryError is not
        // caught.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, option);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * Calculates the power of 2 sample size for decoding an image to the requested size.
     *
     * @param opt       <b>BitmapFactory.Options</b> object.
     * @param reqWidth  The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     * @return The sample size.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options opt,
                                             final int reqWidth, final int reqHeight, ImageLoadOption option) {
        // Raw height and width of image
        final int height = opt.outHeight;
        final int width = opt.outWidth;
        final ImageView.ScaleType scaleType = option.scaleType;
        int inSampleSize = 1;

        // The sample size stays 1 unless both requested sides are positive and the image exceeds
        // one of them.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            // Calculate ratios of height and width to requested height and width
            final double heightRatio = height / (double) calculateTargetSize(reqHeight, reqWidth, height, width, scaleType);
            final double widthRatio = width / (double) calculateTargetSize(reqWidth, reqHeight, width, height, scaleType);

            final double inSampleRatio = Math.max(heightRatio, widthRatio);
            // The value of inSampleSize should be a power of 2
            float currentSampleize = 1;
            // Finds the largest power of two not above the ratio, so the limiting side is never
            // decoded smaller than its target. Example: 4000x3000 into 500x500 with FIT_XY gives
            // ratios 8 and 6, sample 8, decoded 500x375.
            while ((currentSampleize * 2) <= inSampleRatio) {
                currentSampleize *= 2;
            }

            inSampleSize = (int) currentSampleize;

        }

        return inSampleSize;
    }

    /**
     * Returns the size one side should reach, given the other side's request and the scale type.
     * Zero on one side means it is derived from the other side by aspect ratio.
     */
    private static int calculateTargetSize(int targetSize, int cmpSize, int currentSize,
                                           int cmpCurrentSize, ImageView.ScaleType scaleType) {
        if (targetSize == 0 && cmpSize == 0) {
            return currentSize;
        }
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            return (targetSize == 0) ? currentSize : targetSize;
        }
        if (targetSize == 0) {
            targetSize = (int) (((double) cmpSize / cmpCurrentSize) * currentSize);
            return targetSize;
        }
        if (cmpSize == 0) {
            return targetSize;
        }
        // cmpScale is the image's other-side/this-side ratio. Example: 4000x3000 into 500x500 with
        // CENTER_CROP grows the width target to 500/0.75 = 666, giving ratios 6.0 and 6.006,
        // sample 4, decoded 1000x750.
        final double cmpScale = ((double) cmpCurrentSize / currentSize);
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            if ((targetSize * cmpScale) < cmpSize) {
                targetSize = (int) (cmpSize / cmpScale);
            }
        } else { //Fitting inside for the other scale types
            // Fit inside: the target shrinks so the other side stays within its request. For
            // 4000x3000 into 500x500 the height target becomes 375, giving sample 8.
            if ((targetSize * cmpScale) > cmpSize) {
                targetSize = (int) (cmpSize / cmpScale);
            }
        }
        return targetSize;
    }

    public final void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Decodes the bitmap of a resource.
     *
     * @param data The resource id of the bitmap.
     * @return The resized bitmap, or null if resizing failed.
     */
    @Override
    protected Bitmap processBitmap(Object data, ImageLoadOption option) {
        // data must be an integer resource id; anything else throws NumberFormatException.
        final int resId = Integer.parseInt(String.valueOf(data));
        final Resources resources = this.resources;
        final int dw = imageWidth;
        final int dh = imageHeight;
        final ImageCache imageCache = this.imageCache;

        // Calculate inSampleSize
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (option.shouldScale) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = calculateInSampleSize(options, dw, dh, option);
            // Decode to a mutable bitmap so that a reusable bitmap can be used
            if (ImageLoaderUtils.canReuseBitmap()) {
                options.inMutable = true;
                if (imageCache != null) {
                    Bitmap inBitmap = imageCache.getReusableBitmap(options);
                    if (inBitmap != null) {
                        options.inBitmap = inBitmap;
                    }
                }
            }
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
        }
        // With shouldScale false, no sampling or bitmap reuse is applied.
        return BitmapFactory.decodeResource(resources, resId, options);
    }

}
