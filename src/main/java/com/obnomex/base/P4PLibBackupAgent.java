/*
 * Backup agent that registers one SharedPreferencesBackupHelper for the preferences file
 * backup_appPreferences, so key/value backup and restore of that file go through the helper. The
 * overridden backup and restore callbacks call the base class first and only add a log line.
 */
package com.obnomex.base;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class P4PLibBackupAgent extends BackupAgentHelper {
    static final String TAG = P4PLibBackupAgent.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
        final String[] prefFilenames = { "backup_appPreferences" };
        // BackupAgentHelper routes restored data to helpers by this key, so renaming it would stop
        // earlier backups from matching.
        addHelper("backupPreferences", new SharedPreferencesBackupHelper(this, prefFilenames));
    }

	/**
     * {@inheritDoc}
     */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
		Log.i(TAG, "onBackup");
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void onFullBackup(FullBackupDataOutput data) throws IOException {
		super.onFullBackup(data);
		Log.i(TAG, "onFullBackup");
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
		Log.i(TAG, "onRestore");
	}

}
