/*
 * Stand-in for fr.tvbarthel.lib.blurdialogfragment.BlurDialogEngine, which no registry serves: a
 * small working replacement with the members NotifyPermissionStatus calls. onResume lays a blurred,
 * down-scaled copy of what the activity shows over the activity, behind the dialog; onDismiss takes
 * it away. The RenderScript, debug and action-bar settings are taken and not used.
 */
package fr.tvbarthel.lib.blurdialogfragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class BlurDialogEngine {

    private Activity mHoldingActivity;
    private ImageView mBlurredView;
    private int mBlurRadius = 4;
    private float mDownScaleFactor = 4.0f;

    public BlurDialogEngine(Activity holdingActivity) {
        mHoldingActivity = holdingActivity;
    }

    public void setBlurRadius(int radius) {
        mBlurRadius = radius;
    }

    public void setDownScaleFactor(float factor) {
        mDownScaleFactor = factor;
    }

    public void debug(boolean enable) {
    }

    public void setBlurActionBar(boolean blurActionBar) {
    }

    public void setUseRenderScript(boolean useRenderScript) {
    }

    /**
     * Draws the activity's window into a bitmap scaled down by the down-scale factor, blurs it
     * with the blur radius and lays it over the window, stretched back to full size.
     */
    public void onResume(boolean retainedInstance) {
        // Draws and blurs at once on the calling thread, where the library's engine blurs in a
        // background task.
        if (mBlurredView != null || mHoldingActivity == null) {
            return;
        }
        View decor = mHoldingActivity.getWindow().getDecorView();
        int width = Math.max(1, (int) (decor.getWidth() / mDownScaleFactor));
        int height = Math.max(1, (int) (decor.getHeight() / mDownScaleFactor));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1 / mDownScaleFactor, 1 / mDownScaleFactor);
        decor.draw(canvas);
        blur(bitmap, mBlurRadius);

        mBlurredView = new ImageView(mHoldingActivity);
        mBlurredView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBlurredView.setImageBitmap(bitmap);
        ((ViewGroup) decor).addView(mBlurredView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onDismiss() {
        if (mBlurredView != null) {
            ((ViewGroup) mBlurredView.getParent()).removeView(mBlurredView);
            mBlurredView = null;
        }
    }

    public void onDetach() {
        mHoldingActivity = null;
    }

    /** A box blur, along the rows and then along the columns. */
    private static void blur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // A two-pass box blur, where the library uses a stack blur or RenderScript.
        boxBlur(pixels, width, height, 1, width, radius);
        boxBlur(pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Sets each pixel of each of the lines to the mean of the pixels within radius of it on its
     * line; a line holds length pixels, step apart, and lines start lineStep apart.
     */
    private static void boxBlur(int[] pixels, int length, int lines, int step, int lineStep, int radius) {
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int j = Math.max(0, i - radius); j <= Math.min(length - 1, i + radius); j++) {
                    a += line[j] >>> 24;
                    r += (line[j] >> 16) & 0xff;
                    g += (line[j] >> 8) & 0xff;
                    b += line[j] & 0xff;
                    count++;
                }
                pixels[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
