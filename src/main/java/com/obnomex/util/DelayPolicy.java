package com.obnomex.util;

/** 
 * A class interested in delay-based operations
 */
public interface DelayPolicy {
    /**
     * Compute and return the number of milliseconds to wait before issuing the next poll.
     * 
     * @param contentChanged
     *            the change flag reported by the last poll
     * @return the delay in milliseconds, or a negative value if the poll needs no further repetition
     */
    public int nextDelay(boolean contentChanged);

}
