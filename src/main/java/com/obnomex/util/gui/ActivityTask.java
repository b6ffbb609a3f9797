/*
 * Runnable base whose run delegates to execute; setActivity stores the activity that execute can
 * read.
 */
package com.obnomex.util.gui;

import com.obnomex.base.P4PActivity;

public abstract class ActivityTask implements Runnable {
	
	protected P4PActivity       activity;
	public final void setActivity(P4PActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void run(){
		this.execute();
	}
	protected abstract void execute();

}
