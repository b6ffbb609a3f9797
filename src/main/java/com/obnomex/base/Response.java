/*
 * Carries the outcome of one HTTP call: either an okhttp response or a connection error, plus a
 * processing error and a body that response handlers fill in. isSuccess needs a response and no
 * error of either kind, while hasResponse ignores processing errors; getError reports the
 * connection error first.
 */
package com.obnomex.base;

public final class Response {
	protected okhttp3.Response response = null;
	protected String body = null;
	protected byte[] bodyBytes = null;
	protected Throwable connectionError = null;
	protected Throwable processingError = null;
	protected HttpCall request;
	
	protected Response(HttpCall request, okhttp3.Response response){
		this.request = request;
		this.response = response;
	}
	protected Response(HttpCall request, Throwable error){
		this.request = request;
		this.connectionError = error;
	}
	
	public final void setProcessingError(Throwable error){
		this.processingError = error;
	}
	
	public final boolean isSuccess(){
		boolean resp = response != null && connectionError == null && processingError == null;
		return resp;
	}
	public final boolean hasResponse(){
		return response != null && connectionError == null;
	}
	
	public final Throwable getError(){
		if(connectionError != null){
			return connectionError;
		}else{
			return processingError;
		}
	}
	
	/**
	 * -1 signals that no response arrived.
	 */
	public final int getStatusCode(){
		if(response == null){
			return -1;
		}
		return response.code();
	}

	public final okhttp3.Response getResponse() {
		return response;
	}
	
	public final okhttp3.Headers getHeaders(){
		if(response == null){
			return null;
		}
		return response.headers();
	}
	
	public final String getBody(){
		return body;
	}
	
}
