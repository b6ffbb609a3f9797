/*
 * Reads the whole response body into Response.body; any failure, including a missing response, is
 * recorded as the processing error instead.
 */
package com.obnomex.base;

public final class StringResponseHandler implements ResponseHandler {
	
	protected StringResponseHandler(){}

	
	@Override
	public final Response process(Response response) {
		try{
			String s = response.response.body().string();
			response.body = s;
		}catch(Throwable e){
			response.setProcessingError(e);
		}
		return response;	
	}

}
