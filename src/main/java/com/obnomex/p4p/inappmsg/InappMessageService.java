/*
 * Process-wide entry point for in-app messages. initialize builds the handler with a per-device
 * storage file and key bytes, creates the .inappmsgs cache directory and queues ready messages for
 * sending. Until initialize succeeds, the other calls do nothing or return empty lists. The single
 * instance is created lazily by getInstance or initialize.
 */
package com.obnomex.p4p.inappmsg;

import okhttp3.OkHttpClient;

import android.text.TextUtils;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.BillingStrings;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class InappMessageService {
	
	private InappMessageHandler manager;
	private static boolean initialized = false;
    private File cacheDir;

    /**
     * Returns false with no change when either URL is empty. The storage file name is an MD5 hex
     * of the device id plus a suffix, and an existing file makes the handler load it. A repeated
     * call replaces the handler but keeps the instance.
     */
    public static boolean initialize(String inappFetchUrl, String inappSendUrl, int maxDays){
		if(TextUtils.isEmpty(inappFetchUrl)||TextUtils.isEmpty(inappSendUrl)){
			return false;
		}
	
		String udid = DeviceSettings.getInstance().getStableDeviceId();
		String filename = DeviceSettings.md5Hex(udid+".iamsg");
		File filesDir = App.getInstance().getExternalFilesRoot();
	    File f = new File(filesDir, filename);
	    
		InappMessageHandler manager = new InappMessageHandler(f.getAbsolutePath(),
                AppConfig.Intervals.getKeyBytes(DeviceSettings.getInstance().getStableDeviceId()),inappFetchUrl, inappSendUrl, f.exists(), maxDays);
		
		if(instance == null){
			instance = new InappMessageService();
		}
		instance.manager = manager;
        instance.cacheDir = new File(App.getInstance().getExternalFilesRoot(), ".inappmsgs");
        if(!instance.cacheDir.isDirectory()){
            instance.cacheDir.mkdirs();
        }
		initialized = true;
		instance.fetchMessages(null);
		return true;
	}
	
	public static boolean isInitialized(){
		return initialized;
	}
	
	private static InappMessageService instance;
	
	public static InappMessageService getInstance(){
		if(instance == null){
			instance = new InappMessageService();
		}
		return instance;
	}
	
	private InappMessageService() {
	}


    /**
     * Shared client for fetch and send requests, taken from NetUtil's cached client for the
     * billing endpoint.
     */
    static OkHttpClient getHttpClient(){
        return NetUtil.getCachedClient(BillingStrings.Endpoints.url,BillingStrings.Endpoints.cacheName);
    }

	public final void refreshMessages(){
		if(!initialized){
			return;
		}
		if(initialized){
			String udid = DeviceSettings.getInstance().getStableDeviceId();
			String appId = AppConfig.instance.getSecondaryId();
			
			// The fetch is synchronous, so this call blocks for the request and any HTML
			// downloads.
			manager.fetchMessages(null, appId, udid,true);
		}
	}

	public final void sendMessage(InappListener l,InappMessage msg){
		sendMessageInternal(null, msg, false);
	}
	
	private void sendMessageInternal(InappListener l,InappMessage msg, boolean sync){
		if(!initialized){
			return;
		}
		String udid = DeviceSettings.getInstance().getStableDeviceId();
		String appId = AppConfig.instance.getSecondaryId();
		
		// The resend flag is passed as false, so the request carries no resend parameter and the
		// message's resend field is set to false.
		manager.sendMessage(l, appId, udid, msg, false);
	}

	public final List<InappMessage> getPendingMessages() {
		if(!initialized){
			return new ArrayList<InappMessage>(1);
		}
		return manager.getPendingMessages();
	}

	public final List<InappMessage> getMessages() {
		if(!initialized){
			return new ArrayList<InappMessage>(1);
		}
		// Ready messages are queued for sending before the cached list is returned, so the list
		// may not yet show those sends.
		fetchMessages(null);
		return manager.getMessages();
	}

    private void fetchMessages(InappListener listener){
        if(!initialized){
            return;
        }
        String udid = DeviceSettings.getInstance().getStableDeviceId();
        String appId = AppConfig.instance.getSecondaryId();
        manager.sendAll(null,appId, udid);
    }

    public final File getCacheDir(){
        return cacheDir;
    }

}
