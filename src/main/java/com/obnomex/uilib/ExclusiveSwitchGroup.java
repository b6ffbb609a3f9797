/*
 * Keeps a set of views mutually exclusive through their activated state and acts as the click
 * listener for each of them. A click finds the clicked index and the previously active index,
 * tells the listener, and then activates only the clicked view. The views hold the activation
 * state themselves.
 */
package com.obnomex.uilib;

import android.view.View;

public final class ExclusiveSwitchGroup implements View.OnClickListener {
    protected View[] options;
    protected SwitchSelectListener listener;
    protected boolean                    alwaysNotify = false;

    /**
     * Every option must be non-null. An activeIndex outside the range leaves all options
     * deactivated.
     */
    public ExclusiveSwitchGroup(int activeIndex, View... optionViews) {
        options = new View[optionViews.length];

        for(int i = 0; i < optionViews.length; i++) {
            options[i] = optionViews[i];
            if(optionViews[i] == null) throw new IllegalArgumentException("SwitchExcl: optionView[" + i + "] is NULL!");
            options[i].setOnClickListener(this);
            options[i].setActivated(i == activeIndex);
        }
    }

    /**
     * Writes activation directly on each view, activating only index; an out-of-range index
     * deactivates all of them.
     */
    public final void selectOption(int index, boolean notifyListener) {
        int currentActive = -1;
        for(int i = 0; i < options.length; i++) {
            if(options[i].isActivated()) {
                currentActive = i;
                break;
            }
        }
        for(int i = 0; i < options.length; i++) {
            options[i].setActivated(i == index);
        }
    }

    public final void setOnSelectListener(SwitchSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        int newIndex = -1;
        int oldIndex = -1;

        int i = 0;

        for(int j = options.length; i < j; i++) {
            View curSwitch = options[i];
            if(curSwitch == view) {
                newIndex = i;
            }
            if(curSwitch.isActivated()) {
                oldIndex = i;
            }
        }

        try {
            if(listener != null) {
                // The listener runs before activation changes, so it still sees the old state.
                // Clicking the already active option calls it only when alwaysNotify is set.
                // Example: with option 1 active, a click on option 2 reports 2.
                if(newIndex != oldIndex || alwaysNotify) {
                    listener.onOptionSelected(this, newIndex);
                }
            }

            for(int i1 = 0; i1 < options.length; i1++) {
                View curSwitch = options[i1];
                curSwitch.setActivated(i1 == newIndex);
            }
        } catch(Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
