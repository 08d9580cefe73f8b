package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for afinal's FinalBitmap (the afinal Android library is served by no registry): fetches an
 * image over HTTP on a background thread, decodes it with BitmapFactory and sets it on the ImageView
 * on the main thread. On any failure the view keeps what it shows.
 */
public class FinalBitmap {

    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    public void display(final View imageView, final String uri) {
        // Every call starts its own thread and downloads again, while afinal caches bitmaps in
        // memory and on disk.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try {
                        InputStream in = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    return;
                }
                // Views other than ImageView are left unchanged, while afinal sets the bitmap as
                // their background.
                if (bitmap != null && imageView instanceof ImageView) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) imageView).setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }, "FinalBitmap").start();
    }
}
