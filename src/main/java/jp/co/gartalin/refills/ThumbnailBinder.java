/*
 * Runnable that DayView's thumbnail loader posts to an image view; run executes on the UI thread
 * and sets the loaded bitmap on that ImageView, scaled to fit the view.
 */
package jp.co.gartalin.refills;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ThumbnailBinder implements Runnable
{
    public final ImageView imageView;

    public final Bitmap bitmap;

    public ThumbnailBinder(final ImageView imageView, final Bitmap bitmap)
    {
        super();
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    /**
     * UIスレッドでサムネイルを設定する。
     */
    @Override
    public final void run()
    {
        this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.imageView.setImageBitmap(this.bitmap);
    }

}
