/*
 * Draws an HSV colour picker: a ring drawn from ovalRect and ovalPaint, and inside it a
 * saturation/value square for the current hue, built from 101 horizontal gradient strips. Each
 * touch is classed as a ring or square hit by its distance from the centre. A ring drag
 * interpolates a colour from hueColors by angle and keeps its hue. A square drag builds a colour
 * from that hue plus the touch x and y. Each pick is stored in selectedColor and passed to
 * ColorPreviewHelper with the listener's owner, preview and label, so listener must be set before
 * any touch arrives.
 */
package jp.co.gartalin.refills.view;

import ui.ColorChangeListener;
import ui.ColorPreviewHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    /**
     * Seven stops whose first and last are both red, so angle 0 and angle 1 give the same colour;
     * the touch code splits the circle into six equal segments between neighbouring stops.
     */
    public final int[] hueColors = new int[]{
            0xFFFF0000,
            0xFFFF00FF,
            0xFF0000FF,
            0xFF00FFFF,
            0xFF00FF00,
            0xFFFFFF00,
            0xFFFF0000,
    };
    /**
     * Hue in degrees that onDraw paints the square for; the ring branch sets it, and the square
     * branch reads it.
     */
    public float hue = 0f;
    public Paint ovalPaint;
    public RectF ovalRect;
    public RectF squareRect;
    public int selectedColor;
    public ColorChangeListener listener;
    public int radius; // 色相環の外周半径
    public int ringWidth; // 色相環の幅
    /**
     * Records which area the current gesture started in: set at ACTION_DOWN and cleared at
     * ACTION_UP. A drag updates the colour only while it stays inside that same area.
     */
    public boolean touchingRing = false;
    public boolean touchingSquare = false;
    public Paint linePaint;
    /**
     * Vertical origin for touch coordinates: onTouchEvent subtracts it from y, while x is measured
     * from radius.
     */
    public int centerY;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clamps before converting: a hue at or above 360 becomes 359, a negative hue becomes 0, and
     * sat and val are held in 0..1. For example, (360, 1.2, -0.1) converts as (359, 1, 0).
     */
    public static int hsvToColor(float hue, float sat, float val) {
        if (hue >= 360f) {
            hue = 359f;
        } else if (hue < 0f) {
            hue = 0f;
        }
        if (sat > 1f) {
            sat = 1f;
        } else if (sat < 0f) {
            sat = 0f;
        }
        if (val > 1f) {
            val = 1f;
        } else if (val < 0f) {
            val = 0f;
        }

        return Color.HSVToColor(new float[]{hue, sat, val});
    }

    public int getSelectColor() {
        return this.selectedColor;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // 中心点に原点移動
        canvas.translate(this.radius, this.radius);

        canvas.drawOval(this.ovalRect, this.ovalPaint);

        // Each pass draws one strip at val = i/100, from the top (0, black) to the bottom (1).
        // Each of the 101 strokes is 2% of the square's height, so the strips overlap and leave no
        // gaps.
        for (int i = 0; i <= 100; i += 1) {
            float val = 0.01f * i;

            // Eleven evenly spaced stops from saturation 0.0 on the left to 1.0 on the right; j/10
            // maps j = 0..100 onto indexes 0..10.
            int[] colors = new int[11];
            for (int j = 0; j <= 100; j += 10) {
                float sat = 0.01f * j;
                colors[j / 10] = hsvToColor(this.hue, sat, val);
            }

            LinearGradient gradient = new LinearGradient(this.squareRect.left, 0, this.squareRect.right, 0, colors, null, Shader.TileMode.CLAMP);
            this.linePaint.setShader(gradient);
            this.linePaint.setStrokeWidth(this.squareRect.height() * 0.02f);
            canvas.drawLine(this.squareRect.left, this.squareRect.top + val * this.squareRect.height(), this.squareRect.right, this.squareRect.top + val * this.squareRect.height(), this.linePaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // 中心からのx座標、y座標の移動距離算出
        float x = ev.getX() - this.radius;
        float y = ev.getY() - this.centerY;

        // 中心点と選択地点の距離を求める
        float distance = (float) Math.sqrt(x * x + y * y);

        boolean touchedRing = false;
        boolean touchedSquare = false;
        // Only points within the outer radius count. The band from radius - ringWidth out to
        // radius is the ring. A point inside that band is a square hit only if it also lies within
        // squareRect, in centre-relative coordinates.
        if (distance <= this.radius) {
            // 色相環の中をタッチした
            if (distance > this.radius - this.ringWidth) {
                touchedRing = true;
            } else if (x >= this.squareRect.left && x <= this.squareRect.right && y >= this.squareRect.top && y <= this.squareRect.bottom) {
                touchedSquare = true;
            }
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchingRing = touchedRing;
                this.touchingSquare = touchedSquare;
            // ACTION_DOWN has no break, so a press records its area and then picks a colour at
            // once, just as a move would.
            case MotionEvent.ACTION_MOVE:
                // 色相環の中ならば
                if (this.touchingRing && touchedRing) {
                    // 角度算出
                    float angle = (float) Math.atan2(y, x) / (2f * (float) Math.PI);

                    if (angle < 0f) {
                        angle = 1f + angle;
                    }

                    int c = 0;
                    if (angle <= 0f) {
                        c = this.hueColors[0];
                    } else if (angle >= 1f) {
                        c = this.hueColors[this.hueColors.length - 1];
                    } else {
                        // Example: angle 0.75 gives p = 6 × 0.75 = 4.5, so i = 4 and the fraction
                        // is 0.5 between green and yellow. The result is red 128, green 255, blue
                        // 0. The two checks above keep i + 1 inside the array.
                        float p = (this.hueColors.length - 1) * angle;
                        int i = (int) p;
                        p -= i;

                        int c0 = this.hueColors[i];
                        int c1 = this.hueColors[i + 1];
                        int a = Math.round((Color.alpha(c1) - Color.alpha(c0)) * p) + Color.alpha(c0);
                        int r = Math.round((Color.red(c1) - Color.red(c0)) * p) + Color.red(c0);
                        int g = Math.round((Color.green(c1) - Color.green(c0)) * p) + Color.green(c0);

                        int b = Math.round(p * (Color.blue(c1) - Color.blue(c0))) + Color.blue(c0);
                        c = Color.argb(a, r, g, b);
                    }

                    this.selectedColor = c;

                    // 選択した色をHSVに変換する
                    float[] hsv = new float[3];
                    // Only the hue is kept from the picked colour; the invalidate below redraws
                    // the square at that hue.
                    Color.colorToHSV(this.selectedColor, hsv);

                    this.hue = hsv[0];

                    // 色選択時のlistenerを実行する
                    ColorPreviewHelper.updatePreview(this.listener.owner, this.listener.preview, this.listener.label, this.selectedColor);

                    this.invalidate();
                } else if (this.touchingSquare && touchedSquare) {
                    // The touch position within squareRect gives sat from left to right and val
                    // from top to bottom. A touch a quarter of the way across and halfway down
                    // yields sat 0.25 and val 0.5; hsvToColor clamps anything outside. This branch
                    // doesn't invalidate, because the square's look is unchanged.
                    float sat = (x - this.squareRect.left) / this.squareRect.width();
                    float val = (y - this.squareRect.top) / this.squareRect.height();

                    this.selectedColor = hsvToColor(this.hue, sat, val);

                    // 色選択時のlistenerを実行する
                    ColorPreviewHelper.updatePreview(this.listener.owner, this.listener.preview, this.listener.label, this.selectedColor);
                }
                break;
            // Release ends the gesture, so a later move needs a new ACTION_DOWN before it picks a
            // colour; the empty default is then reached by fallthrough.
            case MotionEvent.ACTION_UP:
                this.touchingRing = false;
                this.touchingSquare = false;
            default:
        }

        // Returning true for every event, including touches outside both areas, keeps the move and
        // up events of the gesture coming to this view.
        return true;
    }

}
