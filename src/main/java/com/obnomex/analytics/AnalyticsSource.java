package com.obnomex.analytics;

import java.util.Map;

/**
 * Supplies the device identifier and the extra control parameters sent with each batch of events
 */

public interface AnalyticsSource {
    /**
     * Adds this source's control parameters to the given map, which is sent as "cp".
     */
    public void addParams(Map<String, Object> params);

    /**
     * The returned value is sent as the "udid" form field.
     */
    public String getName();
}
