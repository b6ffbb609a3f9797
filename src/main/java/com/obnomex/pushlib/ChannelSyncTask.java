/*
 * Background task that refreshes the push channel list from the server, then reports the locally
 * subscribed channels in one bulk-subscribe request. A successful fetch replaces the manager's
 * cached channels. A failed fetch leaves the cached list in use, and the bulk request is still
 * sent. When it finishes, it posts the manager's channel list as evPushchannelsUpdate, whether or
 * not it succeeded.
 */
package com.obnomex.pushlib;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.DeviceSettings;
import com.obnomex.base.SimpleTask;
import com.obnomex.resource.Strings;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.util.List;

final class ChannelSyncTask extends SimpleTask {
    final PushChannelManager manager;

    ChannelSyncTask(PushChannelManager manager) {
        this.manager = manager;
    }

    @Override
    protected final Boolean doWork() {
        // stays set unless the bulk subscribe request succeeds
        boolean errorOcurred = true;

        String appid = AppConfig.instance.getSecondaryId();
        String deviceId = DeviceSettings.getInstance().getStableDeviceId();
        String lang = App.getInstance().getString(Strings.languageCode);
        String url = manager.buildChannelsUrl(appid, deviceId, lang);

        StringBuilder channelIds = new StringBuilder();

        try {
            Result<String> responseResult = NetUtil.fetchGet(url);
            if (responseResult.isSuccessful()) {
                String response = responseResult.getBody();
                manager.saveChannelsResponse(response);
            }

            // Subscription flags come from preferences, so choices the user made locally are what
            // the server receives.
            List<PushChannel> channels = manager.getChannels();
            for (int i = 0; i < channels.size(); i++) {
                PushChannel channel = channels.get(i);
                if (channel.isSubscribed()) {
                    channelIds.append(channel.getId());
                    channelIds.append(',');
                }
            }

            if (channelIds.length() > 0) {
                // Removes the trailing comma: subscribed ids a and b give "a,b". With no
                // subscribed channel the channel parameter is sent empty.
                channelIds.deleteCharAt(channelIds.length() - 1);
            }


            Result<String> bulkSubscribeResult = NetUtil.fetchGet(manager.buildBulkSubscribeUrl(appid, deviceId, channelIds.toString()));
            errorOcurred = !bulkSubscribeResult.isSuccessful();
        } catch (Exception ignored) {
        }

        return !errorOcurred;
    }

    @Override
    protected final void onPostExecute(Object o) {
        // The untyped result is cast back to Boolean for the superclass.
        super.onPostExecute((Boolean) o);
        EventBus.post("evPushchannelsUpdate", manager.getChannels());

    }
}
