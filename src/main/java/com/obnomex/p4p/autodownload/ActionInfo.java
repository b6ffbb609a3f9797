/*
 * Bundles an auto-download action with its notification, error notification and channel
 * importance.
 */
package com.obnomex.p4p.autodownload;

import androidx.core.app.NotificationCompat;

public interface ActionInfo
	{
	AutoDownloadAction getAction();
	
	NotificationCompat.Builder getNotification();
	
	NotificationCompat.Builder getErrorNotification();
	
	int getChannelImportance();
	}
