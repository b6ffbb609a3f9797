/*
 * Fetches the in-app message list for an application and device from a URL, merges it into the
 * shared message cache, saves the cache, and downloads the page of each HTML-type message.
 * fetchMessagesNow runs this on the caller's thread, and the AsyncTask path runs it in the
 * background; both go through fetchMessages. The outcome is gathered in a FetchResult, which
 * onPostExecute leaves unused.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FetchMessagesTask extends AsyncTask {
	private InappMessageCache store;
	private InappListener listener;
	private String url;


	FetchMessagesTask(InappMessageCache store, InappListener listener, String url) {
		super();
		this.store = store;
		this.listener = listener;
        this.url = url;
	}

	/**
	 * params must hold the application id, then the device id. The body must be a JSON array whose
	 * first object has status and, when ok, a messages array. Every entry needs id, msg, format
	 * and type, or the catch reports GENERAL_ERROR before the cache is changed.
	 */
	private FetchResult fetchMessages(String ...params){
		FetchResult result = new FetchResult(this);
		try{

			HashMap<String,String> map = new HashMap<String, String>();
			map.put("applicationId", params[0]);
			map.put("udid", params[1]);

			Result<String> response = NetUtil.fetchWithParams(InappMessageService.getHttpClient(), url, map);

			if(!response.isSuccessful()){
				result.setSuccess(false);
				result.setError("NETWORK_PROBLEM");
			}else{
				JSONArray array = new JSONArray(response.getBody());
				JSONObject jResponse = array.getJSONObject(0);
				if(jResponse.getString("status").equalsIgnoreCase("ok")){
					JSONArray jMsgList = jResponse.getJSONArray("messages");
					List<InappMessage> messages = new ArrayList<InappMessage>();
					for(int i=0;i<jMsgList.length();i++){
						JSONObject msgObject = jMsgList.getJSONObject(i);
						int id = msgObject.getInt("id");
						String msgText = msgObject.getString("msg");
						String format = msgObject.getString("format");
						String type = msgObject.getString("type");
						// The whole JSON object is kept so that later lookups such as couponCode
						// or resend can read fields beyond the four parsed here.
						InappMessage msg = new InappMessage(id, msgText, format, type,msgObject);
                        messages.add(msg);
					}
					result.setMessages(messages);

					// Messages the cache already holds are touched instead of added again.
					for(InappMessage msg : messages){
						if(store.containsMessage(msg)){
							store.touchMessage(msg);
						}else{
							store.addMessage(msg);
						}
					}
					// The cache is saved before the downloads. download(false) runs each one
					// inline, so each HTML message adds one request before this method returns.
					store.save();

                    for(InappMessage msg : messages){
                        if(msg.getType().equals("HTML")){
                            HtmlDownloadThread dl = new HtmlDownloadThread(msg);
                            dl.download(false);
                        }
                    }
				}else{
					result.setError(jResponse.getString("error"));
					result.setSuccess(false);
				}

			}


		}catch(Exception ex){
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}
		return result;
	}

	/**
	 * Runs the whole fetch, HTML downloads included, on the calling thread and drops the result.
	 */
	final void fetchMessagesNow(String appId, String udid){
        fetchMessages(appId, udid);
	}

	@Override
	protected final Object doInBackground(Object[] arg0) {
		return fetchMessages((String[])arg0);
	}

	@Override
	protected final void onPostExecute(Object result) {
	}
}
