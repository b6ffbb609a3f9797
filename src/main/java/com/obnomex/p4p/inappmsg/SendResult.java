/*
 * Holds the outcome of one send: a success flag, an error code string and the task that produced
 * it.
 */
package com.obnomex.p4p.inappmsg;

final class SendResult {
	private boolean success;
	private String error;
	final SendMessageTask task;
	SendResult(SendMessageTask task) {
		super();
		this.task = task;
	}
	
	
	final void setError(String error) {
		this.error = error;
	}


	final void setSuccess(boolean success) {
		this.success = success;
	}
}
