// Stand-in for the toggle library's ToggleableView: the base View of its switches. It keeps the
// on/off state, and a click turns it and tells the listener.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public class ToggleableView extends View {

    private boolean on;
    private OnToggledListener listener;

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setOn(!on);
        if (listener != null) {
            listener.onSwitched(this, on);
        }
        super.performClick();
        return true;
    }
}
