/*
 * Performs one sync pass against the server on the store's serial executor and records what it
 * found, leaving the store to apply the results in applySync. In merge mode it sends locally
 * changed values and receives the server's full value list, asks the server to delete files marked
 * deleted, uploads unsynced files, and finally classifies the server's file index against the
 * local one. Refresh mode discards the snapshots and only downloads values and the index. Each
 * step sets its own success flag and adds failures to an error list that decides the final DONE or
 * ON_ERROR state.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncTask implements Runnable {
    /**
     * Selects the branch taken in run() and in CloudStore.applySync.
     */
    public static final int MODE_MERGE = 2;
    public static final int MODE_REFRESH = 0;

    protected int state = INITIAL;

    /**
     * Snapshot of the store's files; deleteFiles removes deleted files from it so uploadFiles
     * skips them.
     */
    protected List<CloudFile> localFiles = new ArrayList<>();

    /**
     * Result lists read by applySync after run finishes.
     */
    protected List<CloudFile> deletedFiles = new ArrayList<>();
    protected List<CloudFile> conflictingFiles = new ArrayList<>();
    protected List<CloudFile> unmatchedFiles = new ArrayList<>();
    protected List<CloudFile> newFiles = new ArrayList<>();
    protected List<CloudFile> updatedFiles = new ArrayList<>();

    protected List<CloudKeyValue> entries = new ArrayList<>();
    protected List<CloudKeyValue> valuesToSend = new ArrayList<>();
    protected List<CloudKeyValue> changedValues = new ArrayList<>();
    protected List<CloudKeyValue> localOnlyValues = new ArrayList<>();
    protected List<CloudKeyValue> newValues = new ArrayList<>();

    /**
     * Every value in the server's reply, marked synced; applySync puts these into the store.
     */
    protected List<CloudKeyValue> downloadedValues = new ArrayList<>();

    /**
     * Each flag is set only when its step finished without an exception; applySync applies a
     * step's results only when its flag is true.
     */
    protected boolean valuesLoaded = false;
    protected boolean valuesMerged = false;
    protected boolean filesLoaded =false;
    protected boolean filesUploaded = false;

    /**
     * Set once any delete request got a parseable reply; run then waits before uploading.
     */
    protected boolean filesDeleted = false;

    /**
     * A non-empty list makes the final state ON_ERROR and is posted as one sync error.
     */
    private List<CloudErrorEvent> errors = new ArrayList<>();

    protected CloudStore cloud;
    protected int mode;

    /**
     * Working copies that the steps consume: sendValues and downloadFileIndex remove every matched
     * name, so what remains is unmatched.
     */
    protected HashMap<String, CloudKeyValue> entryMap;
    protected HashMap<String, CloudFile> fileMap;

    /**
     * The store's getters copy under its lock, so this task sees the store as of its creation and
     * can change its copies freely.
     */
    public SyncTask(CloudStore cloud, int mode) {
        this.cloud = cloud;
        this.mode = mode;
        this.localFiles = cloud.getFiles();
        this.entries = cloud.getEntries();
        this.entryMap = cloud.getEntryMap();
        this.fileMap = cloud.getFileMap();
    }

    /**
     * Posts the pending values and reads the server's complete value list in the same request.
     * Each value goes as a one-key object, a deleted one with an empty string; with nothing
     * pending the data field is omitted and the call only downloads.
     */
    private void sendValues() {
        try {
            String urlString = cloud.getKvStoreUrl();
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("appId", cloud.getAppId());

            if (cloud.getSsoId() != null)
                args.put("ssoId", cloud.getSsoId());
            if (!valuesToSend.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (CloudKeyValue value : valuesToSend) {
                    JSONObject jo = new JSONObject();
                    jo.put(value.getKey(), value.isDeleted() ? "" : value.getValue());
                    arr.put(jo);
                }
                args.put("data", arr.toString());
            }

            Result<String> commStatus = NetUtil.postForm(urlString, args);
            if (!commStatus.isValid()) {
                errors.add(new CloudErrorEvent(cloud, 4, "downloadValuesError", "commError", commStatus.getError(), this, null));
                return;
            }

            // The reply is an array of objects whose keys are entry names. Each key becomes a
            // synced downloaded value and is removed from entryMap, so what remains there are
            // local keys the server did not return. Example: local a=1 and b=2 with reply
            // [{"a":"3"}] gives downloadedValues [a=3], changedValues [a] and localOnlyValues [b].
            JSONArray jsonArray = new JSONArray(commStatus.getBody());
            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                JSONObject jo1 = jsonArray.getJSONObject(i1);
                Iterator it = jo1.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = jo1.getString(key);
                    CloudKeyValue dv = new CloudKeyValue(cloud, key, value);
                    dv.setSync(true);
                    downloadedValues.add(dv);

                    CloudKeyValue pending = entryMap.get(key);
                    if (pending == null) {
                        // existierte lokal noch nicht
                        newValues.add(dv);
                    } else {
                        if (!dv.getValue().equals(pending.getValue())) {
                            this.changedValues.add(dv);
                        }
                        entryMap.remove(key);
                    }
                }
            }

            localOnlyValues.addAll(entryMap.values());

            // Both flags are set together only after the whole reply parsed; any exception leaves
            // them false and applySync keeps local values.
            valuesLoaded = true;
            valuesMerged = true;
        } catch (Throwable e) {
            errors.add(new CloudErrorEvent(cloud, 4, "sendValuesError", e.getClass().getCanonicalName(), e, this, null));
        }
    }

    /**
     * For each local file marked deleted, asks the server to delete it by name. The file leaves
     * localFiles and fileMap and joins deletedFiles whatever the outcome, so uploadFiles skips it
     * and downloadFileIndex treats a server copy that is still listed as new.
     */
    private void deleteFiles() {
        String urlTemplate = cloud.getDeleteUrl() + "?" + cloud.getQuery() + "&package=";

        Iterator<CloudFile> iterator = this.localFiles.iterator();
        while (iterator.hasNext()) {
            CloudFile file = iterator.next();
            if (!file.isDeleted())
                continue; //skip

            iterator.remove();
            fileMap.remove(file.getName2());
            deletedFiles.add(file);

            try {

                Result<String> commResp = NetUtil.fetchGet(urlTemplate + file.getName2());
                if (!commResp.isValid()) {
                    errors.add(new CloudErrorEvent(cloud, 4, "deleteFilesError", "commError", commResp.getError(), this, file));
                    continue;
                }

                JSONObject js = new JSONObject(commResp.getBody());

                // A reply without errorCode counts as OK; only the exact string ERROR is a
                // failure, and any other reply marks the file synced so applySync drops it from
                // the store.
                String msg_system_code = js.optString("errorCode", "OK");

                if (msg_system_code.equals("ERROR")) {
                    errors.add(new CloudErrorEvent(cloud, 4, "deleteFilesError", js.optString("error", "server returned error"), null, this, file));
                } else {
                    file.markSynced(true);
                }

                // Set even when the server returned ERROR, since any parsed reply triggers the
                // pause in run.
                filesDeleted = true;
            } catch (Throwable e) {
                errors.add(new CloudErrorEvent(cloud, 4, "deleteFilesError", e.getClass().getCanonicalName(), e, this, file));
            }
        }
    }

    /**
     * Fetches the server's index, an array of objects with name, optional lastModified and
     * optional metadata, and sorts each entry against fileMap.
     */
    private void downloadFileIndex() {
        try {
            Result<String> commStatus = NetUtil.fetchGet(cloud.getIndexUrl());
            if (!commStatus.isValid()) {
                errors.add(new CloudErrorEvent(cloud, 4, "downloadFileIndexError", "commError", commStatus.getError(), this, null));
                return;
            }

            JSONArray arr = new JSONArray(commStatus.getBody());
            // A missing lastModified is taken as now, which makes an existing local copy with an
            // earlier date count as outdated.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

            for (int j = 0; j < arr.length(); j++) {
                JSONObject jo = arr.getJSONObject(j);

                Date lm;
                if (jo.has("lastModified")) {
                    lm = sdf.parse(jo.getString("lastModified"));
                } else {
                    lm = new Date();
                }
                String name = jo.getString("name");

                JSONObject md = jo.optJSONObject("metadata");
                if (md == null) {
                    md = new JSONObject();
                }

                // A name not in fileMap is new; a later server date means updated; otherwise an
                // unsynced, undeleted local copy makes it a conflict and the server copy is
                // recorded. Example: a local x with an earlier time than the server's x lands in
                // updatedFiles.
                CloudFile localFile = fileMap.get(name);
                if (localFile == null) {
                    CloudFile cloudFile = new CloudFile(cloud, name, lm, md, true);
                    newFiles.add(cloudFile);
                } else if (lm.after(localFile.getLastModified())) {
                    //Version auf dem Server ist neuer
                    CloudFile cloudFile = new CloudFile(cloud, name, lm, md, true);
                    updatedFiles.add(cloudFile);
                    fileMap.remove(name);
                } else {
                    //TIPP: version auf lokal kann lokal ungespeichert sein (unsync)
                    if (localFile.needsSync() && !localFile.isDeleted()) {
                        //Dann wird Konflikt angenommen
                        CloudFile cloudFile = new CloudFile(cloud, name, lm, md, true);
                        conflictingFiles.add(cloudFile);
                    }
                    //remove local and server indexes simultaneously
                    //files that have not been iterated at this point are unmatched
                    fileMap.remove(name);

                }
            }

            // Names removed while matching leave only local files the server index did not list;
            // applySync drops them from the store.
            unmatchedFiles.addAll(fileMap.values());//in the map only unmatched entries should be left
            filesLoaded = true;
        } catch (Throwable e) {
            errors.add(new CloudErrorEvent(cloud, 4, "downloadFileIndexError", e.getClass().getCanonicalName(), e, this, null));
        }

    }

    /**
     * Uploads each remaining local file that needs sync and is not deleted as a multipart part
     * named package, with appId, optional ssoId and the metadata JSON. A transport failure ends
     * the whole step with filesUploaded still false, while a server ERROR only records the error
     * and moves on.
     */
    private void uploadFiles() {
        String url = cloud.getAddUrl();

        HashMap<String, String> args = new HashMap<String, String>();
        // Declared outside the try so the catch can attach the file being processed.
        CloudFile file = null;
        try {
            Iterator<CloudFile> iterator = localFiles.iterator();
            while (iterator.hasNext()) {
                file = iterator.next();

                // One map is reused for every request, so it is emptied per file.
                args.clear();
                if (!file.needsSync() || file.isDeleted()) continue;

                args.put("appId", cloud.getAppId());
                if (cloud.getSsoId() != null) {
                    args.put("ssoId", cloud.getSsoId());
                }
                args.put("metadata", file.getMetadata().toString());

                Result<String> commResp = NetUtil.uploadFile(url, args, "package", file.getFile());
                if (!commResp.isValid()) {
                    errors.add(new CloudErrorEvent(cloud, 4, "uploadFilesError", "commError", commResp.getError(), this, file));
                    return;
                }

                JSONObject js = new JSONObject(commResp.getBody());

                String msg_system_code = js.optString("errorCode", "OK");

                if (msg_system_code.equals("ERROR")) {
                    errors.add(new CloudErrorEvent(cloud, 4, "deleteFilesError", js.optString("error", "server returned error"), null, this, file));
                } else {
                    file.markSynced(true);
                }
            }

            filesUploaded = true;

        } catch (Throwable e) {
            errors.add(new CloudErrorEvent(cloud, 4, "uploadFilesError", e.getClass().getCanonicalName(), e, this, file));
        }
    }

    public final static int INITIAL = 0;
    public final static int DONE = 2;
    public final static int ON_ERROR = 3;

    public final int getState() {
        return state;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean isValuesLoaded() {
        return this.valuesLoaded;
    }

    public final boolean isValuesMerged() {
        return this.valuesMerged;
    }

    public final boolean isFilesLoaded() {
        return filesLoaded;
    }

    public final boolean isFilesUploaded() {
        return filesUploaded;
    }

    /**
     * Returns the upload flag, so applySync's deletion block runs only after a completed upload
     * step.
     */
    public final boolean isFilesDone() {
        return this.filesUploaded;
    }

    public final List<CloudKeyValue> getDownloadedValues() {
        return this.downloadedValues;
    }

    public final List<CloudKeyValue> getLocalOnlyValues() {
        return this.localOnlyValues;
    }

    public final List<CloudFile> getDeletedFiles() {
        return deletedFiles;
    }

    public final List<CloudFile> getConflictingFiles() {
        return conflictingFiles;
    }

    public final List<CloudFile> getUnmatchedFiles() {
        return unmatchedFiles;
    }

    public final List<CloudFile> getNewFiles() {
        return newFiles;
    }

    public final List<CloudFile> getUpdatedFiles() {
        return updatedFiles;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Clearing the snapshots makes downloadFileIndex find an empty fileMap and list every
            // server file as new.
            case MODE_REFRESH:
                entries.clear();
                entryMap.clear();
                localFiles.clear();
                fileMap.clear();

                //download values again
                try {
                    // Downloads the full value list with the store's query string; values are
                    // built with the four-argument constructor and go to downloadedValues, which
                    // applySync uses to replace all entries.
                    Result<String> commStatus = NetUtil.fetchPost(cloud.getKvStoreUrl() + "?" + cloud.getQuery());
                    if (!commStatus.isValid()) {
                        errors.add(new CloudErrorEvent(cloud, 4, "downloadValuesError", "commError", commStatus.getError(), this, null));
                    } else {
                        JSONArray jsonArray = new JSONArray(commStatus.getBody());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            Iterator it = jo.keys();
                            while (it.hasNext()) {
                                String key = (String) it.next();
                                String value = jo.getString(key);
                                CloudKeyValue dv = new CloudKeyValue(cloud, key, value, true);
                                downloadedValues.add(dv);
                            }
                        }
                        valuesLoaded = true;
                    }

                } catch (Throwable e) {
                    errors.add(new CloudErrorEvent(cloud, 4, "downloadValuesError", e.getClass().getCanonicalName(), e, this, null));
                }

                //load files
                downloadFileIndex();
                break;

            // Order matters: values first, then deletions so removed files are neither uploaded
            // nor matched, then uploads so new files appear in the index fetched last.
            case MODE_MERGE:
                //first upload local values
                for (CloudKeyValue value : entries) {
                    if (value.needsSync()) {
                        this.valuesToSend.add(value);
                    }
                }

                sendValues();

                //first delete files that need deletion
                deleteFiles();
                // Waits five seconds after deletions reached the server before uploading; an
                // interrupt just ends the wait early.
                if (filesDeleted) {
                    try {
                        Thread.sleep(5000);
                    } catch (Throwable e) {
                    }
                    //pause after deletions before uploading
                }

                uploadFiles();

                downloadFileIndex();
                break;
        }

        // The store applies whatever steps succeeded in either state.
        if (errors.isEmpty()) {
            state = DONE;
        } else {
            state = ON_ERROR;

            CloudErrorEvent.postSyncError(cloud, this, errors);
        }

        // Always called, so the flagged partial results of a failed pass are still applied.
        cloud.applySync(this);
    }
}
