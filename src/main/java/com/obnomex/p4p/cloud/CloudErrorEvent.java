/*
 * Carries a cloud error to listeners of evCloudManagerError. The three static helpers differ in
 * the type code and the fields they fill. postException uses 1 with the throwable's class name and
 * message, and postError uses 2 with the caller's title and message. postSyncError uses 3 with
 * fixed text, the SyncTask and a list of sub-errors.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;

import java.util.List;

public final class CloudErrorEvent {

    private CloudStore manager;
    private int type;
    private String title;
    private String message;
    private Throwable cause;
    private SyncTask operation;
    private CloudFile file;
    private List<CloudErrorEvent> subErrors;

    public CloudErrorEvent(CloudStore manager, int type, String title, String message, Throwable cause, SyncTask op, CloudFile file) {
        this.manager = manager;
        this.type = type;
        this.title = title;
        this.message = message;
        this.cause = cause;
        this.operation = op;
        this.file = file;
    }

    public static void postSyncError(CloudStore manager, SyncTask op, List<CloudErrorEvent> errors) {
        CloudErrorEvent ev = new CloudErrorEvent(manager, 3, "sync error", "check sub errors for details", null, op, null);
        ev.subErrors = errors;
        EventBus.post("evCloudManagerError", ev);
    }

    public static void postError(CloudStore manager, String title, String message, Throwable cause) {
        CloudErrorEvent ev = new CloudErrorEvent(manager, 2, title, message, cause, null, null);
        EventBus.post("evCloudManagerError", ev);
    }

    public static void postException(CloudStore manager, Throwable t) {
        // t must be non-null; its message may be null and is passed on unchanged.
        CloudErrorEvent ev = new CloudErrorEvent(manager, 1, t.getClass().getName(), t.getMessage(), t, null, null);
        EventBus.post("evCloudManagerError", ev);
    }
}
