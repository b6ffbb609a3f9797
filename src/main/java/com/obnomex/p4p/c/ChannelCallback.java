/*
 * Callback that receives a finished ChannelRequest, whether its call succeeded or failed.
 */
package com.obnomex.p4p.c;

public interface ChannelCallback {
    void onChannelsResult(final ChannelRequest channelRequest);
}
