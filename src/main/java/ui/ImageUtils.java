package ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;
import java.io.InputStream;

import app.core.Logger;

/**
 * Reads and scales the downloaded picture for the preview: size and EXIF rotation without
 * decoding, sampled decoding and turning the bitmap upright.
 */
public final class ImageUtils
{
    private static final String TAG = "ImageUtils";

    private ImageUtils()
    {
    }

    /**
     * The stored size, read from the header only; null when it can't be read.
     */
    public static Size getImageSize(ContentResolver resolver, Uri uri)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri))
        {
            BitmapFactory.decodeStream(in, null, options);
        }
        catch (IOException | SecurityException e)
        {
            Logger.w(TAG, "Failed to read size of " + uri, e);
            return null;
        }
        if (options.outWidth <= 0 || options.outHeight <= 0)
        {
            return null;
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Clockwise degrees (0, 90, 180, 270) the EXIF orientation asks for; 0 when there is none.
     */
    public static int getRotation(ContentResolver resolver, Uri uri)
    {
        try (InputStream in = resolver.openInputStream(uri))
        {
            if (in == null)
            {
                return 0;
            }
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
            }
        }
        catch (IOException | SecurityException e)
        {
            Logger.w(TAG, "Failed to read rotation of " + uri, e);
            return 0;
        }
    }

    /**
     * The size as shown after turning by the degrees: 90 and 270 swap the sides.
     */
    public static Size rotateSize(Size size, int rotation)
    {
        return (rotation == 90 || rotation == 270) ? new Size(size.getHeight(), size.getWidth()) : size;
    }

    /**
     * The largest power of two that keeps both sides at least as large as the target's, so a
     * 4000x3000 picture for a 1080x810 display gives 2.
     */
    public static int calculateInSampleSize(Size size, Size target)
    {
        int inSampleSize = 1;
        while (size.getWidth() / (inSampleSize * 2) >= target.getWidth()
                && size.getHeight() / (inSampleSize * 2) >= target.getHeight())
        {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Null when the stream can't be opened or decoded.
     */
    public static Bitmap decodeBitmap(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
    {
        try (InputStream in = resolver.openInputStream(uri))
        {
            return BitmapFactory.decodeStream(in, null, options);
        }
        catch (IOException | SecurityException e)
        {
            Logger.w(TAG, "Failed to decode " + uri, e);
            return null;
        }
    }

    /**
     * Turns the bitmap clockwise by the degrees; the source is recycled when a new one is made.
     * Null stays null and 0 returns the same bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation)
    {
        if (bitmap == null || rotation == 0)
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap)
        {
            bitmap.recycle();
        }
        return rotated;
    }
}
