/*
 * Supplies TMGS search settings from account parameters and device settings, falling back to the
 * superclass values when a parameter is missing or unreadable. The two phrase limits and the
 * minimum date are parsed once and cached. The constructor subscribes to two events. When app
 * initialisation finishes, onEvent clears the caches so the next calls re-read the account. It
 * also builds the topic list from finished downloads and the per-group search-range JSON.
 */
package com.obnomex.p4p.tmgs;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductCatalog;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.sso.SsoConfig;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SearchResultsBase extends BaseTopicSource implements
		EventListener{

	/**
	 * Subscribing here means every instance receives both events handled in onEvent.
	 */
	public SearchResultsBase(){
		EventBus.register("evSsoStateChanged", this);
		EventBus.register("evAppInitDone", this);
	}

	private Date minDate;
	@Override
	public Date getDefaultDate(){
		// Any failure, including a bad "yyyy-MM-dd" value, falls back to getEarliestDate; a failed
		// parse leaves minDate null, so it is retried on the next call.
		try{
			final String s = App.getInstance().getAppState().getAccount()
					.getParameter("GSMinDate");
			if (s == null){
				return getEarliestDate();
			} else {
				if (minDate == null){
					final SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd");
					minDate = sdf.parse(s);
				}
				return minDate;
			}

		} catch(final Throwable e){}
		return getEarliestDate();
	}

	/**
	 * -1 means not yet read. GSPhraseLimit holds two comma-separated numbers: "5,10" gives 5 here
	 * and 10 for getDefaultLimit. If the parameter is missing or has too few parts, the superclass
	 * value is used.
	 */
	private int firstPhraseLimit = -1;
	@Override
	public final int getSearchLimit(){

		if (firstPhraseLimit < 0){
			try{
				final String s[] = App.getInstance().getAppState().getAccount()
						.getParameter("GSPhraseLimit").split(",");
				firstPhraseLimit = Integer.parseInt(s[0]);
			} catch(final Throwable e){
				firstPhraseLimit = super.getSearchLimit();
			}
		}
		return firstPhraseLimit;
	}

	private int secondPhraseLimit = -1;
	@Override
	public final int getDefaultLimit(){
		if (secondPhraseLimit < 0){
			try{
				final String s[] = App.getInstance().getAppState().getAccount()
						.getParameter("GSPhraseLimit").split(",");
				secondPhraseLimit = Integer.parseInt(s[1]);
			} catch(final Throwable e){
				secondPhraseLimit = super.getDefaultLimit();
			}
		}
		return secondPhraseLimit;
	}

	@Override
	public final int getPageSize(){
		// Not cached, so it is read from the account on every call.
		try{
			return Integer.parseInt(App.getInstance().getAppState().getAccount()
					.getParameter("GSItemsPerPage"));
		} catch(final Throwable e){
			return super.getPageSize();
		}
	}

	@Override
	public final String getBaseUrl(){
		return App.getInstance().getAppState().getAccount()
				.getParameter("GSBaseURL");
	}

	@Override
	public final String getDateRangeLabel(){
		try{
			// Falls back only if reading throws. Unlike getRangeOptions, a null value is returned
			// as is.
			return App.getInstance().getAppState().getAccount()
					.getParameter("GSRangeLimit");
		} catch(final Throwable e){}
		return super.getDateRangeLabel();
	}

	@Override
	public final String getRangeOptions(){
		final String s = App.getInstance().getAppState().getAccount()
				.getParameter("GSDateSet");
		if (s != null && s.length() > 0) return s;
		return super.getRangeOptions();
	}

	@Override
	public final String getPrefKey(){
		return DeviceSettings.getInstance().getString(11, null);
	}

	@Override
	public final String getCategory(){
		return DeviceSettings.getInstance().getString(15, null);
	}

	@Override
	public final boolean matchesTopic(PdfDocument doc){
		return App.getInstance().getIssueManager().accepts(doc);
	}

	@Override
	protected final List<PdfDocument> loadAllTopics(){
		// Only downloads whose state is 3 and whose document exists in the catalog are listed. A
		// failure returns whatever was gathered up to that point.
		final List<PdfDocument> list = new ArrayList<PdfDocument>();
		try{
			final ProductCatalog sc = App.getInstance().getAppState()
					.getBundle();
			final List<ZipEntry2> downloads = DownloadManager.getInstance()
					.listDownloads();

			for (ZipEntry2 f : downloads){
				// doar descarcarile de tip 3
				if (f.getState() != 3) continue;
				PdfDocument d = sc.getDocumentById(f.getDocumentId());
				if (d != null){
					list.add(d);
				}
			}
		} catch(Throwable t){
			t.printStackTrace();
		}
		return list;
	}

	@Override
	public final void loadImage(Fragment p, String url, String tok,
			ImageView view){
		ThumbsManager.getInstance();
		ThumbsManager.loadImage3(p, url, tok, view);
	}

	@Override
	public final boolean onEvent(String event_type, Object data){
		// On an SSO change, topics are merged only when the user is logged in, but the monitor is
		// always refreshed.
		if (event_type.equals("evSsoStateChanged")){
			if (SsoConfig.isLoggedIn())
				TmgsManager.getInstance().mergeTopics();
			TmgsManager.getInstance().refreshTopicMonitor(true);
			return true;
		}
		if (event_type.equals("evAppInitDone")){
			// Resetting the caches makes the next getter calls re-parse the account parameters.
			secondPhraseLimit = firstPhraseLimit = -1;
			minDate = null;
			return true;
		}
		return false;
	}

	@Override
	protected final JSONArray loadJson(int num){
		final String v = App.getInstance().getAppState().getAccount()
				.getParameter("GSSearchRange");
		// A missing or non-numeric range counts as 0. A negative range yields an empty array.
		int range = 0;
		try{
			range = Integer.parseInt(v);
		} catch(final Throwable e){}

		final JSONArray a = new JSONArray();
		if (range < 0){ return a; }
		List<ProductGroup> list = getGroups(num);

		// One single-key object per group, so groups 4 and 9 with range 30 give
		// [{"4":30},{"9":30}].
		for (int i = 0; i < list.size(); i++){
			try{
				final JSONObject o = new JSONObject();
				o.put(Integer.toString(list.get(i).getId()), range);
				a.put(o);
			} catch(Throwable e){}
		}

		return a;
	}
}
