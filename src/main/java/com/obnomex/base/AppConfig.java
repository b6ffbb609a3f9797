/*
 * Holds the app's global configuration: static switches and tuning values the apps set at startup,
 * plus one instance built from the package, version, key strings and server URLs and published
 * through the static instance field. The constructor derives its fixed values once. Ids fall back
 * from secondary to primary to the package name. encryptH, encryptI and encryptJ feed their own
 * stored key string and a caller's value into one byte-mixing routine that always yields 16 bytes.
 * getUserAgent builds an agent string from the app name, OS release, screen bucket, locale, device
 * model and stable device id. Intervals and Messages hold id prefixes, periods and product period
 * texts.
 */
package com.obnomex.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.p4p.account.LabelSet;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.billing.GooglePlayPayLib;
import com.obnomex.paylib.billing.PayLibGoogleApi3;
import com.obnomex.resource.ResourceAlias;
import com.obnomex.resource.ResourceDefaults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class AppConfig {

	public static final int flavor = ResourceAlias.resourceAlias;

	/**
	 * Fixed when the class loads; true only when the resource alias of the build equals
	 * Flavors.DEBUG.
	 */
	public static final boolean isDebug = flavor == Flavors.DEBUG;

	public static LabelSet settings;
	
	/**
	 * AvHtmlTemplateUpdater waits one second per unit for the network, so the default of 10 allows
	 * about ten seconds before it gives up.
	 */
	public static int retrySeconds = 10;
	// URL formats of the company's files, set when the account config is parsed
	// (p4p/account/AppConfig): cover (%d group, %d document, %d document), scaled cover (same),
	// file (%d group, %d document, %s file name), page thumbnail (group, document, document, %s page)
	public String email;
	public String name;
	public String phone;
	public String address;

	public static boolean flagD = false;
	public static boolean flagE = false;
	public static boolean flagF = false;
	public static boolean flagG = false;
	public static boolean flagH = false;
	
	public static boolean flagI = false;
	public static boolean flagJ = false;
	public static boolean flagK = false;
	public static boolean flagL = false;
	public static boolean flagM = false;
	public static boolean flagN = false;
	public static boolean flagO = false;


	/**
	 * Both ids may stay null; the getters then fall back, so callers never see null from them
	 * unless packageName is null.
	 */
	private String primaryId = null;
	private String secondaryId = null;

	private boolean authorized = false;

	public boolean enabled = false;

	public String token = "";
	public int level;


	/**
	 * Assigned outside this class; Intervals.getKeyBytes dereferences it, so it must be set before
	 * that call or a NullPointerException follows.
	 */
	public static AppConfig instance = null;

	public static int timeoutMillis = 60000;
	public static String preferencesName = "defaultAppPreferences";

	/**
	 * These shared formatters use the default locale in effect when the class loads.
	 */
	public static final SimpleDateFormat dateFormatDash = new SimpleDateFormat(
			"dd-MM-yyyy");

	public static final SimpleDateFormat dateFormatDot = new SimpleDateFormat(
			"dd.MM.yyyy");

	public static final SimpleDateFormat dateFormatIso = new SimpleDateFormat(
			"yyyy-MM-dd");

	public static String fileNamePattern = ".*yyyy_MM_dd.*";
	

	public static int minLevel = 1;
	public static int defaultScreenSize = ResourceDefaults.DEFAULT_VALUE;
	public static int defaultLayout = ResourceDefaults.DEFAULT_VALUE;
	public static int counterA = 0;
	public static int counterB = 0;

	/**
	 * Only half of isPaylibActive; the PayLib singleton must also be one of the two Google Play
	 * billing implementations.
	 */
	public static boolean paylibEnabled = false;

	// Sections of the startup sync (StartupLoader). The e-paper app reads the links
	// (HomeFragment) and the products (ScheduleCache); the other lists are not used by it.
	public static boolean categoriesEnabled = false;
	public static boolean pdfCategoriesEnabled = false;
	public static boolean onlineArchiveEnabled = false;
	public static boolean avCategoriesEnabled = false;
	public static boolean advertisementsEnabled = true;
	public static boolean productsEnabled = true;
	/** Products of a publication also grant access to its issues (ScheduleCache). */
	public static boolean publicationProductsEnabled = false;
	/** The startup sync asks the server for the status of this installation. */
	public static boolean restoreStateEnabled = true;

	// Readers
	public static boolean restoreLastReadPage = true;
	public static boolean storeLastPage = true;
	public static boolean pageByPageEnabled = true;
	public static boolean canParallel = false;
	public static boolean usePdfDownloadService = false;

	// Cloud bookmarks; the apps switch them on in getSettings
	public static boolean cloudSyncEnabled = false;
	public static boolean cloudBookmarksEnabled = false;

	// Switches set by the apps in getSettings
	public static boolean autoDownloadEnabled = false;
	public static boolean archiveEnabled = false;
	public static boolean searchEnabled = false;
	public static boolean demoMode = false;
	public static boolean pushEnabled = false;
	public static boolean debug = false;
	public static boolean enableTimer = false;
	public static boolean hasStoreItem = false;
	public static boolean appStoreEntry = false;
	public static boolean enableTracking = false;

	/** Feedback mails name the app id of this installation. */
	public static boolean feedbackWithDeviceId = false;

	/** Views that hold hello and in-app messages inline; 0 shows them as dialogs. */
	public static int helloMessagesContainerId = 0;
	public static int inappMessagesContainerId = 0;
	
	private byte[] keyH = null;
	private byte[] keyI = null;
	private byte[] keyJ = null;
	
	private String userAgent = null;

	private String cachedValue = null;

	/**
	 * getTags hands out this list itself, so anything a caller adds or removes changes it for
	 * every other caller.
	 */
	private static List<String> tags = new ArrayList<String>();

	public final String version;
	public final String appName;
	public final String packageName;
	public final String hKey;
	public final String iKey;
	public final String jKey;
	public final String baseUrl;
	public final String alternateUrl;
	/**
	 * Holds timeout times 1000, set in the constructor; the int product is formed first and then
	 * widened, so 30 gives 30000.
	 */
	public final long timeoutSeconds;
	public final String couponPrefix;
	public final String defaultProduct;
	public final String restoredPrefix;
	public final String companiesBaseUrl;
	public final String companiesUrl;
	public final String httpUrl;
	public final String httpAltUrl;
	public final SimpleDateFormat dateTimeFormat;
	public final long sessionMillis;
	public final long weekMillis;

	public AppConfig(final String packageName, final String version,
			final String appName, String hKey, String baseUrl,
			String alterBaseUrl, final String companies_base_url, int timeout,
			String httpUrl, String httpAltUrl, final String iKey,
			final String jKey, String restoredPrefix, final String comp_path) {
		
		super();
		this.version = version;
		this.appName = appName;
		this.packageName = packageName;
		this.hKey = hKey;
		this.iKey = iKey;
		this.jKey = jKey;
		this.baseUrl = baseUrl;
		this.alternateUrl = alterBaseUrl;
		// Multiplied as int before widening, e.g. 60 becomes 60000.
		this.timeoutSeconds = timeout * 1000;
		this.couponPrefix = Intervals.couponPrefix;
		this.defaultProduct = AppDefaults.Product.DEFAULT_ID;
		// Only null falls back to Restored-Abo-; an empty string is kept as given.
		this.restoredPrefix = (restoredPrefix == null) ? "Restored-Abo-" : restoredPrefix;
		this.companiesBaseUrl = companies_base_url;
		// The path is appended directly to the base with no separator added, so a base x with a
		// null comp_path gives x/pdf/companies_v2.json.
		this.companiesUrl = companies_base_url + ((comp_path==null) ? "/pdf/companies_v2.json" : comp_path);
		this.httpUrl = (httpUrl == null) ? "" : httpUrl.replace("https://",
				"http://");
		this.httpAltUrl = (httpAltUrl == null) ? "" : httpAltUrl.replace("https://",
				"http://");
		this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Copied from Intervals: 12 * 3600 * 1000 = 43,200,000 ms and 7 * 24 * 3600 * 1000 =
		// 604,800,000 ms.
		this.sessionMillis = Intervals.freshPeriod;
		this.weekMillis = Intervals.expiryPeriod;
		
	}

	/**
	 * Reads versionName for this package; any failure is logged and reported as 0.0.0 instead of
	 * throwing.
	 */
	public static String getAppVersion(Context context) {
		String version;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Throwable t) {
			Log.e("getAppVersion", "Error", t);
			version = "0.0.0";
		}

		return version;
	}

	// Derives a 16-byte key by mixing the bytes of both strings; length is unused.
	private static byte[] encrypt(String kKey, String kVal, int length) {
		// getBytes uses the platform default charset, so bytes for non-ASCII text depend on it; an
		// empty kKey or kVal makes the first array access throw.
		byte[] key = kKey.getBytes();
		byte[] val = kVal.getBytes();
		final int k = key.length;
		final int v = val.length;
		// i starts at key length mod 7 and moves forward through the key, while j starts at the
		// last byte of kVal and moves backward; both wrap around.
		int i = k % 7;
		int j = v - 1;
		// d is the output index starting at 5, and l is the round count: 80 rounds over 16 bytes
		// touch each output byte exactly five times.
		int d = 5, l = 80;
		byte[] res = new byte[16];
		for (int m = 0; m < l; m++) {
			// The output index mod 3 picks the step: XOR a key byte, XOR a value byte, or add
			// their difference; the first round has d = 5, so 5 % 3 = 2 selects the add.
			switch (d % 3) {
			case 0:
				res[d] ^= key[i];
				break;
			case 1:
				res[d] ^= val[j];
				break;
			case 2:
				res[d] += (key[i] - val[j]);
				break;
			}
			if (--j < 0) {
				j = v - 1;
			}
			if (++i >= k) {
				i = 0;
			}
			if (++d >= 16) {
				d = 0;
			}
		}
		return res;
	}

	/**
	 * Like getAppVersion but returns 0 on any failure, without logging.
	 */
	public static int getVersionCode(Context context) {
		int result;

		try {
			PackageInfo pInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			result = pInfo.versionCode;
		} catch (Throwable t) {
			result = 0;
		}

		return result;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " / " + Build.MODEL;
	}

	public static boolean isPaylibActive() {
		return (paylibEnabled && (PayLib.getInstance() instanceof GooglePlayPayLib || PayLib
				.getInstance() instanceof PayLibGoogleApi3));
	}

	public static List<String> getTags() {
		return tags;
	}

	/**
	 * Joins the size class from screenLayout with a density suffix, e.g. xlarge at 320 dpi gives
	 * xlarge-xhdpi and at 480 dpi xlarge-xxhdpi. Its thresholds (140, 180, 260, 340 dpi) are not
	 * those used in getUserAgent, and an unmatched size class returns unknown screen.
	 */
	private static String getScreenBucket() {
		int screenLayout = App.getInstance().getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics metrics = App.getInstance().getResources()
				.getDisplayMetrics();
		String s = "unknown screen";
		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			s = "small";
			if (metrics.densityDpi <= 140)
			{
				s += "-ldpi";
			} else if (metrics.densityDpi <= 180)
			{
				s += "-mdpi";
			} else if (metrics.densityDpi <= 260)
			{
				s += "-hdpi";
			} else if (metrics.densityDpi <= 340)
			{
				s = "xlarge-xhdpi";
			} else {
				s = "xlarge-xxhdpi";
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			s = "normal";
			if (metrics.densityDpi <= 140)
			{
				s += "-ldpi";
			} else if (metrics.densityDpi <= 180)
			{
				s += "-mdpi";
			} else if (metrics.densityDpi <= 260)
			{
				s += "-hdpi";
			} else if (metrics.densityDpi <= 340)
			{
				s = "xlarge-xhdpi";
			} else {
				s = "xlarge-xxhdpi";
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			s = "large";
			if (metrics.densityDpi <= 140)
			{
				s += "-ldpi";
			} else if (metrics.densityDpi <= 180)
			{
				s += "-mdpi";
			} else if (metrics.densityDpi <= 260)
			{
				s += "-hdpi";
			} else if (metrics.densityDpi <= 340)
			{
				s = "xlarge-xhdpi";
			} else {
				s = "xlarge-xxhdpi";
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			s = "xlarge";
			if (metrics.densityDpi <= 140)
			{
				s += "-ldpi";
			} else if (metrics.densityDpi <= 180)
			{
				s += "-mdpi";
			} else if (metrics.densityDpi <= 260)
			{
				s += "-hdpi";
			} else if (metrics.densityDpi <= 340) {
				s += "-xhdpi";
			} else {
				s += "-xxhdpi";
			}
			break;
		}
		return s;
	}

	/**
	 * A null or empty secondary id yields getPrimaryId, which in turn yields packageName when the
	 * primary id is also null or empty.
	 */
	public final String getSecondaryId() {
		return (secondaryId == null || secondaryId.length() == 0) ? getPrimaryId() : secondaryId;
	}

	public final void setPrimaryId(String primaryId) {
		this.primaryId = primaryId;
	}

	public final void setAuthorized(boolean b) {
		authorized = b;
	}

	public final String getPrimaryId() {
		return (primaryId == null || primaryId.length() == 0) ? packageName : primaryId;
	}

	/**
	 * Always 16 bytes; the same kVal gives different bytes under encryptH, encryptI and encryptJ
	 * because each uses its own key string.
	 */
	public final byte[] encryptH(String kVal) {
		return encrypt(hKey, kVal, 16);
	}

	public final String getVersion() {
		String version;

		try {
			version = this.version;
		} catch (Throwable t) {
			Log.e("getAppVersion", "Error", t);
			version = "0.0.0";
		}

		return version;
	}

	public final byte[] encryptI(String kVal) {
		return encrypt(iKey, kVal, 16);
	}

	public final byte[] encryptJ(String kVal) {
		return encrypt(jKey, kVal, 16);
	}

	/**
	 * Produces text such as MANUFACTURER / MODEL ( large-mdpi ), with spaces inside the
	 * parentheses.
	 */
	public final String getDeviceInfo() {
		StringBuilder b = new StringBuilder();
		b.append(Build.MANUFACTURER);
		b.append(" / ");
		b.append(Build.MODEL);
		b.append(" ");
		b.append("( ");
		b.append(getScreenBucket());
		b.append(" )");
		return b.toString();
	}

	/**
	 * Matters only when the lazy helper lookup in getUserAgent throws: a previous value would then
	 * be returned as is, while null forces a rebuild.
	 */
	public final void resetUserAgent() {
		userAgent = null;
	}

	/**
	 * Asks the lazy helper on every call and stores its answer. If that answer is null, or the
	 * lookup throws while the field is null, builds a string like appName version (Android
	 * release;normal-xhdpi;locale;manufacturer / model) - device id and stores it.
	 */
	public final String getUserAgent() {
		
		try {
			userAgent = App.getInstance().getLazyHelper().getUserAgent();
		} catch (Throwable t) {
		}
		
		if (userAgent != null) {
			return userAgent;
		} else {

			StringBuilder b = new StringBuilder(appName);
			b.append(' ');
			b.append(version);
			b.append(' ');
			b.append('(');
			b.append("Android");
			b.append(' ');
			b.append(Build.VERSION.RELEASE);
			b.append(';');

			int screenLayout = App.getInstance().getResources()
					.getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			DisplayMetrics metrics = App.getInstance().getResources()
					.getDisplayMetrics();

			// An unmatched size class appends nothing, leaving only the dash and the density, e.g.
			// -hdpi.
			switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				b.append("small");
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				b.append("normal");
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				b.append("large");
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				b.append("xlarge");
				break;

			}
			b.append('-');
			// Up to 120 dpi is ldpi, up to 160 mdpi, up to 240 hdpi, anything higher xhdpi; so 320
			// dpi and 480 dpi both give xhdpi.
			if (metrics.densityDpi <= 120) {
				b.append("ldpi");
			} else if (metrics.densityDpi <= 160) {
				b.append("mdpi");
			} else if (metrics.densityDpi <= 240) {
				b.append("hdpi");
			} else {
				b.append("xhdpi");
			}
			b.append(';');

			String locale = App.getInstance().getResources()
					.getConfiguration().locale.toString();
			b.append(locale);
			b.append(';');

			b.append(getDeviceName());
			b.append(')');
			b.append(' ');
			b.append('-');
			b.append(' ');
			String udid = null;
			if (DeviceSettings.getInstance() != null) {
				udid = DeviceSettings.getInstance().getStableDeviceId();
			}

			// A missing DeviceSettings instance or an empty id puts the literal unknown udid into
			// the agent.
			if (udid == null || udid.length() <= 0) {
				udid = "unknown udid";
			}

			b.append(udid);

			userAgent = b.toString();

			return userAgent;
		}
	}

	/**
	 * Id prefixes and periods.
	 */
	public static final class Intervals {
		public static final String couponPrefix = "COUPON-";
		/**
		 * The same string as couponPrefix, so both prefixes match the same ids.
		 */
		public static final String validIdPrefix = couponPrefix;
		public static final String trialIdPrefix = "probeAbo.";

		/** A reminder counts as fresh for 12 hours after its purchase date. */
		public static final long freshPeriod = 12 * 3600 * 1000L;
		/** and as expired a week after it. */
		public static final long expiryPeriod = 7 * 24 * 3600 * 1000L;

		public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		/**
		 * The app id the server gave this installation, or null before it did.
		 */
		public static String getAppId() {
			// Checks for DeviceSettings first but reads the id from DeviceInfo.
			return DeviceSettings.getInstance() == null ? null : DeviceInfo.getAppId();
		}

		/**
		 * 16 key bytes bound to value and the app's key material.
		 */
		public static byte[] getKeyBytes(String value) {
			// Depends on AppConfig.instance being set; it pairs value with iKey through encryptI.
			return instance.encryptI(value);
		}

		private Intervals() {
		}
	}

	/**
	 * Period texts of products; App.onCreate fills them from getDialogStrings().
	 */
	public static final class Messages {
		/** single purchase */
		public static String noPeriod;
		/** trial of one day */
		public static String probeSingle;
		/** trial of %d days */
		public static String probeDays;
		/** subscription of %d days */
		public static String periodDays;
		/** monthly subscription (%d) */
		public static String monthly;
		/** subscription of %d months */
		public static String months;
		/** yearly subscription */
		public static String yearly;

		private Messages() {
		}
	}

}
