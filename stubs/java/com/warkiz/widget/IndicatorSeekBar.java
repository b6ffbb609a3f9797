// Stand-in for com.warkiz.widget.IndicatorSeekBar (warkiz IndicatorSeekBar 2.1.x, published on jcenter
// only and served by no registry here). A plain android.widget.SeekBar whose progress is the tick
// index (0..max, set android:max in the layout); it tells its OnSeekChangeListener when the user lets
// go of the thumb. Only what the app calls is here.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The library's widget is its own View rather than a SeekBar, so this stub's progress, max and
 * drawing are the platform SeekBar's.
 */
public class IndicatorSeekBar extends SeekBar {

    public IndicatorSeekBar(Context context) {
        super(context);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekChangeListener(final OnSeekChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress changes are dropped here, while the library reports them to its listener
            // through onSeeking.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }
}
