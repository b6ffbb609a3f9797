/*
 * Callback that receives whether a background task succeeded.
 */
package com.obnomex.base;

public interface TaskListener2 {
	
	public void onTaskComplete(boolean success);

}
