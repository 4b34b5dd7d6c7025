/*
 * Clips the drawn image to the largest circle centred in the view, then strokes a 3dp white ring
 * over the clip's edge.
 */
package android.deliveryboy.com.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The round profile picture: the image clipped to a circle, with a white border.
 */
public class CircleImageViewBorder extends ImageView {

    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();

    public CircleImageViewBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 200x100 view gives centre (100, 50) and radius 50.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        circle.reset();
        circle.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore limit the clip to the image, so the ring is drawn unclipped.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
        // The ring is inset by half the stroke so it lies inside the circle: at density 2 the
        // stroke is 6px and the ring radius is 47.
        canvas.drawCircle(cx, cy, radius - border.getStrokeWidth() / 2, border);
    }
}
