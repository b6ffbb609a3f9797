package com.obnomex.base;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collects options for one request and turns them into an HttpCall in buildRequest. Every setter
 * returns this, so calls can be chained.
 */
public final class RequestBuilder 
{		
	protected a.ay requestBuilder;
	protected Uri uri;
	protected int method;
	protected a.ar client;
	
	protected ResponseHandler responseHandler;
	
	protected Map<String, String> headerMap;
	
	protected Map<String, String> headers = new HashMap<String, String>();
	
	protected Map<String, String> queryParams = new HashMap<String, String>();
	protected Map<String, String> formParams = new HashMap<String, String>();
	
	protected a.az requestBody;

	protected String uploadName;
	protected File uploadFile;
	
	protected HttpCall pendingRequest;
	
	
	@SuppressLint("NewApi")
	protected RequestBuilder(Uri uri, int method, a.ay requestBuilder, a.ar client){
		this.uri = uri;
		this.method = method;
		this.requestBuilder = requestBuilder;
		this.client = client;
		
		// Only for POST are the URI query parameters copied, so that buildRequest can send them as
		// form fields.
		if(method == RequestMode.MODE_POST){
			// getQueryParameterNames needs API 11. Older releases split the query by hand.
			if(android.os.Build.VERSION.SDK_INT >= 11){
				Set<String> keys = uri.getQueryParameterNames();
				for(String key:keys){
					String val = uri.getQueryParameter(key);
					this.queryParams.put(key, val);
				}
			}else{
				String query = uri.getQuery();
				if(query != null){
					String[] pairs = query.split("&");
					
					for(int i = 0; i < pairs.length; i++){
						String pair = pairs[i];
						// Pairs that don't split into exactly two pieces are dropped. For example,
						// "a=b=c" gives three pieces, and "a=" gives one.
						String[] keyAndVal = pair.split("=");
						if(keyAndVal.length == 2){
							this.queryParams.put(keyAndVal[0], keyAndVal[1]);
						}
					}
				}
			}
			
		}
	}
	
	public final RequestBuilder useStringResponse(){
		this.responseHandler = new StringResponseHandler();
		return this;
	}
	public final RequestBuilder setResponseHandler(ResponseHandler handler){
		this.responseHandler = handler;
		return this;
	}
	
	public final RequestBuilder saveToFile(File file){
		this.responseHandler = new FileSaveStep(file);
		return this;
	}
	
	/**
	 * Clears any preset body so that buildRequest takes the file upload branch.
	 */
	public final RequestBuilder setUpload(String uploadName, File file){
		this.requestBody = null;
		this.uploadName = uploadName;
		this.uploadFile = file;
		return this;
	}
	
	public final RequestBuilder addFormParams(Map<String, String> formParams){
		this.formParams.putAll(formParams);
		return this;
	}

	public final RequestBuilder useZipResponse() {
		this.responseHandler = new ZipResponseHandler();
		return this;
	}
	
	/**
	 * Each call creates a new HttpCall and adds the headers again to the same request builder.
	 */
	public final HttpCall buildRequest(){
		//create request
		pendingRequest = new HttpCall();
		pendingRequest.client = client;
		
		String userAgent = App.getInstance().getLazyHelper().a();
		requestBuilder.a("User-Agent", userAgent);

		if(headerMap != null){
			a.ag headerBuilder = a.ag.a(headerMap);
			requestBuilder.a(headerBuilder);
		}
		if(headers != null){
			for(String headerKey:headers.keySet()){
				String headerVal = headers.get(headerKey);
				requestBuilder.a(headerKey, headerVal);
			}
		}
		a.az requestBody = null;
		
		if(method == RequestMode.MODE_GET){
			//doNothing
		}else if(method == RequestMode.MODE_DELETE){
			requestBuilder.a("HEAD", (a.az)null);
		}else if(method == RequestMode.MODE_PATCH){
			requestBuilder.a("DELETE", a.a.c_2.d);
		}else if(method == RequestMode.MODE_POST){
			//parse uri query params into formBody
			Map<String, String> formParams = new HashMap<>(this.formParams);
			// Query parameters are written after the form parameters, so they win when a key
			// appears in both.
			for (Map.Entry<String, String> stringStringEntry : queryParams.entrySet()) {
				formParams.put(stringStringEntry.getKey(), stringStringEntry.getValue());
			}
			//mixed or upload
			if(this.requestBody == null && this.uploadFile == null){
				
				a.ae oBodyBuilder = new a.ae();
				for(Map.Entry<String, String> entry:formParams.entrySet()){
					oBodyBuilder.a(entry.getKey(), entry.getValue());
				}
				requestBody = oBodyBuilder.a();
				requestBuilder.a(requestBody);
			}else if(this.requestBody != null){
				// With no form fields, the preset body is sent as it is, without a multipart
				// wrapper.
				if(!formParams.isEmpty()){
					a.ap multipartBuilder = new a.ap().a(a.ao.e);
					
					for(Map.Entry<String, String> entry:formParams.entrySet()){
						multipartBuilder.a(entry.getKey(), entry.getValue());
					}
					
					multipartBuilder.a(a.aq.a(null, this.requestBody));
				
					requestBody = multipartBuilder.a();
					requestBuilder.a(requestBody);
				}else{
					requestBuilder.a(this.requestBody);
				}
			}else{
				// With a file but no upload name, no body is set in this method.
				if(uploadFile != null && uploadName != null){
					a.ap multipartBuilder = new a.ap().a(a.ao.e);
					
					for(Map.Entry<String, String> entry:formParams.entrySet()){
						multipartBuilder.a(entry.getKey(), entry.getValue());
					}
				
					a.az body = a.az.a(HttpRequestFactory.OCTET_STREAM_TYPE, uploadFile);
					multipartBuilder.a(a.aq.a(uploadName, uploadFile.getName(), body));
					requestBody = multipartBuilder.a();
					requestBuilder.a(requestBody);
				}
			}
		}
	
		pendingRequest.request = requestBuilder.a();
		
		// Without a chosen handler, the body is read as a string.
		if(responseHandler == null){
			pendingRequest.handler = new StringResponseHandler();
		}else{
			pendingRequest.handler = this.responseHandler;
		}
		return pendingRequest;
	}

	/**
	 * Builds a new call and returns only after executeSync returns.
	 */
	public final Response execute(){
		return buildRequest().executeSync();
	}	
	
}
