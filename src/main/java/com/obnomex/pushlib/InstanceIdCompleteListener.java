package com.obnomex.pushlib;

import com.obnomex.base.App;

/**
 * Passes the token from a finished instance id task on to the current PushManager.
 */
final class InstanceIdCompleteListener implements com.google.android.gms.d.c<com.google.firebase.iid.b_2>
{
	@Override
	public final void a(com.google.android.gms.d.g<com.google.firebase.iid.b_2> task)
	{
		// Returns without doing anything when the task did not succeed.
		if(!task.b())
		{
			return;
		}
		else
		{
			String token = task.d().a();
			// Without a current PushManager the token is dropped.
			if(PushManager.getCurrent() != null)
				PushManager.getCurrent().registerToken(token);
			App.getInstance();
		}
	}
}
