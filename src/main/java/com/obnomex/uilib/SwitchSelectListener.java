/*
 * Callback receiving the switch group and the index of the clicked option.
 */
package com.obnomex.uilib;

public interface SwitchSelectListener {
    public abstract boolean onOptionSelected(ExclusiveSwitchGroup switch1, int selectedIndex);
}
