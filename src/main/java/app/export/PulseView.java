/*
 * Draws the location icon in a fixed 124 dp square, rotated by the public rotation field. While
 * the Map host's autoFollow is on, it also draws a repeating ring that grows from the centre and
 * fades. onDraw always ends with invalidate, so the view redraws continuously. The constructor
 * casts its Context to Map, so the view must be created by that activity.
 */
package app.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.torlenex.android.pedometer.Map;
import com.torlenex.android.pedometer.R;

public class PulseView extends View {

    private Bitmap icon;
    private Paint paint;
    private float viewSize;
    private float viewHeight;
    private float maxRadius;
    private int strokeWidth;
    private int iconSize;
    private double pulseOffset = 0;
    private long lastFrameTime;
    public float circleRadius;
    public float rotation = 0;
    private Context context;
    private Map map;


    public PulseView(Context context) {
        super(context);
        this.context = context;
        map = (Map) context;
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_loc);
        iconSize = UnitFormat.dpToPx(40, getContext());
        icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
        paint = new Paint();
        paint.setColor(0xFFFF5959);
        paint.setAlpha(255);
        strokeWidth = UnitFormat.dpToPx(8, context);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        lastFrameTime = SystemClock.elapsedRealtime();
    }


    /**
     * Decodes and rescales on each call; the new icon appears on the next frame.
     */
    public void showActiveIcon() {
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_loc2);
        icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
    }

    public void showIdleIcon() {
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_loc);
        icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.rotate(rotation, viewSize / 2, viewHeight / 2);

        if (map.autoFollow) {
            // Animate a circle expanding around the user icon
            long currentFrameTime = SystemClock.elapsedRealtime();
            // The radius wraps at maxRadius. With maxRadius 50 px and pulseOffset 76.5, the radius
            // is 26.5.
            circleRadius = (float) (pulseOffset % maxRadius);
            // Fade out as the circle approaches its maximum radius.
            paint.setAlpha((int) ((1.0 - (double) circleRadius / maxRadius) * 255.0));
            // Draw the surrounding circle based on the new size (radius)
            canvas.drawCircle(viewSize / 2, viewHeight / 2, circleRadius, paint);
            // Both coordinates use viewSize, which works only because onMeasure keeps the view
            // square; iconSize / 2 is integer division.
            canvas.drawBitmap(icon, viewSize / 2 - iconSize / 2, viewSize / 2 - iconSize / 2, null);
            // Only advance the pulse when more than 10ms have passed since it last advanced.
            if (currentFrameTime - lastFrameTime > 10) {
                // The offset grows per frame, not per millisecond, so on a 60 Hz display (about 16
                // ms a frame) the ring grows 1.5 px each frame.
                pulseOffset += 1.5;  //increase for faster expansion
                lastFrameTime = currentFrameTime;
            }

            // Resetting keeps the double bounded; the ring jumps back to radius 0 at that moment.
            if (pulseOffset > 10000000) {
                pulseOffset = 0;
            }
        } else {
            canvas.drawBitmap(icon, viewSize / 2 - iconSize / 2, viewSize / 2 - iconSize / 2, null);
        }
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both measure specs are ignored. The margin of one stroke width keeps the centred stroke
        // of the largest ring inside the view.
        float idealPx = UnitFormat.dpToPx(124, getContext());
        viewSize = idealPx;
        viewHeight = idealPx;
        maxRadius = viewSize / 2 - strokeWidth;


        setMeasuredDimension(Math.round(viewSize), Math.round(viewHeight));

    }

    public void setCirclePaintColor(int which) {
        // which == 0: red, anything else: green
        int color;

        // Only 0 selects red. Any call replaces the lighter red set in the constructor.
        if (which == 0) {
            color = 0xFFFF0000;
        } else {
            color = Color.GREEN;
        }
        paint.setColor(color);
    }

}
