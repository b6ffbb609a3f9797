/*
 * Runs an action once runtime permissions are present, asks the user for any that are missing, and
 * matches the answer back by request code. A Request is built per call, and check registers it in
 * the singleton's pending map under a code from a rolling range. onRequestPermissionsResult
 * removes that entry and runs the action only if every result was granted. The pending map and the
 * code counter are guarded by the manager's monitor, and activities must forward their results for
 * any action to run after asking.
 */
package com.obnomex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an action once runtime permissions are granted, asking the user for the missing ones.
 * Activities pass their permission results to onRequestPermissionsResult.
 */
public final class PermissionManager {
    /**
     * Needed to write page exports to external storage.
     */
    public static final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Codes cycle through the 256 values from 0x7a00 to 0x7aff, so results of this manager can be
     * told apart from other requests of the activity; after 256 outstanding requests a code comes
     * round again and put replaces the older pending entry.
     */
    private static final int FIRST_REQUEST_CODE = 0x7a00;
    private static final int LAST_REQUEST_CODE = 0x7aff;

    private static PermissionManager instance;

    /**
     * Requests waiting for an answer, keyed by code; an entry is removed when its result arrives,
     * so a second result with the same code is not claimed.
     */
    private final SparseArray<Request> pending = new SparseArray<Request>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    private PermissionManager() {
    }

    public static synchronized PermissionManager getInstance() {
        if (instance == null) instance = new PermissionManager();
        return instance;
    }

    public Request request(final String[] wanted) {
        return new Request(wanted);
    }

    /**
     * @return true when the result belongs to a request of this manager
     */
    public boolean onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                              final int[] grantResults) {
        final Request request;
        synchronized (this) {
            request = pending.get(requestCode);
            // Unknown codes return false, so the caller can handle them itself.
            if (request == null) return false;
            pending.remove(requestCode);
        }
        // Checked outside the lock, so the action may start new requests; an empty result array,
        // as when the request is interrupted, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // A denial simply ends the request; nothing reports it to the caller.
        if (granted && request.action != null) request.action.run();
        return true;
    }

    private synchronized int register(final Request request) {
        final int code = nextRequestCode;
        // Wraps after the last code: 0x7aff is handed out, and the next call gets 0x7a00 again.
        nextRequestCode = code >= LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : code + 1;
        pending.put(code, request);
        return code;
    }

    /**
     * Storage writes need no permission from Android 10 on, and from Android 13 the permission
     * cannot be granted any more.
     */
    static boolean isGranted(final Activity activity, final String permission) {
        // Below API 23 permissions are granted at install time, so there is never anything to ask.
        if (Build.VERSION.SDK_INT < 23) return true;
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= 29)
            return true;
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final class Request {
        final String[] wanted;
        Runnable action;

        Request(final String[] wanted) {
            // A null list becomes empty, so check finds nothing missing and runs the action
            // straight away.
            this.wanted = wanted == null ? new String[0] : wanted;
        }

        public Request onGranted(final Runnable action) {
            this.action = action;
            return this;
        }

        /**
         * Runs the action at once when every permission is held; otherwise asks for the missing
         * ones and runs it only if all are granted.
         */
        public void check(final Activity activity) {
            final List<String> missing = new ArrayList<String>();
            for (String permission : wanted) {
                if (!isGranted(activity, permission)) missing.add(permission);
            }
            if (missing.isEmpty()) {
                if (action != null) action.run();
                return;
            }
            // Registered before asking, so a result that arrives at once still finds its entry.
            final int code = register(this);
            // The system answers through the activity's onRequestPermissionsResult, which has to
            // pass the call on to this manager.
            activity.requestPermissions(missing.toArray(new String[missing.size()]), code);
        }
    }
}
