/*
 * Reports one message to the send URL in the background with the application and device ids, then
 * records the outcome on the message and saves the cache. The message is added to the cache if it
 * is absent, so it is kept even after a network failure.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.base.App;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class SendMessageTask extends AsyncTask {
	static final String TAG = SendMessageTask.class.getSimpleName();
	
	private InappMessageCache store;
    private boolean resend = false;
	private InappListener listener;
	private String url;
	
	private InappMessage message;
	
	SendMessageTask(InappMessageCache store, InappListener listener, InappMessage msg, String url, boolean resend) {
		this.store = store;
		this.listener = listener;
        this.url = url;
		message = msg;
        this.resend = resend;
	}
	
	private SendResult sendMessage(String ...params){
		SendResult result = new SendResult(this);
		try{
			
			HashMap<String,String> map = new HashMap<String, String>();
			map.put("applicationId", params[0]);
			map.put("udid", params[1]);
			map.put("msgId", message.getMessageId()+"");
            if(resend){
                map.put("resend","1");                
            }
            // The helper adds default parameters, and its result is cast back to HashMap.
            map = (HashMap<String, String>) App.getInstance().getLazyHelper().addDefaultParams(map);
			Result<String> response = NetUtil.fetchWithParams(InappMessageService.getHttpClient(), url, map);
			
			// A failed request still marks the message confirmed but not synced. Any parsed reply,
			// error status included, marks it both confirmed and synced.
			if(!response.isSuccessful()){
				result.setSuccess(false);
				result.setError("NETWORK_PROBLEM");
				message.setConfirmed(true);
				message.setSynced(false);
			}else{
				JSONArray array = new JSONArray(response.getBody());
				JSONObject jResponse = array.getJSONObject(0);
				message.setConfirmed(true);
				message.setSynced(true);
				if(jResponse.getString("status").equalsIgnoreCase("ok")){
					result.setSuccess(true);
				}else{
					result.setError(jResponse.getString("error"));
					result.setSuccess(false);
				}
			}
			
			if(!store.containsMessage(message)){
				store.addMessage(message);
			}
			store.save();
			
		}catch(Exception ex){
			result.setSuccess(false);
			result.setError("GENERAL_ERROR");
		}
		return result;
	}

	@Override
	protected Object doInBackground(Object[] arg0) {
		return sendMessage((String[])arg0);
	}

	@Override
	protected void onPostExecute(Object result) {
	}
}
