/*
 * Collects the parts of one HTTP request (method, headers, form fields, a raw body or a file
 * upload, and a response handler) through chained setters, then turns them into an HttpCall in
 * buildRequest. For POST the constructor copies the Uri's query parameters, and buildRequest
 * merges them over the form fields before choosing a form, multipart or raw body. execute builds
 * and runs the call in one step; a missing handler defaults to reading the body as a string.
 */
package com.obnomex.base;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RequestBuilder 
{		
	protected okhttp3.Request.Builder requestBuilder;
	protected Uri uri;
	/**
	 * Compared with the RequestMode constants; any value other than GET, HEAD, DELETE or POST
	 * leaves the builder's method as it came in.
	 */
	protected int method;
	protected okhttp3.OkHttpClient client;
	
	protected ResponseHandler responseHandler;
	
	/**
	 * When set, it replaces every header on the builder in buildRequest, before the entries of
	 * headers are applied.
	 */
	protected Map<String, String> headerMap;
	
	protected Map<String, String> headers = new HashMap<String, String>();
	
	protected Map<String, String> queryParams = new HashMap<String, String>();
	protected Map<String, String> formParams = new HashMap<String, String>();
	
	protected okhttp3.RequestBody requestBody;

	protected String uploadName;
	protected File uploadFile;
	
	protected HttpCall pendingRequest;
	
	
	@SuppressLint("NewApi")
	protected RequestBuilder(Uri uri, int method, okhttp3.Request.Builder requestBuilder, okhttp3.OkHttpClient client){
		this.uri = uri;
		this.method = method;
		this.requestBuilder = requestBuilder;
		this.client = client;
		
		// Only POST reads the query here; for other methods queryParams stays empty.
		if(method == RequestMode.MODE_POST){
			if(android.os.Build.VERSION.SDK_INT >= 11){
				// getQueryParameter decodes the value and returns the first one when a key
				// repeats.
				Set<String> keys = uri.getQueryParameterNames();
				for(String key:keys){
					String val = uri.getQueryParameter(key);
					this.queryParams.put(key, val);
				}
			}else{
				// Before API 11 the query is split by hand: only pairs with exactly one '=' are
				// kept, values stay percent-encoded, and a repeated key keeps its last value, so
				// "a=1&b&c=x=y" yields just a=1.
				String query = uri.getQuery();
				if(query != null){
					String[] pairs = query.split("&");
					
					for(int i = 0; i < pairs.length; i++){
						String pair = pairs[i];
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
	 * Clears any raw body so that buildRequest takes the file-upload branch.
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
	
	public final HttpCall buildRequest(){
		//create request
		pendingRequest = new HttpCall();
		pendingRequest.client = client;
		
		String userAgent = App.getInstance().getLazyHelper().getUserAgent();
		// Set before the header maps are applied, so a User-Agent entry in headers overrides it,
		// and a non-null headerMap drops it unless the map carries its own.
		requestBuilder.header("User-Agent", userAgent);

		if(headerMap != null){
			okhttp3.Headers headerBuilder = okhttp3.Headers.of(headerMap);
			requestBuilder.headers(headerBuilder);
		}
		if(headers != null){
			for(String headerKey:headers.keySet()){
				String headerVal = headers.get(headerKey);
				requestBuilder.header(headerKey, headerVal);
			}
		}
		okhttp3.RequestBody requestBody = null;
		
		if(method == RequestMode.MODE_GET){
			//doNothing
		}else if(method == RequestMode.MODE_HEAD){
			requestBuilder.method("HEAD", (okhttp3.RequestBody)null);
		}else if(method == RequestMode.MODE_DELETE){
			requestBuilder.method("DELETE", okhttp3.internal.Util.EMPTY_REQUEST);
		}else if(method == RequestMode.MODE_POST){
			//parse uri query params into formBody
			Map<String, String> formParams = new HashMap<>(this.formParams);
			// Query parameters are written after the form fields, so on a shared key the Uri's
			// value wins: form a=1 plus query a=2 posts a=2.
			for (Map.Entry<String, String> stringStringEntry : queryParams.entrySet()) {
				formParams.put(stringStringEntry.getKey(), stringStringEntry.getValue());
			}
			//mixed or upload
			if(this.requestBody == null && this.uploadFile == null){
				
				// With neither a raw body nor an upload, the fields go into a url-encoded form
				// body, which is empty when there are no fields.
				okhttp3.FormBody.Builder oBodyBuilder = new okhttp3.FormBody.Builder();
				for(Map.Entry<String, String> entry:formParams.entrySet()){
					oBodyBuilder.add(entry.getKey(), entry.getValue());
				}
				requestBody = oBodyBuilder.build();
				requestBuilder.post(requestBody);
			}else if(this.requestBody != null){
				// A raw body is sent as is when there are no fields; otherwise it becomes an
				// unnamed part after the fields in a multipart form.
				if(!formParams.isEmpty()){
					okhttp3.MultipartBody.Builder multipartBuilder = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
					
					for(Map.Entry<String, String> entry:formParams.entrySet()){
						multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
					}
					
					multipartBuilder.addPart(okhttp3.MultipartBody.Part.create(null, this.requestBody));
				
					requestBody = multipartBuilder.build();
					requestBuilder.post(requestBody);
				}else{
					requestBuilder.post(this.requestBody);
				}
			}else{
				// The file goes as an octet-stream part named uploadName, carrying the file's own
				// name; if uploadName is null, no body is attached.
				if(uploadFile != null && uploadName != null){
					okhttp3.MultipartBody.Builder multipartBuilder = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM);
					
					for(Map.Entry<String, String> entry:formParams.entrySet()){
						multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
					}
				
					okhttp3.RequestBody body = okhttp3.RequestBody.create(HttpRequestFactory.OCTET_STREAM_TYPE, uploadFile);
					multipartBuilder.addPart(okhttp3.MultipartBody.Part.createFormData(uploadName, uploadFile.getName(), body));
					requestBody = multipartBuilder.build();
					requestBuilder.post(requestBody);
				}
			}
		}
	
		// pendingRequest is replaced on every call, so each build yields a fresh HttpCall that
		// shares this builder's client.
		pendingRequest.request = requestBuilder.build();
		
		if(responseHandler == null){
			pendingRequest.handler = new StringResponseHandler();
		}else{
			pendingRequest.handler = this.responseHandler;
		}
		return pendingRequest;
	}

	public final Response execute(){
		return buildRequest().executeSync();
	}	
	
}
