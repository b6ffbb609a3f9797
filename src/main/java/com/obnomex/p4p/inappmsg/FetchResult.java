/*
 * Holds the outcome of one fetch: the parsed messages, a success flag, an error code string and
 * the task that produced it.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

final class FetchResult {
	private List<InappMessage> messages;
	private boolean success;
	private String error;
	final FetchMessagesTask task;
	
	
	FetchResult(FetchMessagesTask task) {
		super();
		this.task = task;
	}

	final void setError(String error) {
		this.error = error;
	}

	final void setMessages(List<InappMessage> messages) {
		this.messages = messages;
	}

	final void setSuccess(boolean success) {
		this.success = false;
	}
	
	
}
