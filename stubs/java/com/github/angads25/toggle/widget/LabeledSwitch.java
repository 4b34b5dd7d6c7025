// Stand-in for the toggle library's LabeledSwitch: a switch drawn as one rounded rectangle, in
// colorOn with "ON" when on and in colorDisabled with "OFF" when off.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int colorOn;
    private int colorDisabled;

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setColorOn(int colorOn) {
        this.colorOn = colorOn;
        invalidate();
    }

    public void setColorDisabled(int colorDisabled) {
        this.colorDisabled = colorDisabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(isOn() ? colorOn : colorDisabled);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() / 2f);
        float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        // Only fixed labels and no thumb are drawn here; the library's switch also draws a round
        // thumb and takes its labels from setLabelOn and setLabelOff.
        canvas.drawText(isOn() ? "ON" : "OFF", getWidth() / 2f, baseline, paint);
    }
}
