/*
 * Posts the notification the service builds, under the push library's plain notification id, and
 * then stops the service. When no notification is built, posting is skipped but the service still
 * stops.
 */
package com.obnomex.p4p.autodownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obnomex.pushlib.PushService;

//******************************************************************************
final class NotifyStopTask implements Runnable
	{
	final AwaitNetworkTask runner;

	NotifyStopTask( AwaitNetworkTask runner )
		{
		this.runner = runner;
		}

	@Override
	public final void run()
		{
		Notification notification = runner.service.buildNotification();
		if( notification != null )
			{
			NotificationManager notificationManager = (NotificationManager)runner.service.getSystemService( Context.NOTIFICATION_SERVICE );
			notificationManager.notify( PushService.plainNotificationId, notification );
			}
		
		runner.service.stopSelf();
		}
	}
