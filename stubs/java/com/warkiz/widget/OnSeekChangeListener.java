// Stand-in for com.warkiz.widget.OnSeekChangeListener (warkiz IndicatorSeekBar 2.1.x, not served by
// any registry here). Only the callback the app implements: called when the user releases the thumb.
package com.warkiz.widget;

/**
 * The library's listener also declares onSeeking and onStartTrackingTouch, which this stub leaves
 * out.
 */
public interface OnSeekChangeListener {

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
