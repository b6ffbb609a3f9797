package com.obnomex.pushlib;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.app.NotificationCompat;

/**
 * Adds a loaded image to a notification that is already built, then shows it again under the same
 * id so the earlier one is replaced.
 */
final class NotificationImageTarget extends com.bumptech.glide.request.target.SimpleTarget
{
	final PushService service;
	final NotificationCompat.Builder builder;
	final int notificationId;

	NotificationImageTarget(PushService service, NotificationCompat.Builder builder, int notificationId)
	{
		this.service = service;
		this.builder = builder;
		this.notificationId = notificationId;
	}

	@Override
	public final void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition)
	{
		// The cast assumes the load was requested as a Bitmap. Any other resource type throws
		// ClassCastException.
		Bitmap resBitm = (Bitmap)resource;

		// Set big picture with image
		this.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resBitm).bigLargeIcon(null));

		// Set large icon
		this.builder.setLargeIcon(resBitm);

		// Force notification update with new pic
		service.showNotification(this.builder.build(), notificationId);
	}

	/**
	 * When the image fails to load, the notification is still shown, just without a picture, so it
	 * is never lost.
	 */
	@Override
	public final void onLoadFailed(Drawable d)
	{
		// Image retrieve failed. Send updated notification without image anyway.
		service.showNotification(this.builder.build(), notificationId);
	}
}
