/*
 * Handles a Firebase instance-ID task: a failed task is ignored, and a successful one hands its
 * token to the current PushManager, if one exists.
 */
package com.obnomex.pushlib;

import com.obnomex.base.App;

final class InstanceIdCompleteListener implements com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>
{
	@Override
	public final void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task)
	{
		if(!task.isSuccessful())
		{
			return;
		}
		else
		{
			String token = task.getResult().getToken();
			if(PushManager.getCurrent() != null)
				PushManager.getCurrent().registerToken(token);
			App.getInstance();
		}
	}
}
