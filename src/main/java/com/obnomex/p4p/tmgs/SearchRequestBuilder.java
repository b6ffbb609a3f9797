package com.obnomex.p4p.tmgs;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fluent builder for a TmgsQuery; build() writes the request parameters and returns the same query
 * object the builder keeps filling.
 */
public final class SearchRequestBuilder{

	TmgsQuery params = new TmgsQuery();
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 *  Seteaza tipul cautarii
	 *  
	 * @param searchType tipul cautarii.
	 * 
	 * @return Constructorul pentru cautare.
	 */
	public final SearchRequestBuilder setSearchType(int searchType){
		params.queryType = searchType;
		return this;
	}

	/**
	 * Adauga un filtru la constructorul cautarii.
	 * 
	 * @param filter Filtrul cautarii TMGS.
	 * 
	 * @return Constructorul pentru cautare.
	 */
	public final SearchRequestBuilder setFilter(TMGSFilter filter){
		this.params.filter = filter;
		return this;
	}

	/**
	 * Seteaza un folder pentru constructorul cautarii.
	 * 
	 * @param folder Folderul pentru cautarea TMGS.
	 * 
	 * @return Constructorul pentru cautare.
	 */
	public final SearchRequestBuilder setFolder(TmgsTopic folder){
		params.topic = folder;
		return this;
	}

	/**
	 *  Seteaza o fraza pentru constructorul cautarii.
	 *  
	 * @param phrase Fraza cautarii TMGS.
	 * 
	 * @return Constructorul pentru cautare.
	 */
	public final SearchRequestBuilder setPhrase(String phrase){
		params.key = phrase;
		return this;
	}

	/**
	 * Seteaza folderele dezactivate 
	 *
	 * @param folders folderele setate.
	 * 
	 * @return Constructorul pentru cautare.
	 */
	public final SearchRequestBuilder setDeactivatedFolders(
			List<TmgsTopic> folders){
		this.params.topics = folders;
		if (folders == null){
			this.params.label = null;
		} else {
			final StringBuilder buff = new StringBuilder();
			for (final TmgsTopic item : folders){
				if (!item.isActive()){
					buff.append(item.getId());
					buff.append(',');
				}
			}
			if (buff.length() > 0){
				buff.deleteCharAt(buff.length() - 1);
			}
			this.params.label = buff.toString();
		}
		return this;
	}

	/**
	 * Activeaza cautarea secundara; valoarea parametrului nu este folosita.
	 * 
	 * @param secondSearch cautarea secundara.
	 * 
	 * @return Constructorul pentru cautare.
	 */
	public final SearchRequestBuilder setSecondSearch(boolean secondSearch){
		// Always sets true, whatever is passed.
		this.params.notified = true;
		return this;
	}

	/**
	 * Seteaza appId-ul pentru constructorul cautarii.
	 * 
	 * @param appId app id-ul.
	 * 
	 * @return Constructorul.
	 */
	public final SearchRequestBuilder setAppId(String appId){
		this.params.sortOrder = appId;
		return this;
	}

	/**
	 * Seteaza marcajele pentru cautare.
	 * 
	 * @param items marcajele de setat.
	 * 
	 * @return Constructorul.
	 */
	public final SearchRequestBuilder setBookmarks(List<ResultEntry> items){
		// Entries are keyed by their hash as text, so a repeated hash replaces the earlier entry,
		// and calls add to the map rather than replacing it.
		if (params.itemsByKey == null){
			params.itemsByKey = new HashMap<String, ResultEntry>();
		}
		for (ResultEntry item : items){
			params.itemsByKey.put(Integer.toString(item.getHash()), item);
		}
		return this;
	}

	/**
	 * Activeaza persistenta filtrelor; valoarea parametrului nu este folosita.
	 * 
	 * @param needed persistenta filtrelor.
	 * 
	 * @return Constructorul.
	 */
	public final SearchRequestBuilder setPersistFilters(boolean needed){
		// Always sets true, whatever is passed.
		this.params.done = true;
		return this;
	}

	/**
	 * Seteaza sso id-ul pentru constructorul cautarii.
	 * 
	 * @param ssoId id-ul SSO.
	 * 
	 * @return Constructorul pentru cautare.
	 */
	public final SearchRequestBuilder setSsoId(String ssoId){
		this.params.searchTerm = ssoId;
		return this;
	}

	/**
	 * Seteaza parametrii cautarii.
	 * 
	 * @return Parametrii pentru cautare TMGS.
	 */
	public final TmgsQuery build(){
		// A new map each call, so parameters from an earlier build do not carry over.
		params.params = new HashMap<String, String>();
		params.params.put("appId", params.sortOrder);
		if (params.searchTerm != null){
			params.params.put("ssoId", params.searchTerm);
		}
		params.params.put("appId", params.sortOrder);
		params.params.put("boughtDocumentsIds", TmgsManager.getInstance()
				.getDataDir());
		params.params.put("downloadedDocumentsIds", TmgsManager.getInstance()
				.getCacheDir());
		params.params.put("numItemsPerPage", Integer
				.toString(TmgsManager.getInstance().getSettings().getPageSize()));
		params.params.put("range",
				TmgsManager.getInstance().getSettings()
						.getJsonForPage(params.queryType).toString());

		// Without a filter no filter parameters are sent; the date format throws if a filter date
		// is null.
		if (params.filter != null){
			params.params.put("onlyBought", Boolean.toString(params.filter
					.isAccessibleOnly()));
			params.params.put("onlyDownloaded", Boolean.toString(params.filter
					.isDownloadedOnly()));
			final String s = params.filter.getFormatName();
			if (s != null){
				params.params.put("docType", s);
			}
			params.params.put("pdfPlacesIds", params.filter
					.getSelectedIdsString());

			params.params.put("dateStart", dateFormat.format(params.filter
					.getStartDate()));
			params.params.put("dateEnd", dateFormat.format(params.filter
					.getEndDate()));
		}

		switch (params.queryType){

		case QueryType.TM_GET:
			if (params.label != null){
				params.params.put("deactivateFolders",
						params.label);
			}
			params.params.put("persistFilters",
					Boolean.toString(params.done));
			break;

		case QueryType.TM_ADD:
			params.params.put("phrase", params.key);
			break;

		case QueryType.TM_DELETE:
			// Needs a topic set through setFolder, otherwise this throws.
			params.params.put("folderId", params.topic.getId());
			break;

		case QueryType.BOOKMARKS:
			final JSONArray array = new JSONArray();
			try{
				if (params.itemsByKey != null){
					for (ResultEntry item : params.itemsByKey.values()){
						final JSONObject obj = new JSONObject();
						obj.put("id", item.getHash());
						obj.put("documentId", item.getStartPage());
						obj.put("articleId", item.getName() == null ? ""
								: item.getName());
						obj.put("createdAt", item.getTimestamp());
						array.put(obj);
					}
				}
			} catch(final Throwable e){}
			params.params.put("bookmarks", array.toString());
			break;

		case QueryType.SEARCH:
			params.params.put("secondSearch",
					Boolean.toString(params.notified));
			params.params.put("persist", Boolean.toString(params.ready));
			params.params.put("phrase", params.key);
			break;

		default:
			break;
		}

		return params;
	}

	public SearchRequestBuilder(){}

}
