package com.obnomex.pushlib;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.app.p;
import androidx.core.app.s;

/**
 * Adds a loaded image to a notification that is already built, then shows it again under the same
 * id so the earlier one is replaced.
 */
final class NotificationImageTarget extends com.bumptech.glide.f.a.c
{
	final PushService service;
	final s builder;
	final int notificationId;

	NotificationImageTarget(PushService service, s builder, int notificationId)
	{
		this.service = service;
		this.builder = builder;
		this.notificationId = notificationId;
	}

	@Override
	public final void a(Object resource, com.bumptech.glide.f.b.c transition)
	{
		// The cast assumes the load was requested as a Bitmap. Any other resource type throws
		// ClassCastException.
		Bitmap resBitm = (Bitmap)resource;

		// Set big picture with image
		this.builder.a(new p().a(resBitm).b(null));

		// Set large icon
		this.builder.a(resBitm);

		// Force notification update with new pic
		service.showNotification(this.builder.b(), notificationId);
	}

	/**
	 * When the image fails to load, the notification is still shown, just without a picture, so it
	 * is never lost.
	 */
	@Override
	public final void a(Drawable d)
	{
		// Image retrieve failed. Send updated notification without image anyway.
		service.showNotification(this.builder.b(), notificationId);
	}
}
