package com.obnomex.base;

/**
 * Holds either a raw response or a connection error. It also holds any error raised while a
 * handler processed the body.
 */
public final class Response {
	protected a.bc response = null;
	protected String body = null;
	protected byte[] bodyBytes = null;
	protected Throwable connectionError = null;
	protected Throwable processingError = null;
	protected HttpCall request;
	
	protected Response(HttpCall request, a.bc response){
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
		// Success needs a response and no error from either stage. hasResponse ignores processing
		// errors.
		boolean resp = response != null && connectionError == null && processingError == null;
		return resp;
	}
	public final boolean hasResponse(){
		return response != null && connectionError == null;
	}
	
	public final Throwable getError(){
		// A connection error takes precedence over a processing error.
		if(connectionError != null){
			return connectionError;
		}else{
			return processingError;
		}
	}
	
	public final int getStatusCode(){
		if(response == null){
			// -1 means no response arrived.
			return -1;
		}
		return response.b();
	}

	public final a.bc getResponse() {
		return response;
	}
	
	public final a.ag getHeaders(){
		if(response == null){
			return null;
		}
		return response.f();
	}
	
	public final String getBody(){
		return body;
	}
	
}
