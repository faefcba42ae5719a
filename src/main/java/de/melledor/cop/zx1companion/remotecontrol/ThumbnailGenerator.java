/*
 * Decodes an image file on a background thread into a round square bitmap whose side comes from a
 * dimension resource, and hands it to a callback on the main thread. request queues a message on a
 * BackgroundHandler whose thread calls handleMessage. The decoded result is posted through a
 * main-looper Handler to deliver. release cancels pending deliveries, stops the thread and clears
 * the callback, so a result that finishes later is dropped. Only the newest request that has not
 * started yet is kept.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.core.BackgroundHandler;
import app.core.Logger;

import de.melledor.cop.zx1companion.R;

import java.io.File;

class ThumbnailGenerator implements Handler.Callback
{
    /**
     * The bitmap is null when decoding fails, and the receiver takes ownership of a non-null one.
     */
    interface ThumbnailCallback
    {
        /**
         * Вызвается с основного (не фонового) потока
         */
        void onThumbnailReady(Bitmap bitmap);
    }

    boolean request(File file)
    {
        // Example: if A is being decoded when B and then C are requested, B is removed before it
        // runs, so only A and C produce callbacks.
        handlerThread.removeMessages(MSG_REQUEST);
        return handlerThread.sendMessage(MSG_REQUEST, file);
    }

    @Override
    public boolean handleMessage(Message message)
    {
        if(message.what==MSG_REQUEST)
        {
            File file = (File)message.obj;
            Bitmap bitmap = decodeThumbnail(file);
            Logger.debug(TAG, "Thumbnail ready for "+file.getAbsolutePath());
            // A null bitmap is posted too, so every handled request produces one callback while
            // the callback is set.
            handler.post(() -> deliver(bitmap));
            return true;
        }
        return false;
    }

    /**
     * Освободить все используемые ресурсы
     */
    void release()
    {
        // Removes deliveries already posted to the main thread but not yet run.
        handler.removeCallbacksAndMessages(null);
        handlerThread.stop();

        // A decode still running can post afterwards; deliver then finds no callback and drops the
        // result.
        callback = null;
    }

    ThumbnailGenerator(Context ctx, ThumbnailCallback callback)
    {
        handlerThread.setCallback(this);
        handlerThread.start();

        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;

        // Side length in pixels of the square thumbnail.
        this.size = ctx.getResources().getDimensionPixelOffset(R.dimen.live_btn_bar_total_height);
    }

    private Bitmap decodeThumbnail(final File file)
    {
        try
        {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(bitmap!=null)
            {
                // Both sides are scaled to size without keeping the aspect ratio, so a 400x300
                // image is stretched into a square.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, /*filter*/ false);
                // If the bitmap already has the target size, createScaledBitmap may return the
                // same object, which must not be recycled.
                if(scaled!=bitmap)
                    bitmap.recycle();
                return toCircle(scaled);
            }
            else
                Logger.error(TAG, "Failed to handle thumbnail for "+file);
        }
        catch(OutOfMemoryError e)
        {
            // An out-of-memory error while decoding or scaling is logged, and the method returns
            // null.
            Logger.exception(TAG, "Failed to process thumbnail", e);
        }

        return null;
    }

    private void deliver(Bitmap bitmap)
    {
        if(callback != null)
            callback.onThumbnailReady(bitmap);
    }

    /**
     * Обрезать миниатюру по кругу
     */
    private Bitmap toCircle(Bitmap bitmap)
    {
        if(bitmap!= null)
        {
            // ARGB_8888 keeps alpha, so the area outside the circle stays transparent.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setAntiAlias(true);

            Canvas c = new Canvas(output);
            // The radius is half the width; the input is square, so the circle touches all four
            // edges.
            c.drawCircle(bitmap.getWidth()/2f, bitmap.getHeight()/2f, bitmap.getWidth()/2f, paint);

            // The square source is recycled here; only the circular output leaves this method.
            bitmap.recycle();
            return output;
        }
        return null;
    }

    private static final String TAG = "ThumbnailHandler";

    private static final int MSG_REQUEST = 1;                       // запрос на расшифровку иконки превью

    /**
     * Background thread that runs handleMessage; it is created in the instance initializer and
     * started in the constructor.
     */
    private final BackgroundHandler handlerThread;

    /**
     * Main-looper handler used only to post results to deliver.
     */
    private final Handler handler;

    private ThumbnailCallback callback;                             // к кому вернуть результат

    private final int size;                                         // размер миниатюры
    {
        handlerThread = new BackgroundHandler("ThumbnailHandler");
    }
}
