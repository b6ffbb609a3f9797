/*
 * Turns a server JSON of app messages into a MessageManager snapshot with flags for what to show,
 * and keeps the message texts in the app's cache manager. The JSON is grouped by category (Normal,
 * Update, EOL, Tutorial, FirstStart), then by platform key, then by language. When load gets a
 * refresh with JSON, it handles each category for the device language in turn: it fetches the body
 * and caches it under a fixed key when the cache reports it stale, or clears that key when the
 * language has no entry. A tutorial entry is a zip that is downloaded and unpacked into a local
 * folder, and getTutorialUrl and updateTutorialState read that folder afterwards. The static
 * getters return the cached texts, and the clear methods reset the instance flags.
 */
package com.obnomex.p4p.account;

import android.net.Uri;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;
import com.obnomex.util.VersionComparator;
import com.obnomex.util.download.DownloadManager;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public final class MessageManager {
	/**
	 * Becomes true only when this load fetched a fresh body, so an unchanged cached normal message
	 * leaves it false.
	 */
	private boolean normalMessageActive = false;
	private boolean updateAvailable = false;
	private boolean eolActive = false;
	/**
	 * Set by updateTutorialState and never reset within one instance once true.
	 */
	private boolean tutorialPending = false;
	
	
	/** Datumsformat der Einträge "messageModified"*/
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Keyed by the language keys from the JSON; all five maps stay null unless load ran with
	 * refresh and a non-null JSON.
	 */
	private HashMap<String, MessageInfo> normalMessages = null;
	private HashMap<String, MessageInfo> updateMessages = null;
	private HashMap<String, MessageInfo> eolMessages = null;
	private HashMap<String, MessageInfo> tutorialMessages = null;
	private HashMap<String, MessageInfo> firstStartMessages = null;
	
	
	
	/** Lädt die Messages aus dem JSON, aktualisiert den Cache und setzt die Flags.<br>
	 * Ohne refresh oder JSON wird nur der Tutorialstatus bestimmt. */	
	public static MessageManager load(JSONObject json, boolean refresh) {
		MessageManager result = new MessageManager();
		if (refresh && json != null) {
			result.normalMessages = new HashMap<String, MessageInfo>();
			result.updateMessages = new HashMap<String, MessageInfo>();
			result.eolMessages = new HashMap<String, MessageInfo>();
			result.tutorialMessages = new HashMap<String, MessageInfo>();
			result.firstStartMessages = new HashMap<String,MessageInfo>();
			// A missing category leaves its map empty, which the language checks below treat the
			// same as no entry.
			parseMessages(json.optJSONObject("Normal"), result.normalMessages);
			parseMessages(json.optJSONObject("Update"), result.updateMessages);
			parseMessages(json.optJSONObject("EOL"),result.eolMessages);
			parseMessages(json.optJSONObject("Tutorial"), result.tutorialMessages);
			parseMessages(json.optJSONObject("FirstStart"), result.firstStartMessages);
			DeviceSettings deviceSettings = DeviceSettings.getInstance();
			String language = deviceSettings.getSupportedLanguage();
			if (result.normalMessages != null && result.normalMessages.containsKey(language)) {
				MessageInfo msg = result.normalMessages.get(language);
				String url = msg.messageUrl;
				if (url != null && url.length() > 0) {
					// Network work happens only when the cache reports the entry as stale or the
					// language changed. A failed or invalid fetch is swallowed, leaving the flag
					// false and the cache untouched.
					boolean needRefresh = App.getInstance().getCacheManager().isStaleOrLangChanged("NORMAL_MESSAGE", msg.modifiedDate, language);
					if (needRefresh) {
						try {
							Result<String> response = NetUtil.fetchGet(url);
							if (response.isValid()) {
								result.normalMessageActive = true;
								App.getInstance().getCacheManager().saveTextWithLang("NORMAL_MESSAGE", response.getBody(), msg.modifiedDate, language); 
							}
						} catch (Exception ex) { 
						}
					}
				}
			} else { 
				result.normalMessageActive = false;
				App.getInstance().getCacheManager().clearEntry("NORMAL_MESSAGE");
			}
			String appVersion = DeviceSettings.getAppVersion(App.getInstance());
			if (result.updateMessages != null && result.updateMessages.containsKey(language)) {
				MessageInfo msg = result.updateMessages.get(language);
				String url = msg.messageUrl;
				// Refetches when stale; otherwise, if an update text is already cached, the flag
				// is re-evaluated from the cache without a download.
				if (url != null && url.length() > 0 && App.getInstance().getCacheManager().isStaleOrLangChanged("UPDATE_MESSAGE", msg.modifiedDate, language)) {
					try {
						Result<String> response = NetUtil.fetchGet(url);
						if (response.isValid()) {
							App.getInstance().getCacheManager().saveTextWithLang("UPDATE_MESSAGE", response.getBody(), msg.modifiedDate, language); 
							String lastRead=DeviceSettings.getInstance().getSetting(8,null);
							// The flag needs minVersion to compare equal to the installed version
							// and setting 8 to be absent or compare greater than it.
							// clearUpdateAvailable writes the current app version into setting 8,
							// which is what later loads read here.
							if(VersionComparator.compareVersions(msg.minVersion, appVersion) == 0 &&    //Benutzerversion gleich wie serverseitige Angabe
									(lastRead == null || VersionComparator.compareVersions(lastRead, appVersion) > 0)) {
								result.updateAvailable = true;
							}
						}
					} catch (Exception ex) {
					}
				} else if (App.getInstance().getCacheManager().getText("UPDATE_MESSAGE")!=null) {
					try {
						String lastRead=DeviceSettings.getInstance().getSetting(8,null);
						if(VersionComparator.compareVersions(msg.minVersion, appVersion) == 0 &&    
								(lastRead == null || VersionComparator.compareVersions(lastRead, appVersion) > 0)) {  
							result.updateAvailable = true;
						}
					}catch(Throwable ds) {
						ds.printStackTrace();
					}
				}
			} else {
				result.updateAvailable = false;
				App.getInstance().getCacheManager().clearEntry("UPDATE_MESSAGE");
			}
			
			// Handled like the normal message: eolActive turns on only when a fresh body is
			// fetched.
			if (result.eolMessages != null && result.eolMessages.containsKey(language)) {
				MessageInfo msg = result.eolMessages.get(language);
				String url = msg.messageUrl;
				if (url != null && url.length() > 0) {
					boolean needRefresh = App.getInstance().getCacheManager().isStaleOrLangChanged("EOL_MESSAGE", msg.modifiedDate, language);
					if (needRefresh) {
						try {
							Result<String> response = NetUtil.fetchGet(url);
							if (response.isValid()) {
								result.eolActive = true;
								App.getInstance().getCacheManager().saveTextWithLang("EOL_MESSAGE", response.getBody(), msg.modifiedDate, language); 
							}
						} catch (Exception ex) {
							 }
					}
				}
			} else {
				result.eolActive = false;
				App.getInstance().getCacheManager().clearEntry("EOL_MESSAGE");
			}
			// The locals stay null without a tutorial entry, so the check below also treats an
			// entry whose messageModified failed to parse as absent and deletes the tutorial
			// folder.
			File tutorialDir = getTutorialDir();
			String url = null;
			Date modifiedDate = null;
			String minVersion = null;
			if (result.tutorialMessages != null && result.tutorialMessages.containsKey(language)) {
				MessageInfo msg = result.tutorialMessages.get(language);
				url = msg.messageUrl;
				modifiedDate = msg.modifiedDate;
				minVersion = msg.minVersion;
			}
			if (url != null && modifiedDate != null) {
				boolean needUpdate = false;
				if (url != null && url.length() > 0) {
					needUpdate = App.getInstance().getCacheManager().isStaleOrLangChanged("TUTORIAL_MESSAGE", modifiedDate, language);
				}
				if (needUpdate) {
					boolean result2 = false;
					try {
						// The zip is downloaded to .tempTutorial next to the .tutorial folder and
						// unpacked from there.
						File tempDir = App.getInstance().getApplicationContext().getExternalFilesDir(null);
						File tempZip = new File(tempDir, ".tempTutorial");
						result2 = downloadTutorial(url, tutorialDir, tempZip);
						if (result2) {
							// For the tutorial, the cached text is the zip URL rather than a body;
							// it only records the date and language for the next staleness check.
							App.getInstance().getCacheManager().saveTextWithLang("TUTORIAL_MESSAGE", url, modifiedDate, language);
						}
					} catch (Exception ex) {
					} finally {
						// After a failed download or extract the folder is removed, so
						// getTutorialUrl falls back to the bundled asset.
						if (!result2 && tutorialDir.exists())
							DownloadManager.deleteRecursively(tutorialDir);  
					}
				}
			} else {
				if (tutorialDir.exists())
					DownloadManager.deleteRecursively(tutorialDir);
			}
			// Runs whether or not the download succeeded; a null minVersion is replaced by
			// appVersion inside.
			result.updateTutorialState(appVersion, minVersion);
			if (result.firstStartMessages != null && result.firstStartMessages.containsKey(language)) {
				MessageInfo msg = result.firstStartMessages.get(language);
				String urlStart = msg.messageUrl;
				if (urlStart != null && urlStart.length() > 0) {
					boolean needRefresh = App.getInstance().getCacheManager().isStaleOrLangChanged("FIRST_START_MESSAGE", msg.modifiedDate, language);
					if (needRefresh) {
						try {
							Result<String> response = NetUtil.fetchGet(urlStart);
							if (response.isValid()) {
								App.getInstance().getCacheManager().saveTextWithLang("FIRST_START_MESSAGE", response.getBody(), msg.modifiedDate, language); 
							}
						} catch (Exception ex) {
						}
					}
				}
			} else {
				App.getInstance().getCacheManager().clearEntry("FIRST_START_MESSAGE");
			}
		}
		else {
			String version = DeviceSettings.getAppVersion(App.getInstance());
			// Passing the same version twice makes the minVersion test compare the version with
			// itself.
			result.updateTutorialState(version, version);
		}
		return result;
	}
	public static String getNormalMessage() {
		return App.getInstance().getCacheManager().getText("NORMAL_MESSAGE");
	}	
	/** Setzt tutorialPending, falls ein Tutorial vorhanden ist und die gelesene Tutorialversion fehlt oder neuer als die App-Version ist. */
	private void updateTutorialState(String version, String minVersion) {
		if(minVersion == null || minVersion.isEmpty()) 
			minVersion = version;
		// Non-null when an unpacked index.html or the bundled tutorial asset exists; without
		// either, tutorialPending is set false.
		if(getTutorialUrl() != null) {
			String currentTutorialVersion = DeviceSettings.getInstance().getSetting(14, null);  
		if(
				VersionComparator.compareVersions(minVersion, version) == 0 
				&&    
				(
						currentTutorialVersion == null
						||
						VersionComparator.compareVersions(currentTutorialVersion, version) > 0
				)
				) 
			tutorialPending = true;
		// This test alone sets tutorialPending whenever setting 14 is absent or compares greater
		// than version, regardless of minVersion.
		if(currentTutorialVersion == null || VersionComparator.compareVersions(currentTutorialVersion, version) > 0)
			tutorialPending = true;
		}
			else {
				tutorialPending = false;
			} 
	}
	/**
	 * Picks the platform object "androidTab" or "androidSm" by device type and stores one
	 * MessageInfo per language key. Values that are not JSON objects yield null from optJSONObject
	 * and fromJson, and are skipped.
	 */
	private static void parseMessages(JSONObject message, HashMap<String, MessageInfo> dst) {
		if (message == null) return;
		String platformId = null;
		if (App.getInstance().isTablet()) {
			platformId = "androidTab";
		} else {
			platformId = "androidSm";
		}
		JSONObject msg = message.optJSONObject(platformId);
		if (msg != null) {
			Iterator<String> it = msg.keys();
			while (it.hasNext()) {
				String lang = it.next();
				JSONObject messages = msg.optJSONObject(lang);
				MessageInfo info = MessageInfo.fromJson(messages);
				if (info != null) {
					dst.put(lang, info);
				}
			}
		}
	}
	/**
	 * Works in two phases: it streams the zip into dest, then unpacks it into targetDir. It
	 * returns false if either phase fails and true only after both finish and dest is deleted.
	 */
	private static boolean downloadTutorial(String zipUrl, File targetDir, File dest) {
		InputStream in = null;
		FileOutputStream out = null;
		// One 131072-byte buffer (128 * 1024) serves both the download and the extraction.
		byte[] buf = new byte[128 * 1024];
		int len = 0;
		if (zipUrl == null) return false;
		if (targetDir == null || dest == null) return false;
		if (dest.exists())
			dest.delete();
		if (targetDir.exists())
			targetDir.delete();
		targetDir.mkdirs(); 
		try {
			if (!dest.exists())
				dest.createNewFile();
			// Opened in append mode, but dest was deleted above, so the file starts empty.
			out = new FileOutputStream(dest, true);
			Response response = NetUtil.getCachedClient(com.obnomex.base.AppConfig.instance.baseUrl, com.obnomex.base.AppConfig.instance.alternateUrl)
			.newCall(new Request.Builder()
					.url(zipUrl)
					.header("User-Agent", com.obnomex.base.AppConfig.instance.getUserAgent())
					.build())
			.execute();
			int status = response.code();
			// A status of 400 or more is turned into an exception, which the catch below turns
			// into a false return.
			if (status >= 400) {
				throw new Exception("Bad HTTP response-" + status + " " + response.message());
			}  
			in = response.body().byteStream();  
			// Pauses 5 ms after each chunk written.
			while ((len = in.read(buf)) > 0) { 
				out.write(buf, 0, len);
				try { 
					Thread.sleep(5);
				} catch (Exception x) {}
			}
		} catch (Exception ex) {
			if (DownloadManager.loggingEnabled)
				android.util.Log.e("Tutorial", "Error downloading zip", ex);
			return false;
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception ex) {}
			} 
			if (in != null) {
				try { in.close(); } catch (Exception ex) {}
			}  
		} 
		try {
			ZipFile file = new ZipFile(dest);
			Enumeration<? extends ZipEntry> entries = file.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
				// The entry name is joined to the target path with "/", so nested names keep their
				// subfolders, whose parents are created next.
				File entryDestination = new File(targetDir.getPath() + "/" + entry.getName());  
					// Einträge außerhalb des Zielverzeichnisses ablehnen
					if(!entryDestination.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) throw new SecurityException("zt");
					if(entryDestination.getParentFile() != null && !entryDestination.getParentFile().exists())
						entryDestination.getParentFile().mkdirs();
					out = new FileOutputStream(entryDestination);
					in = file.getInputStream(entry);
					while ((len = in.read(buf)) > 0) {
					    out.write(buf, 0, len);
					}
					out.close();
				} else {
					File entryDestination = new File(targetDir, entry.getName());  
					if(!entryDestination.getCanonicalPath().startsWith(targetDir.getCanonicalPath())) throw new SecurityException("zt");
					entryDestination.mkdirs();
				}
			}
			file.close();	
			// The temporary zip is deleted only after a complete extraction; on failure it stays
			// in place until the next download deletes it.
			dest.delete();
		} catch (Throwable t) {
			if (DownloadManager.loggingEnabled)
				android.util.Log.e("Tutorial", "Error extracting zip", t);
			return false;
		}
		return true;
	}
	
	public static String getUpdateMessage() {
		return App.getInstance().getCacheManager().getText("UPDATE_MESSAGE");	
	}
	public static String getEolMessage() {
		return App.getInstance().getCacheManager().getText("EOL_MESSAGE");	
	}
	public static String getFirstStartMessage() {
		return App.getInstance().getCacheManager().getText("FIRST_START_MESSAGE");
	}
	/**
	 * Lives in the app's external files directory next to the temporary zip used by load.
	 */
	private static File getTutorialDir() {
		File tempDir = App.getInstance().getApplicationContext().getExternalFilesDir(null);
		return new File(tempDir, ".tutorial");
	}
	/**
	 * Prefers the downloaded index.html as a file URI. Otherwise it returns the asset URL only if
	 * the bundled tutorial.html can be opened, and null if it cannot.
	 */
	public final String getTutorialUrl() {  
		File localFile = new File(getTutorialDir(), "index.html");
		if (localFile.exists()) {
			return Uri.fromFile(localFile).toString();  
		} else {
			try {
				// The stream is opened only to test that the asset exists and is closed at once.
				InputStream ins = App.getInstance().getResources().getAssets().open("tutorial.html");
				if (ins != null) {
					ins.close(); 
					return "file:///android_asset/tutorial.html";
				}
			} catch (Throwable ign) {
				
			}  
			return null;
		}
	}
	public final boolean getNormalMessageActive() { return this.normalMessageActive; }
	public final boolean getUpdateAvailable() { return this.updateAvailable; }
	public final boolean getEolActive() { return this.eolActive; }

	public final void clearNormalMessageActive() { this.normalMessageActive = false; }
	public final void clearEolActive() { this.eolActive = false; }
	public final void clearUpdateAvailable() { 
		this.updateAvailable = false;
		String appVersion = DeviceSettings.getAppVersion(App.getInstance());
		// Storing the installed version in setting 8 and saving it feeds the lastRead comparison
		// in load, so the dismissal outlasts this instance.
		DeviceSettings.getInstance().setSetting(8, appVersion);
		DeviceSettings.getInstance().save();
	}
	
 
}
