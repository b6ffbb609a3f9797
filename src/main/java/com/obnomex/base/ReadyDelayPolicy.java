package com.obnomex.base;

import com.obnomex.util.DelayPolicy;

/**
 * Mirrors each polling outcome into DeviceSettings.ready; returns -1 once all conditions are met,
 * otherwise 10000.
 */
final class ReadyDelayPolicy implements DelayPolicy
{
    @Override
    public final int nextDelay(boolean allMet)
    {
        DeviceSettings.ready.set(allMet);

        if (allMet)
        {
            return -1;
        }
        else
        {
            return 10000;
        }
    }
}
