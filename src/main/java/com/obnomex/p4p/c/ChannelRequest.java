/*
 * Runs one asynchronous call to the push server's "/channels" endpoint and reports the outcome to
 * a weakly held ChannelCallback. startFetch issues a GET keyed by the stable device id, and
 * submitChannels posts the params built through setInApp as a form field. Completion arrives
 * through the event bus as "P4PHttp_asyncReqDone" with the finished HttpCall as payload. onEvent
 * matches that payload by identity against fetchRequest or submitRequest, parses the body into
 * response, and calls the callback on success and on failure alike. Callers then read isSuccess
 * and getInApp from that parsed response.
 */
package com.obnomex.p4p.c;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.DeviceSettings;
import com.obnomex.base.HttpCall;
import com.obnomex.base.Response;
import com.obnomex.util.gui.PictureCallbacks;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelRequest implements EventListener {
    /**
     * Volatile, so a call stored by startFetch or submitChannels is visible to whichever thread
     * delivers the completion event to onEvent.
     */
    protected volatile HttpCall fetchRequest;
    protected volatile HttpCall submitRequest;
    /**
     * Weak references do not keep the callbacks alive; once either one is cleared, onEvent ignores
     * completions.
     */
    protected WeakReference<ChannelCallback> callback;
    protected WeakReference<PictureCallbacks> listener;
    protected JSONObject params;
    protected JSONObject response;
    protected SimpleDateFormat dateFormat;

    {
        this.dateFormat=null;
    }

    /**
     * Registers this instance for completion events before any call starts, so an early completion
     * is not missed; params start as an empty object.
     */
    protected ChannelRequest(final ChannelCallback channelCallback,final PictureCallbacks pictureCallbacks) {
        this.callback=new WeakReference<>(channelCallback);
        this.listener=new WeakReference<>(pictureCallbacks);
        EventBus.register("P4PHttp_asyncReqDone",this);
        this.params=new JSONObject();
    }

    /**
     * Identical to notifyFailure, so the callback has to call isSuccess to tell the two apart.
     */
    private void notifySuccess() {
        final ChannelCallback channelCallback=this.callback.get();
        if (channelCallback != null) {
            channelCallback.onChannelsResult(this);
        }
    }

    /**
     * Stores 1 or 0 under "inapp" and returns this for chaining; for example, setInApp(true) makes
     * submitChannels send {"inapp":1} as the "channels" field.
     */
    public final ChannelRequest setInApp(final boolean b) {
        try {
            this.params.put("inapp",b ? 1 : 0);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * Requires both callbacks, replaces the ones given at construction, posts udid, application_id
     * and the serialized params, then calls onRecycle after the async call has started.
     */
    public final void submitChannels(final ChannelCallback channelCallback,final PictureCallbacks pictureCallbacks) {
        if (channelCallback == null || pictureCallbacks == null) {
            throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
        }
        App.getInstance().getLazyHelper();
        final String stableDeviceId = DeviceSettings.getInstance().getStableDeviceId();
        String secondaryId = AppConfig.instance.getSecondaryId();
        String string = this.params.toString();
        PushManager.getInstance();
        final String string2=PushManager.getBaseUrl() + "/channels";
        final Map<String,String> hashMap=new HashMap<String, String>();
        hashMap.put("udid",stableDeviceId);
        hashMap.put("application_id",secondaryId);
        hashMap.put("channels",string);
        this.callback=new WeakReference(channelCallback);
        this.listener=new WeakReference(pictureCallbacks);
        this.submitRequest= App.getInstance().getLazyManager().postPlain(string2).addFormParams(hashMap).buildRequest();
        this.submitRequest.executeAsync();
        pictureCallbacks.onRecycle();
    }

    /**
     * True only with a parsed response, a successful HTTP result and a "status" of "OK" (any
     * case); a missing status defaults to "error" and gives false. submitRequest is consulted when
     * set, and otherwise fetchRequest.
     */
    public final boolean isSuccess() {
        return this.response != null && (this.submitRequest != null ? this.submitRequest.getResult() != null && this.submitRequest.getResult().isSuccess() : this.fetchRequest != null && this.fetchRequest.getResult() != null && this.fetchRequest.getResult().isSuccess()) && this.response.optString("status","error").equalsIgnoreCase("OK");
    }

    @Override
    public final boolean onEvent(final String s,final Object o) {
        // Both weakly held callbacks must still exist; otherwise every event is ignored and false
        // is returned.
        final boolean b=this.callback.get() != null && this.listener.get() != null;
        final PictureCallbacks pictureCallbacks=this.listener.get();
        boolean b2;
        if (b && o == this.fetchRequest) {
            b2=true;
            // Clears the other call so isSuccess reads the result of the call that just finished.
            this.submitRequest=null;
            if (pictureCallbacks != null) {
                pictureCallbacks.onReset();
            }
            final Response result=this.fetchRequest.getResult();
            if (result.isSuccess()) {
                try {
                    // If the body does not parse, the exception is swallowed and control falls
                    // through to notifyFailure, leaving response unchanged.
                    this.response=new JSONObject(result.getBody());
                    this.notifySuccess();
                    return b2;
                } catch (Throwable t) {
                }
            }
        } else {
            b2=b;
            // Completions of unrelated HttpCalls return here without side effects.
            if (!b2 || o != this.submitRequest) {
                return b2;
            }
            this.fetchRequest=null;
            if (pictureCallbacks != null) {
                pictureCallbacks.onReset();
            }
            final Response result2=this.submitRequest.getResult();
            if (result2.isSuccess()) {
                try {
                    this.response=new JSONObject(result2.getBody());
                    this.notifySuccess();
                    return b2;
                } catch (Throwable t2) {}
            }
        }
        // Reached when the HTTP result failed or its body was not valid JSON.
        this.notifyFailure();
        return b2;
    }

    public final int getInApp() {
        // Returns -1 when nothing has been parsed yet or when "inapp" is absent or not a number.
        return (this.response == null) ? -1 : this.response.optInt("inapp",-1);
    }

    /**
     * Sends the device id unencoded in the query string and keeps the callbacks given to the
     * constructor; the result arrives through onEvent.
     */
    public final void startFetch() {
        App.getInstance().getLazyHelper();
        final String stableDeviceId = DeviceSettings.getInstance().getStableDeviceId();
        PushManager.getInstance();
        final String string=PushManager.getBaseUrl() + "/channels?udid=" + stableDeviceId;
        this.fetchRequest= App.getInstance().getLazyManager().getPlain(string).buildRequest();
        this.fetchRequest.executeAsync();
    }

    /**
     * Not private, so PushManager can report a failure when startFetch throws.
     */
    protected final void notifyFailure() {
        final ChannelCallback channelCallback=this.callback.get();
        if (channelCallback != null) {
            channelCallback.onChannelsResult(this);
        }
    }
}
