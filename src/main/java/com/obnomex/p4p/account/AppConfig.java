/*
 * Turns one JSON configuration object into a holder of service URLs, update stamps, string
 * parameters and per-country overrides, which callers read through getters. findByAppId and
 * fromJson both pass their object to parse. parse fills every field in one pass and builds the
 * nested FileEntry, CountryConfig, PlatformSettings and MessageManager objects. It also reads from
 * and writes to the shared base AppConfig singleton. Each timestamp string is kept next to a Date
 * parsed with a fixed pattern, and any stamp that fails to parse becomes the epoch.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;

import java.io.DataOutput;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig implements StreamWritable {
    /**
     * Walks the array in order and parses the first object whose appId string equals the argument,
     * so later duplicates are ignored and objects without appId are skipped. The stored raw JSON
     * is that single object's text, not the whole array. Returns null when nothing matches. A
     * non-array input, a non-object element, or a match missing a required key throws
     * JSONException.
     */
    public static AppConfig findByAppId(String json, String appId) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i=0;i<array.length();i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.has("appId") && item.getString("appId").equals(appId)) {
                String itemJson = item.toString();
                return AppConfig.parse(item, itemJson);
            }
        }
        return null;
    }
    
    /**
     * FileEntry parses each file's modified stamp with this formatter. parse uses a local
     * formatter with the same pattern, so the two patterns must stay in step.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    
    private Date lastSyncDate;
    
	private String advertisementsJSON;
	private String advertisementsJSONUpdate;
	private Date advertisementsUpdateDate;
	private String appId;
	private String categoriesJSON;
	private String categoriesJSONUpdate;
	private Date categoriesUpdateDate;
	private String avCategoriesJSONUpdate;
	private Date avCategoriesUpdateDate;
    private String pdfCategoriesJSONUpdate;
    private Date pdfCategoriesUpdateDate;
	private String pdfCategoriesJSON;
	private int companyId;
	private String companyName;
	private String couponCheck;
	private String crashreportUrl;
	private String appIdUrl;
	private String registerDeviceUrl;
	private String unregisterDeviceUrl;
	private String resetAppIdUrl;
	private String setResetFlagUrl;
	private String minVersion;
	private String paymentsBuyV2;
	private String paymentsList;
	private String paymentsProbeAbo;
	private String pdfPlacesJSONUpdate;
	private Date pdfPlacesUpdateDate;
	private String productsJSON;
	private String productsJSONUpdate;
	private Date productsUpdateDate;
	private String pubPdfPlacesJSON;
	private String pubPdfPlacesJSONZip;
	private String pushServerUrl;
	private boolean ratePopup;
	private int renderTimeout;
	private int topTitleLimit;
	private String updateText;
	private String impressumUrl;
	private String impressumModified;
	private String privacyUrl=null;
	private String privacyModified=null;

	private String appStoreLink;
	private String androidStoreLink;
	private String kindleStoreLink;
	private String blackberryStoreLink;

	private String minAndroidAppVersion;
	private String minKindleAppVersion;
	private String minBlackberryAppVersion;

	private String settingsJson;
	private PlatformSettings settings;

	private String jtsvAboServerUrl;

	private boolean inAppMsg;

	private String p4plifeApiUrl;
	private String rawJson;

	private String akamaiUrl;

	private String externalAbo=null;

	private boolean probeAboOncePerApp=false;

	private String downloadsReportUrl=null;

	private long avTemplateZipTime=0;
	private String avTemplateZipUrl;
	private String avTemplateZipModified;

    private String richmediaIconsZipUrl;
    private String richmediaIconsZipModified;

	private String androidPricesCsvUrl;
	private String androidPricesCsvModified;

	private boolean enabled=true;

	private HashMap<String, String> parameters=null;

    private HashMap<String, CountryConfig> countryConfigs;
    private HashMap<String, String> feedbackEmails;

    private String bundlesJsonUrl;
    private String bundlesJsonModified;
    private Date bundlesJsonModifiedDate;

    private MessageManager helloMessages;

    private String openIssueCollectorUrl=null;

    private List<FileEntry> files;

    private JSONObject filesHtmlJson;
	
	/**
	 * Builds a config from one JSON object. getString/getInt keys are required, so any one missing
	 * aborts the parse with JSONException. optString and has() keys fall back to defaults. This
	 * also writes process-wide state into com.obnomex.base.AppConfig.instance, so parsing a config has side effects
	 * even if the result is discarded.
	 */
	private static AppConfig parse(JSONObject json,String rawJson) throws JSONException {
	    // Every update stamp below is read with this pattern, so a stamp in any other layout fails
	    // to parse and takes the epoch fallback.
	    SimpleDateFormat df=new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		AppConfig ret=new AppConfig();
		ret.rawJson=rawJson;
		ret.countryConfigs=new HashMap<>();
		ret.advertisementsJSON=json.getString("advertisementsJSON");
		ret.advertisementsJSONUpdate=json.getString("advertisementsJSONUpdate");
		// Date(0) replaces a missing or malformed stamp, so such an entry compares older than any
		// real update date.
		try {
            ret.advertisementsUpdateDate=df.parse(ret.advertisementsJSONUpdate);
        } catch (Throwable err) {
            ret.advertisementsUpdateDate=new Date(0);
        }
		ret.appId=json.getString("appId");
        // Unlike the advertisement keys, the category keys are optional. An absent key gives an
        // empty string, which fails to parse and leaves categoriesUpdateDate at the epoch.
        ret.categoriesJSON=json.optString("categoriesJSON");
        ret.categoriesJSONUpdate=json.optString("categoriesJSONUpdate");
        try {
            ret.categoriesUpdateDate=df.parse(ret.categoriesJSONUpdate);
        } catch (Throwable err) {
            ret.categoriesUpdateDate=new Date(0);
        }
        
        // The PDF category keys are required again, and either one missing aborts the parse.
        ret.pdfCategoriesJSON=json.getString("pdfCategoriesJSON");
        ret.pdfCategoriesJSONUpdate=json.getString("pdfCategoriesJSONUpdate");
        try {
            ret.pdfCategoriesUpdateDate=df.parse(ret.pdfCategoriesJSONUpdate);
        } catch (Throwable err) {
            ret.pdfCategoriesUpdateDate=new Date(0);
        }       
        
        ret.avCategoriesJSONUpdate=json.optString("avCategoriesJSONUpdate");
        try {
            ret.avCategoriesUpdateDate=df.parse(ret.avCategoriesJSONUpdate);
        } catch (Throwable err) {
            ret.avCategoriesUpdateDate=new Date(0);
        }
		// Required, and it must be read first because the global URL templates built right after
		// embed this value.
		ret.companyId=json.getInt("companyId");

		// Overwrites the global base AppConfig fields with URL format templates for this company, and
		// the last config parsed wins. Each template expects its %d/%s arguments in order. For
		// companyId 42 the cover URL becomes
		// base+"/pdf/published/company/42/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg".
		com.obnomex.base.AppConfig.instance.level=ret.companyId; com.obnomex.base.AppConfig.instance.email=com.obnomex.base.AppConfig.instance.companiesBaseUrl+"/pdf/published/company/"+com.obnomex.base.AppConfig.instance.level+"/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg"; com.obnomex.base.AppConfig.instance.phone=com.obnomex.base.AppConfig.instance.companiesBaseUrl+"/pdf/published/company/"+com.obnomex.base.AppConfig.instance.level+"/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg"; com.obnomex.base.AppConfig.instance.address=com.obnomex.base.AppConfig.instance.companiesBaseUrl+"/pdf/company/"+com.obnomex.base.AppConfig.instance.level+"/pdfplace/%d/pages/%d/pdf-%d-page-%s-thumb-gs.jpg"; com.obnomex.base.AppConfig.instance.name=com.obnomex.base.AppConfig.instance.companiesBaseUrl+"/pdf/published/company/"+com.obnomex.base.AppConfig.instance.level+"/pdfplace/%d/files/%d/%s";
		
		ret.companyName=json.getString("companyName");
		ret.couponCheck=json.getString("couponCheck");
		ret.crashreportUrl=json.getString("crashreportURL");
		ret.appIdUrl=json.getString("getAppIdUrl");
		ret.minVersion=json.getString("minVersion");
		ret.paymentsBuyV2=json.getString("paymentsBuyV2");
		ret.paymentsList=json.getString("paymentsList");
		ret.paymentsProbeAbo=json.getString("paymentsProbeAbo");
		ret.pdfPlacesJSONUpdate=json.getString("pdfPlacesJSONUpdate");
		try {
            ret.pdfPlacesUpdateDate=df.parse(ret.pdfPlacesJSONUpdate);
        } catch (Throwable err) {
            ret.pdfPlacesUpdateDate=new Date(0);
        }
		ret.productsJSON=json.getString("productsJSON");
		ret.productsJSONUpdate=json.getString("productsJSONUpdate");
		try {
            ret.productsUpdateDate=df.parse(ret.productsJSONUpdate);
        } catch (Throwable err) {
            ret.productsUpdateDate=new Date(0);
        }
		// Optional, so an absent bundles stamp yields an epoch bundlesJsonModifiedDate rather than
		// an error.
		ret.bundlesJsonUrl=json.optString("bundlesJSONUrl");
        ret.bundlesJsonModified=json.optString("bundlesJSONModified");
        try {
            ret.bundlesJsonModifiedDate=df.parse(ret.bundlesJsonModified);
        } catch (Throwable err) {
            ret.bundlesJsonModifiedDate=new Date(0);
        }
        ret.pubPdfPlacesJSON=json.getString("pubPdfPlacesJSON");
		ret.pubPdfPlacesJSONZip=json.getString("pubPdfPlacesJSONZIP");
		ret.pushServerUrl=json.getString("pushServerUrl");
		// ratePopup, and inAppMsg below, default to false when absent.
		ret.ratePopup=json.optBoolean("ratePopup", false);
		ret.registerDeviceUrl=json.getString("registerDeviceUrl");
		ret.renderTimeout=json.getInt("renderTimeout");
		ret.topTitleLimit=json.getInt("topTitleLimit");
		ret.unregisterDeviceUrl=json.getString("unregisterDeviceUrl");
		ret.updateText=json.getString("updateText");

		// The has() guards keep these four fields null, not empty, when the key is absent, so
		// callers can test for null to detect absence.
		ret.impressumUrl=json.has("impressumUrl") ?  json.getString("impressumUrl") : null;
		ret.impressumModified=json.has("impressumModified") ?  json.getString("impressumModified") : null;


		ret.privacyUrl=json.has("privacyUrl") ? json.getString("privacyUrl") : null;
		ret.privacyModified=json.has("privacyModified") ? json.getString("privacyModified") : null;

		// filesHTML is optional, but when it is absent the null object throws inside the try
		// below; the error is printed and files stays an empty list. A FileEntry whose modified
		// stamp is missing or malformed throws, which ends the loop and keeps only the entries
		// added before it.
		ret.filesHtmlJson=json.optJSONObject("filesHTML");
		try {
            // Created before anything in the loop can throw, so getFiles never returns null after
            // a parse.
            ret.files=new ArrayList<>();
            Iterator<String> it=ret.filesHtmlJson.keys();
            while(it.hasNext()) {
                String key=it.next();
                FileEntry fe=new FileEntry(ret, key, ret.filesHtmlJson.getJSONObject(key));
                
                ret.files.add(fe);
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
		
		ret.setResetFlagUrl=json.getString("setResetFlagUrl");
		ret.resetAppIdUrl=json.getString("resetAppIdUrl");
		ret.jtsvAboServerUrl=json.has("jtsvAboServerUrl") ? json.getString("jtsvAboServerUrl") :null;

		ret.inAppMsg=json.optBoolean("inAppMsg", false);
		ret.p4plifeApiUrl=json.optString("p4plifeApiUrl", null);

		// Always created, even without a parameters object, so getParameter and the named
		// parameter getters return null for unknown keys instead of failing. Each value is read
		// with getString.
		ret.parameters=new HashMap<String, String>();
		if (json.has("parameters")) {
			JSONObject parameters=json.getJSONObject("parameters");
			Iterator<String> it=parameters.keys();
			while(it.hasNext()) {
				String key=it.next();
				String value=parameters.getString(key);
				ret.parameters.put(key, value);
			}
		}


		// An absent or empty minimum version falls back to the running app's own version from the
		// base config, so the minimum then equals the current version.
		ret.minAndroidAppVersion=json.optString("minAndroidAppVersion",null);
		if (ret.minAndroidAppVersion==null || ret.minAndroidAppVersion.length()<=0) {
			App.getInstance().getApplicationContext();
			ret.minAndroidAppVersion=com.obnomex.base.AppConfig.instance.getVersion();
		}
		ret.minKindleAppVersion=json.optString("minKindleAppVersion",null);
		if (ret.minKindleAppVersion==null || ret.minKindleAppVersion.length()<=0) {
			App.getInstance().getApplicationContext();
			ret.minKindleAppVersion=com.obnomex.base.AppConfig.instance.getVersion();
		}
		ret.minBlackberryAppVersion=json.optString("minBlackberryAppVersion",null);
		if (ret.minBlackberryAppVersion==null || ret.minBlackberryAppVersion.length()<=0) {
			App.getInstance().getApplicationContext();
			ret.minBlackberryAppVersion=com.obnomex.base.AppConfig.instance.getVersion();
		}


		// Absent settings give an empty string, which PlatformSettings.parse cannot read as an
		// object. It then prints the error and returns null, so getSettings returns null.
		ret.settingsJson=json.optString("settings");
		ret.settings=PlatformSettings.parse(ret.settingsJson);


		// Store links default to an empty string, never null.
		ret.appStoreLink=json.optString("appStoreLink","");
		ret.androidStoreLink=json.optString("androidStoreLink","");
		ret.kindleStoreLink=json.optString("kindleStoreLink","");
		ret.blackberryStoreLink=json.optString("blackberryStoreLink","");


		// Defaults to the epoch written in the same stamp pattern, so it parses like a real stamp.
		ret.androidPricesCsvModified=json.has("androidPricesCsvModified") ? json.getString("androidPricesCsvModified") : "1970-01-01 00:00:00";
		ret.androidPricesCsvUrl=json.has("androidPricesCsvUrl") ? json.getString("androidPricesCsvUrl") : null;

		// optString with a null default leaves this field, and downloadsReportUrl below, null when
		// the key is absent.
		ret.externalAbo=json.optString("externalAbo",null);

		ret.downloadsReportUrl=json.optString("downloadsReportUrl",null);
		// The shared base config is marked authorized only when a non-empty downloads report URL
		// is present; otherwise false is passed.
		com.obnomex.base.AppConfig.instance.setAuthorized(ret.downloadsReportUrl!=null && ret.downloadsReportUrl.length()>0);

        // Any positive messageActive turns the hello messages on, e.g. 2 gives true. Zero, a
        // negative value or an absent key gives false.
        int n=json.optInt("messageActive",0);
        boolean messageActive=(n>0);
        ret.helloMessages=MessageManager.load(json.optJSONObject("helloMessages"), messageActive);

		// Required, so a missing countryPdfPlaceJSON aborts the whole parse with JSONException.
		JSONObject countryJson=json.getJSONObject("countryPdfPlaceJSON");
		Iterator<String> it=countryJson.keys();
		while(it.hasNext()) {
		    // One CountryConfig is made per country key. Each array element overwrites the same
		    // object's fields and puts it again, so with two elements the stored config holds the
		    // second one's values. An empty array stores nothing, and getCountryConfig then
		    // returns null for that country.
		    CountryConfig cc=new CountryConfig(ret);
			String key=it.next();
			JSONArray subArray=countryJson.getJSONArray(key);
			for(int i=0;i<subArray.length();i++) {
				JSONObject subJson=subArray.getJSONObject(i);
				cc.pubPdfPlacesJSONZip=subJson.getString("pubPdfPlacesJSONZIP");
				cc.advertisementsJSON=subJson.getString("advertisementsJSON");
				cc.pubPdfPlacesJSON=subJson.getString("pubPdfPlacesJSON");
				cc.categoriesJSON=subJson.getString("categoriesJSON");
				cc.pdfCategoriesJSON=subJson.getString("pdfCategoriesJSON");
				cc.avCategoriesJSON=subJson.optString("avCategoriesJSON");
				ret.countryConfigs.put(key,cc);
			}
		}

		// The Android-specific feedbackEmailAndroid object takes precedence. The generic
		// feedbackEmail object is used only when it is absent. Each entry maps a key to a string
		// address.
		String key1="feedbackEmailAndroid";
		App.getInstance();
		App.getInstance();
		JSONObject feJson=json.has(key1) ? json.getJSONObject(key1) : null;
		if (feJson==null) {
			key1="feedbackEmail";
            feJson=json.has(key1) ? json.getJSONObject(key1) : null;
		}
		ret.feedbackEmails=new HashMap<String, String>();
		it=feJson.keys();
		while(it.hasNext()) {
			key1=it.next();
			String value=feJson.getString(key1);
			ret.feedbackEmails .put(key1, value);
		}

		// The two rich-media keys succeed or fail together. If either is missing, both fields end
		// up null, even when modified was read before url threw.
		try {
            ret.richmediaIconsZipModified=json.getString("richmediaIconsZipModified");
            ret.richmediaIconsZipUrl=json.getString("richmediaIconsZipUrl");
        } catch (Throwable err) {
            ret.richmediaIconsZipModified=null;
            ret.richmediaIconsZipUrl=null;
		}

        // avTemplateZipTime holds milliseconds since the epoch. An absent stamp passes null to
        // parse; that exception, like a malformed stamp, is caught and leaves the time at 0.
        ret.avTemplateZipModified=json.optString("avTemplateZipModified",null);
        try {
            ret.avTemplateZipTime=df.parse(ret.avTemplateZipModified).getTime();
        } catch (Throwable err) {
            ret.avTemplateZipTime=0;
        }

        // The Android-specific template URL wins. The generic avTemplateZipUrl is consulted only
        // when it is absent, and the field stays null if both are absent.
        ret.avTemplateZipUrl=json.optString("avTemplateZipAndroidUrl", null);
        App.getInstance();
        if (ret.avTemplateZipUrl==null) {
            ret.avTemplateZipUrl=json.optString("avTemplateZipUrl", null);
        }

        ret.akamaiUrl=json.optString("akamaiUrl");
        // True only when the value's string form is exactly 1, so true or yes both give false; an
        // absent key defaults to 0.
        ret.probeAboOncePerApp=json.optString("probeAboOncePerApp","0").equals("1");

		ret.openIssueCollectorUrl=json.optString("openIssueCollectorUrl",null);
		return ret;
	}
	
	/**
	 * The whole input text becomes the raw JSON returned by getRawJson and toString.
	 */
	public static AppConfig fromJson(String json) throws JSONException {
		return parse(new JSONObject(json),json);
	}


	public final String getUnregisterDeviceUrl() {
		return this.unregisterDeviceUrl;
	}
	public final String getUpdateText() {
		return this.updateText;
	}
	/**
	 * Returns the live map, so changes a caller makes are seen by every other holder of this
	 * config.
	 */
	public final HashMap<String, String> getFeedbackEmails() {
		return this.feedbackEmails;
	}

	public final String getImpressumUrl() {
		return this.impressumUrl;
	}
	public final String getImpressumModified() {
		return this.impressumModified;
	}
	public final String getPrivacyUrl() {
		return this.privacyUrl;
	}
	public final String getPrivacyModified() {
		return this.privacyModified;
	}

	
	public final String getMinAndroidAppVersion() {
		return this.minAndroidAppVersion;
	}

	public final String getSettingsJson() {
		return this.settingsJson;
	}
	public final PlatformSettings getSettings() {
		return this.settings;
	}

	public final MessageManager getHelloMessages() {
		return helloMessages;
	}

	public final String getRichmediaIconsZipModified() {
		return this.richmediaIconsZipModified;
	}

	public final String getRichmediaIconsZipUrl() {
		return this.richmediaIconsZipUrl;
	}
	public final long getAvTemplateZipTime() {
		return this.avTemplateZipTime;
	}
	public final String getAvTemplateZipUrl() {
		return this.avTemplateZipUrl;
	}

    public final boolean isRatePopup() {
        return ratePopup;
    }

    public final boolean isInAppMsg() {
        return inAppMsg;
    }

	public final String getP4plifeApiUrl() { return p4plifeApiUrl; }

	public final String getRawJson() {
		return rawJson;
	}
	public final String getAkamaiUrl() {
		return akamaiUrl;
	}

	/**
	 * Each of these parameter lookups returns null when the key was not in the parameters object.
	 */
	public final String getGoogleSubsConfig() {
		return parameters.get("googleSubsConfig");
	}
	public final String getGpIgnoredProds() {
		return parameters.get("gpIgnoredProds");
	}
	public final boolean isProbeAboOncePerApp() {
		return probeAboOncePerApp;
	}
	public final String getGpProductMapping() {
		return parameters.get("gpProductMapping");
	}

	public final List<FileEntry> getFiles() {
		return files;
	}
	public final boolean isEnabled() {
		return enabled;
	}
	public final String getBundlesJsonUrl() {
		return bundlesJsonUrl;
	}
	public final int getIntParameter(String key, int defVal) {
		try {
			return Integer.parseInt(getParameter(key));
		} catch (Throwable err) {
			return 0;
		}
	}
    /**
     * Returns null for a country code with no entry, including one whose array was empty.
     */
    public final CountryConfig getCountryConfig(String country) {
        return countryConfigs.get(country);
    }
    public final String getAndroidStoreLink() {
		return androidStoreLink;
	}
	
    @Override
    public final void write(DataOutput dos) {
    }
    
    public final void setLastSyncDate(Date date) {
        this.lastSyncDate=date;
    } 
    
    public final String getBundlesJsonModified() {
        return bundlesJsonModified;
    }
    
    public final Date getBundlesJsonModifiedDate() {
        return bundlesJsonModifiedDate;
    }
       
    public final String getAdvertisementsJSONUpdate() {
        return advertisementsJSONUpdate;
    }
    
    public final String getParameter(String key) {
    	return parameters.get(key);
    }
    
    /**
     * Returns the epoch when advertisementsJSONUpdate did not match the stamp pattern; the other
     * UpdateDate getters follow the same rule.
     */
    public final Date getAdvertisementsUpdateDate() {
        return advertisementsUpdateDate;
    }

    
    public final String getAppId() {
        return appId;
    }

    public final String getCategoriesJSONUpdate() {
        return categoriesJSONUpdate;
    }
    
    public final Date getCategoriesUpdateDate() {
        return categoriesUpdateDate;
    }

    
    public final String getPdfCategoriesJSONUpdate() {
        return pdfCategoriesJSONUpdate;
    }
    
    public final Date getPdfCategoriesUpdateDate() {
        return pdfCategoriesUpdateDate;
    }
    
    
    public final String getPdfCategoriesJSON() {
        return pdfCategoriesJSON;
    }

    public final String getAvCategoriesJSONUpdate() {
        return avCategoriesJSONUpdate;
    }
    
    public final Date getAvCategoriesUpdateDate() {
        return avCategoriesUpdateDate;
    }

    

    public final int getCompanyId() {
    	return this.companyId;
    }
    
    public final String getCouponCheck() {
    	return this.couponCheck;
    }
    
    public final String getAppIdUrl() {
    	return this.appIdUrl;
    }
    
    public final String getSetResetFlagUrl() {
    	return this.setResetFlagUrl;
    }
    public final String getResetAppIdUrl() {
    	return this.resetAppIdUrl;
    }
    
    public final String getPaymentsBuyV2() {
    	return this.paymentsBuyV2;
    }

    public final String getPaymentsList() {
    	return this.paymentsList;
    }
    
    public final String getPaymentsProbeAbo() {
    	return this.paymentsProbeAbo;
    }

    public final String getPdfPlacesJSONUpdate() {
        return pdfPlacesJSONUpdate;
    }
    
    public final Date getPdfPlacesUpdateDate() {
        return pdfPlacesUpdateDate;
    }

    public final String getProductsJSON() {
        return productsJSON;
    }
    
    public final String getProductsJSONUpdate() {
        return productsJSONUpdate;
    }
    
    public final Date getProductsUpdateDate() {
        return productsUpdateDate;
    }

    public final String getPushServerUrl() {
        return pushServerUrl;
    }
    
    public final String getRegisterDeviceUrl() {
        return registerDeviceUrl;
    }
    
    @Override
    public final String toString() {
        // Prints the raw source JSON. noData appears only for an instance not built through parse.
        return rawJson!=null ? rawJson : "noData";
    }
}
