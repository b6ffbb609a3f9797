package com.obnomex.p4p.autodownload;

import androidx.core.app.s;

/**
 * Describes one action together with the notifications and notification id shown for it.
 */
public interface ActionInfo
	{
	AutoDownloadAction getAction();
	
	s getNotification();
	
	s getErrorNotification();
	
	int getNotificationId();
	}
