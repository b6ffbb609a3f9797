/*
 * Process-wide holder of push channels for one push server base URL. initialize creates or
 * replaces the singleton, requests the instance id, checks push state, and starts a channel sync
 * when the server changed or no channel response was ever cached. The channel list is parsed
 * lazily from the last cached JSON response in private preferences and replaced when
 * ChannelSyncTask saves a new one. It also listens for evPushStateUpdated: while the state is
 * false it schedules a recheck five minutes after each event, up to five times.
 */
package com.obnomex.pushlib;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushChannelManager implements EventListener {
    public static final String TAG = PushChannelManager.class.getSimpleName();
    protected static PushChannelManager instance = null;
    protected List<PushChannel> channels;
    protected Map<String, PushChannel> channelsById;
    protected String baseUrl;

    /**
     * Rechecks left after a false push state. Each scheduled retry uses one.
     */
    protected int retriesLeft = 5;

    private PushChannelManager(String baseUrl) {
        // Stores the URL with every "/mobile" removed, so "h/mobile/p" becomes "h/p". The channel
        // endpoints are built on this base.
        this.baseUrl = baseUrl.replace("/mobile", "");
    }

    public static PushChannelManager getInstance() {
        return instance;
    }

    /**
     * Uses the same key scheme as PushChannel, so it seeds that channel's default without
     * overwriting a stored choice.
     */
    public static void initChannelSubscription(String id, boolean subscribedByDefault) {
        String prefKey = "prefChannelSubscribed-" + id;
        if (!getPrefs().contains(prefKey)) {
            getPrefsEditor().putBoolean(prefKey, subscribedByDefault).commit();
        }
    }

    /**
     * Returns true even when an exception stops setup part way.
     */
    public static boolean initialize(AppState state) {
        try {
            String url = state.getAccount().getPushServerUrl();
            boolean needsToUpdateChannels = false;
            // A new instance is made only on first use or when the stripped URL differs. That also
            // resets retriesLeft to 5 and drops the parsed channel list.
            if (instance == null || !instance.baseUrl.equals(url.replace("/mobile", ""))) {
                instance = new PushChannelManager(url);
                needsToUpdateChannels = true;
            }
            EventBus.register("evPushStateUpdated", instance);

            if (!getPrefs().contains("prefLastPushChannelsResponse")) {
                needsToUpdateChannels = true;
            }

            App.getInstance();
            PushService.requestInstanceId();

            // fetchPushState starts a remote check but returns the stored flag at once. When that
            // flag is false, a full state refresh is started as well.
            if (!PushManager.getCurrent().fetchPushState()) {
                PushManager.getCurrent().refreshState(true, null);
            }

            if (needsToUpdateChannels) {
                instance.refreshChannels();
            }

        } catch (Throwable t) {
            return true;
        }
        return true;
    }

    /**
     * Replaces both the list and the id map, seeds each channel's default pref, and caches the raw
     * body. A parse error happens before any assignment, so the previous list and cache stay.
     */
    final synchronized void saveChannelsResponse(String responseBody) {
        try {
            this.channels = parseChannels(responseBody);
            this.channelsById = new HashMap<>();
            for (PushChannel channel : this.channels) {
                channel.initPref();
                channelsById.put(channel.getId(), channel);
            }
            getPrefsEditor().putString("prefLastPushChannelsResponse", responseBody).commit();
        } catch (Throwable t) {
        }
    }

    /**
     * Expects a JSON array of channel objects. id and name are required, and a missing subscribed
     * defaults to false.
     */
    private List<PushChannel> parseChannels(String responseBody) throws JSONException {
        List<PushChannel> channels = new ArrayList<>();

        JSONArray array = new JSONArray(responseBody);
        for (int i = 0; i < array.length(); i++) {
            JSONObject parsedChannel = new JSONObject(array.getString(i));
            PushChannel channel = new PushChannel(
                    this,
                    parsedChannel.getString("id"),
                    parsedChannel.getString("name"),
                    parsedChannel.optBoolean("subscribed", false)
            );
            channels.add(channel);
        }

        return channels;
    }

    static SharedPreferences getPrefs() {
        return App.getInstance().getSharedPreferences("prefStoreDirectPushManager", Activity.MODE_PRIVATE);
    }

    static SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    /**
     * Linear search by id. An unknown id gives a new default channel, which is not added to the
     * list.
     */
    public final PushChannel findChannel(String id) {
        List<PushChannel> channels = getChannels();
        for (int i = 0; i < channels.size(); i++) {
            PushChannel channel = channels.get(i);
            if (channel.getId().equals(id)) {
                return channel;
            }
        }
        return new PushChannel(this, id);
    }

    protected final String buildChannelsUrl(String appid, String deviceId, String lang) {
        String url = baseUrl + "/directpush/puchannel?appid=" + appid;
        url += "&udid=" + deviceId;
        if (lang != null) {
            url += "&lang=" + lang;
        }
        return url;
    }

    @Override
    public final boolean onEvent(String eventType, Object o) {
        if (eventType.equals("evPushStateUpdated")) {
            // Only a false state with retries left schedules a retry. A true state or no retries
            // left returns false.
            if (!((Boolean) o).booleanValue() && retriesLeft > 0) {
                retriesLeft--;
                App.getInstance().getBackgroundExecutor().schedule(new PushStateRefreshTask(this), 5, TimeUnit.MINUTES);
                return true;
            }
        }
        return false;
    }

    protected final String buildBulkSubscribeUrl(String appid, String deviceId, String channels) {
        String url = baseUrl + "/directpush/puchannel?appid=" + appid;
        url += "&udid=" + deviceId;
        url += "&opcode=bulksubscribe";
        url += "&channel=" + channels;
        return url;
    }

    /**
     * Starts the sync in the background and returns the current list at once, before the sync
     * finishes. Returns null when there is no app state or starting fails.
     */
    public final List<PushChannel> refreshChannels() {
        try {
            AppState state = App.getInstance().getAppState();
            if (state == null) {
                return null;
            }
            new ChannelSyncTask(this).start();
            return getChannels();
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Falls back to the cached response, or "[]" when none exists, and to an empty list if parsing
     * fails, so it never returns null. The id map stays empty when loading from cache.
     */
    public final synchronized List<PushChannel> getChannels() {
        try {
            if (channels == null) {
                channels = parseChannels(getPrefs().getString("prefLastPushChannelsResponse", "[]"));
                channelsById = new HashMap<>();
            }
        } catch (Throwable t) {
        }
        if (channels == null) {
            channels = new ArrayList<>();
            channelsById = new HashMap<>();
        }
        return channels;
    }

}
