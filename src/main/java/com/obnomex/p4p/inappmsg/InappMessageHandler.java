/*
 * Owns the message cache and turns fetch and send requests into FetchMessagesTask and
 * SendMessageTask runs against it, using the URLs given at construction.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

final class InappMessageHandler {
	private InappMessageCache store;
	
	private String fetchUrl;
	private String sendUrl;


	/**
	 * The stored list is loaded only when the caller reports an existing storage file, so a first
	 * run starts with an empty cache.
	 */
	InappMessageHandler(String path, byte[] keyBytes, String fetchUrl, String sendUrl, boolean existsStorage, int num_days) {
		super();
		store = new InappMessageCache(path, keyBytes, num_days);
		if(existsStorage){
			store.load();
		}
		this.fetchUrl = fetchUrl;
		this.sendUrl = sendUrl;
	}
	
	final List<InappMessage> getMessages(){
		return store.getMessages();
	}
	
	final void sendAll(final InappListener l,String appId, String udid){
		List<InappMessage> pendingList = store.getReadyMessages();
		for(InappMessage m : pendingList){
			new SendMessageTask(store, l, m, sendUrl,m.isResend()).execute(new String[]{appId, udid});
		}
	}
	
	final void sendMessage(final InappListener l,String appId, String udid, InappMessage msg, boolean resend){
        msg.setResend(resend);
		new SendMessageTask(store, l, msg, sendUrl,resend).execute(new String[]{appId, udid});
	}
	
	/**
	 * With sync true the fetch runs on the caller's thread; otherwise it runs as an AsyncTask.
	 */
	final void fetchMessages(final InappListener l,String appId, String udid, boolean sync){		
		FetchMessagesTask ft = new FetchMessagesTask(store, l, fetchUrl);
		if(sync){
            ft.fetchMessagesNow(appId, udid);
        }
		else {
			ft.execute(new String[]{appId, udid});
		}
	}

	final List<InappMessage> getPendingMessages() {
		return store.getActiveMessages();
	}
	
}
