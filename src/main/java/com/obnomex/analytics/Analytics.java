package com.obnomex.analytics;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event tracker. The tracking process queues and sends events, while other processes forward them
 * through MultiProcessReceiver.
 */
public class Analytics implements MultiProcessListener, TrackingListener {
    public static final String TAG = Analytics.class.getSimpleName ();
    /**
     * Config younger than 4 h is not refetched. After 24 h it is no longer used for sending.
     */
    public static int CONFIG_REFRESH_SECONDS = 4 * 60 * 60;
    public static int CONFIG_MAX_AGE_SECONDS = 24 * 60 * 60;
    public static int MAX_QUEUE_SIZE = 1000;
    public static int CONNECT_TIMEOUT_MS = 60 * 1000;
    public static int READ_TIMEOUT_MS = 60 * 1000;
    public static int WRITE_TIMEOUT_MS = 60 * 1000;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    protected static Analytics instance;
    /**
     * At most 10 event parameters, stored under keys p1..p10 in order.
     */
    private static final String PARAM_KEYS[] = {"p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10"};
    protected OkHttpClient client;
    protected TrackerConfig options;
    protected ScheduledExecutorService executor;
    protected long lastSendTime;
    protected EventQueue eventQueue;
    protected RemoteConfig config;
    protected Map<String, Object> params = new HashMap<String, Object> ();
    protected MultiProcessReceiver multiProcess;
    protected SessionTracker sessionTracker;

    protected Analytics() {
        this.options = null;
    }

    private Analytics(TrackerConfig options) {
        this.options = options;
        // All queue, config and send work runs on this one thread. The unsynchronized EventQueue
        // relies on that.
        this.executor = Executors.newSingleThreadScheduledExecutor ();
        multiProcess = new MultiProcessReceiver (this);
        // This instance handles forwarded events before any other listener.
        multiProcess.addListener (this);

        // Initialize session tracker
        this.sessionTracker = new SessionTracker (this);

        // Initialize event queue
        this.eventQueue = new EventQueue (this);

        // Initialize config
        config = new RemoteConfig (this);

        TrackingManager.getInstance ().addListener (this);
    }

    /**
     * Signature for getting the current api instance. This is the object with which you can send the actual
     * tracking call
     *
     * @return the current api instance.
     */
    public static Analytics getInstance() {
        return instance;
    }

    /**
     * creates a tracker config without initializing the analytics instance.
     * @param app
     * @param castHelper
     * @param debug
     * @return the new tracker config
     */
    public static TrackerConfig builder(Application app, AnalyticsSource castHelper, boolean debug) {
        // debug is not used. The config is always built with true.
        return new TrackerConfig (app, castHelper, true);
    }


    /**
     * Creates the shared instance from the given configuration
     *
     * @param options the tracker configuration
     */
    protected static void init(final TrackerConfig options) {
        // Replaces any previous instance without shutting down its executor or receiver.
        instance = new Analytics (options);
    }

    /**
     * Dispatches a single event, adding this event to this list
     *
     * @param ob the JSON representation of the event
     */
    private void dispatchEvent(JSONObject ob) {
        if (options.tracking) {
            if (TrackingManager.getInstance ().isTrackingOff ()) return;

            eventQueue.enqueue (ob);
            scheduleSend (false);
        } else {
            // Non-tracking processes never queue locally. The event is serialized and forwarded.
            multiProcess.dispatch ("sendEventMultiprocess", ob.toString ());
        }
    }

    /**
     * @return the current time in seconds from epoch
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis () / 1000;
    }


    /**
     * Codes: 0 offline or error, 1 other network, 2 mobile, 3 wifi.
     */
    private int getNetworkType() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) options.application.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connManager.getActiveNetworkInfo ();

            if (active != null && active.isConnected ()) {
                if (active.getType () == ConnectivityManager.TYPE_MOBILE) {
                    return 2;
                } else if (active.getType () == ConnectivityManager.TYPE_WIFI) {
                    return 3;
                } else {
                    return 1;
                }
            }

            return 0;
        } catch (Throwable e) {
            logError ("getNetworkType", e);
            return 0;
        }
    }

    /**
     * Synchronized because both the caller threads and the executor read and write lastSendTime.
     */
    private synchronized long getLastSendTime() {
        return lastSendTime;
    }

    private synchronized void updateLastSendTime() {
        lastSendTime = Analytics.currentTimeSeconds ();
    }

    // 8-byte key for the XOR obfuscation of the files on disk
    private static byte[] getXorKey() {
        return new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0
        };
    }

    private static boolean isTester() {
        try {
            // The existence of this file in external files marks a device whose events carry
            // "tester"="1".
            File f = new File (instance.options.application.getExternalFilesDir (null), "is_p4plife_tester_" + instance.options.application.getPackageName ());
            return f.exists ();
        } catch (Throwable t2) {

        }

        return false;
    }

    final OutputStream openEncryptedOutput(File file) throws IOException {
        byte[] key = getXorKey ();

        if (!file.exists ()) {
            file.createNewFile ();
        }

        file.canWrite ();
        FileOutputStream fOut = new FileOutputStream (file);
        BufferedOutputStream bOut = new BufferedOutputStream (fOut);

        // Each stream mutates its key, so it receives its own copy of the key.
        byte[] keycopy = new byte[8];

        System.arraycopy (key, 0, keycopy, 0, 8);

        OutputStream out = new EncryptingOutputStream (this, keycopy, bOut, fOut);
        return out;
    }


    /**
     * track a simple event
     *
     * @param category description of the category
     */
    public final void trackEvent(String category) {
        trackEventWithParams (category, (Object[]) null);
    }


    public final void logError(String message, Throwable err) {
        if (options != null && options.logging) {
            Log.e (TAG, message, err);
        }
    }

    public final void trackEventWithParams(String category, Object... params) {
        if (TrackingManager.getInstance ().isTrackingOff ()) return;

        if (options == null) {
            logInfo ("NOT INITIALIZED -> dropping event: " + category);
            return;
        }

        // More than 10 params throws to the caller instead of being logged. A null element makes
        // toString() fail, and that event is dropped by the catch.
        if (params != null && params.length > PARAM_KEYS.length) {
            throw new java.lang.IllegalArgumentException ("MAX_PARAM_NUMBER exceeded ( " + params.length + " )");
        }

        try {
            JSONObject curEvent = new JSONObject ();
            // All values are stored as strings, including the time and the network code.
            curEvent.put ("t", Long.toString (currentTimeSeconds ()));
            curEvent.put ("c", category);
            curEvent.put ("n", Integer.toString (getNetworkType ()));

            if (params != null) {
                for (int i = 0; i < params.length; ++i) {
                    curEvent.put (PARAM_KEYS[i], params[i].toString ());
                }
            }

            logInfo ("trackEvent: " + curEvent.toString ());
            dispatchEvent (curEvent);
        } catch (Throwable t) {
            logError ("trackEvent", t);
        }
    }

    /**
     * Schedules an asynchronous send, delayed while the minimum interval
     * between requests has not yet passed.
     *
     * @param force true if we must force sending, ignoring threshold checks
     */
    public final void scheduleSend(boolean force) {
        if (TrackingManager.getInstance ().isTrackingOff ()) return;

        // Bail out if the config is not fresh or if there's no usable URL
        if (config == null || !config.isFresh () || !config.isUrlUsable ()) return;

        // Seconds since the last send. With the default minimum of 10 s and a send 4 s ago,
        // waitSeconds = 6.
        long lastTime = currentTimeSeconds () - getLastSendTime ();
        long waitSeconds = config.getMinRequestIntervalSeconds () - lastTime;

        if (!force && waitSeconds > 0) {
            // Schedule a task to fire at the right time
            DelayedSendEventsTask task = new DelayedSendEventsTask (this, force);
            // Each call while waiting adds another delayed task. sendEventsNow re-checks the
            // interval and the batch guard.
            executor.schedule (task, waitSeconds, TimeUnit.SECONDS);
            return;
        }

        // Dispatch the task
        SendEventsTask task = new SendEventsTask (this, force);
        executor.execute (task);
    }


    /**
     * Handles message coming from MultiProcessReceiver
     *
     * @param action  the intent name
     * @param jsonData the message data, i.e. the JSON representation of an event
     * @return true to stop processing messages, false to continue
     */
    @Override
    public final boolean handleMessage(String action, String jsonData) {
        // Returns true for this action even when the event is ignored, so other listeners never
        // see it.
        if (action.equals ("sendEventMultiprocess")) {
            if (options.tracking) {
                try {
                    JSONObject ob = new JSONObject (jsonData);
                    eventQueue.enqueue (ob);
                    scheduleSend (false);
                } catch (Throwable t) {
                    // malformed events are ignored
                }
            }

            return true;
        }

        return false;
    }

    final InputStream openDecryptedInput(File file) throws FileNotFoundException {
        byte[] key = getXorKey ();

        FileInputStream fIn = new FileInputStream (file);
        BufferedInputStream bOut = new BufferedInputStream (fIn);

        byte[] keycopy = new byte[8];

        // The reader needs the same starting key as the writer, or the contents come out garbled.
        System.arraycopy (key, 0, keycopy, 0, 8);

        InputStream out = new DecryptingInputStream (this, bOut, keycopy, fIn);
        return out;
    }

    public final void logInfo(String message) {
        if (options != null && options.logging) {
            Log.i (TAG, message);
        }
    }

    /**
     * Contacts the server and sends a batch of queued events in one payload.
     *
     * @param force true to force sending regardless of the last time
     */
    protected final void sendEventsNow(boolean force) {
        if (TrackingManager.getInstance ().isTrackingOff ()) return;

        // Bail out if the config is not fresh or if there's no usable URL
        if (config == null || !config.isFresh () || !config.isUrlUsable ()) return;

        // Double-check whether we have a pause for request lower than the minimum
        try {
            long lastTime = currentTimeSeconds () - getLastSendTime ();
            long waitSeconds = config.getMinRequestIntervalSeconds () - lastTime;

            // The interval is checked again here because delayed tasks can run after another send
            // has already happened.
            if (!force && waitSeconds > 0) {
                logInfo ("sendEventsImpl needs to wait " + waitSeconds + " seconds..");
                return;
            }

            String udid = options.castHelper.getName ();
            options.castHelper.addParams (params);

            logInfo ("sendEventsImpl( force=" + force + " ) attempt to send..");

            // first write minimum request delta
            updateLastSendTime ();

            JSONArray events = eventQueue.getBatch (config.getMaxEventsPerRequest ());

            // nothing to send
            if (events.length () == 0) {
                logInfo (" -> nothing to send..");
                // An empty batch must still be released, or later calls keep returning it.
                eventQueue.confirmBatch (false);
                return;
            }

            OkHttpClient client = getClient ();

            // construct the request
            Request.Builder builder = new Request.Builder ();
            builder.url (config.getUrl ());

            if (options.lastConfig != null) {
                builder.header ("User-Agent", options.lastConfig);
            }

            FormBody.Builder formBuilder = new FormBody.Builder();

            formBuilder.add ("udid", udid);
            formBuilder.add ("application_id", options.appKey);
            formBuilder.add ("pkg", options.packageName);
            formBuilder.add ("libv", "android-1");
            formBuilder.add ("os", Build.VERSION.RELEASE);
            formBuilder.add ("sys", "Android");
            formBuilder.add ("app", options.appVersion);
            formBuilder.add ("dev", options.deviceInfo);
            formBuilder.add ("lang", Locale.getDefault ().getLanguage ());

            Configuration conf = options.application.getResources ().getConfiguration ();
            // Carrier code as MCC followed by MNC. For example 262 and 1 give "2621", so leading
            // zeros of the MNC are lost.
            formBuilder.add ("car", Integer.toString (conf.mcc) + Integer.toString (conf.mnc));
            formBuilder.add ("time", Long.toString (currentTimeSeconds ()));
            formBuilder.add ("push", NotificationManagerCompat.from (options.application).areNotificationsEnabled () ? "1" : "0");

            // construct control params
            JSONObject controlParams = new JSONObject ();
            Iterator<String> iter = params.keySet ().iterator ();

            while (iter.hasNext ()) {
                String key = iter.next ();
                Object obj = params.get (key);
                if (obj == null) continue;
                controlParams.put (key, obj.toString ());
            }

            if (isTester ()) {
                controlParams.put ("tester", "1");
            } else {
                controlParams.remove ("tester");
            }

            formBuilder.add ("cp", controlParams.toString ());
            formBuilder.add ("ev", events.toString ());

            // send request
            builder.post (formBuilder.build ());

            Response response = client.newCall (builder.build ()).execute ();

            response.headers ().get ("Last-Modified");

            String string = response.body ().string ();

            // The batch counts as delivered only when the body's "status" is "ok", whatever the
            // HTTP code. A missing status means "error".
            String status = new JSONObject (string).optString ("status", "error");


            boolean ok = status.equalsIgnoreCase ("ok");
            eventQueue.confirmBatch (ok);

            if (ok) {
                // Sends the next batch at once if events remain, subject to the minimum interval.
                scheduleSend (false); //reschedule new send
            }
        } catch (Throwable t) {
            logError ("sendEventsImpl", t);
            // Any failure keeps the events queued for a later attempt.
            eventQueue.confirmBatch (false);
        }
    }

    /**
     * Built lazily and reused. Timeouts and interceptors changed later do not affect an existing
     * client.
     */
    final OkHttpClient getClient() {
        if (client != null) return client;

        OkHttpClient.Builder builder = new OkHttpClient ().newBuilder ();

        // setting timeouts
        builder.connectTimeout (CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        builder.readTimeout (READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        builder.writeTimeout (WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        // adding params if required
        if (!options.extraParams.isEmpty ()) {
            // One pinner for all names, each name with all of its values.
            CertificatePinner.Builder interceptorBuilder = new CertificatePinner.Builder ();

            for (String paramName : options.extraParams.keySet ()) {
                String[] paramValues = options.extraParams.get (paramName);

                if (paramValues != null && paramValues.length != 0) {
                    for (int i = 0; i < paramValues.length; ++i) {
                        interceptorBuilder.add (paramName, paramValues[i]);
                    }
                }
            }

            builder.certificatePinner (interceptorBuilder.build ());
        }

        client = builder.build ();
        return client;
    }

}
