/*
 * Parses a TMGS search response into display-ready rows. parse wraps the stream in a UTF-8
 * JsonReader and hands it to parseBody, which subclasses may override. parseBody sends each
 * top-level section to its own parser: folders, documents with counts, filters, per-document
 * highlights and the second-search flag. Only after the whole object is read are document records
 * joined to their highlight items by topic id, because the sections can arrive in any order. The
 * kept items then go through rebuildDisplayList, which builds the list the UI shows.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.common.ListItemType;
import com.obnomex.p4p.io.StreamParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Rezultatele unei cautari TMGS, citite din raspunsul JSON si pregatite
 * pentru afisare.
 * */

public class SearchResults extends StreamParser{

	final TmgsQuery request;
	/**
	 * Rows for display: an optional second-search notice, a date header before each change of
	 * date, the result items, and an optional load-more row.
	 */
	protected List<IssueItem> displayItems = new ArrayList<IssueItem>();
	protected List<IssueItem> resultItems = new ArrayList<IssueItem>();
	protected Map<String, IssueItem> itemsById = new HashMap<String, IssueItem>();
	protected List<TmgsTopic> folders = new ArrayList<TmgsTopic>();
	protected Map<String, TmgsTopic> foldersByName = new HashMap<String, TmgsTopic>();
	protected Map<String, TmgsTopic> foldersById = new HashMap<String, TmgsTopic>();
	protected List<BookmarkRecord> documents = new ArrayList<BookmarkRecord>();
	protected TMGSFilter filter;

	protected int start = 0;
	/**
	 * -1 means the response did not report a count.
	 */
	protected int numFound = -1;
	protected boolean secondSearch = false;
	protected boolean hasMore = false;

	public SearchResults(TmgsQuery request){
		this.request = request;
	}

	/**
	 * A header is added whenever an item's date differs from the previous one, so dates A, A, B
	 * give header A, item, item, header B, item. Starting from Date(0) makes the first item get a
	 * header unless its date is the epoch.
	 */
	private void rebuildDisplayList(){
		displayItems.clear();
		if (secondSearch) displayItems.add(new IssueItem(ListItemType.SECOND_SEARCH_NOTICE));
		Date date = new Date(0);
		for (int i = 0; i < resultItems.size(); i++){
			IssueItem d = resultItems.get(i);
			if (!date.equals(d.getDate())){
				displayItems.add(new IssueItem(d.getDate()));
				date = d.getDate();
			}
			displayItems.add(d);
		}
		if (hasMore){
			displayItems.add(new IssueItem(ListItemType.LOAD_MORE));
		}
	}

	/**
	 * The argument's items come first, then this object's items. Folders and start are taken from
	 * this object. secondSearch, the filter and the lookup maps are not carried over, so the
	 * merged list shows no second-search notice.
	 */
	protected final SearchResults mergeWith(SearchResults results){
		final SearchResults ret = new SearchResults(request);
		ret.resultItems.addAll(results.resultItems);
		ret.resultItems.addAll(resultItems);
		ret.folders = folders;
		ret.start = start;
		// More pages are assumed only when both parts came from a whole page.
		ret.hasMore = hasMore && results.hasMore;
		ret.rebuildDisplayList();
		return ret;
	}

	/**
	 * Each key of the object is a document id whose value holds highlight arrays. A missing field
	 * leaves an empty string. Items are stored under getName(), which parseBody later looks up by
	 * a record's topic id.
	 */
	private void parseHighlighting(JsonReader r) throws IOException{
		r.beginObject();

		while (r.hasNext()){
			final String id = r.nextName();
			String titleHl = "", subtitleHl = "", textHl = "";
			List<String> imageUrl = null;

			r.beginObject();
			while (r.hasNext()){
				final String key = r.nextName();
				if (key.equals("title_highlight")){
					titleHl = parseString(r);
				} else if (key.equals("subtitle_highlight")){
					subtitleHl = parseString(r);
				} else if (key.equals("body_highlight")){
					textHl = parseString(r);
				} else if (key.equals("image_src")){
					imageUrl = parseStringArray(r);
				} else
					r.skipValue();
			}
			r.endObject();

			final IssueItem item = new IssueItem(id, titleHl, subtitleHl,
					textHl);
			if (imageUrl != null){
				item.setFileUrls(imageUrl);
			}

			itemsById.put(item.getName(), item);
		}

		r.endObject();
	}

	/**
	 * Returns null for an empty array, or when no element can be read by nextString. Elements that
	 * make nextString throw are skipped one by one.
	 */
	private static List<String> parseStringArray(JsonReader r) throws IOException{
		String value = null;
		List<String> ret = null;

		r.beginArray();
		while (r.peek() != JsonToken.END_ARRAY){
			try{
				value = r.nextString();
				if (ret == null){
					ret = new ArrayList<String>();
				}
				ret.add(value);
			} catch(final Throwable e){
				r.skipValue();
			}
		}
		r.endArray();

		return ret;
	}

	/**
	 * Takes only the first element of a one-value array and returns "" if the array is empty or
	 * that element is not readable as a string. Leftover elements are skipped so endArray can
	 * succeed.
	 */
	private static String parseString(JsonReader r) throws IOException{
		String value = "";
		r.beginArray();
		if (!(r.peek() == JsonToken.END_ARRAY)){
			try{
				value = r.nextString();
			} catch(final Throwable e){}
		}
		while (r.hasNext()){
			r.skipValue();
		}
		r.endArray();

		return value;
	}

	/**
	 * Bookmark queries start from the filter stored in settings. Other queries start from an empty
	 * builder. Dates use the request's format, and a bad date throws ParseException out of parse.
	 */
	private void parseFilters(JsonReader r) throws IOException, ParseException{
		r.beginObject();
		TMGSFilterBuilder builder;
		if (request.getQueryType() == QueryType.BOOKMARKS){
			builder = new TMGSFilterBuilder(TmgsManager.getInstance()
					.getSettings().createFilter());
		} else {
			builder = new TMGSFilterBuilder();
		}

		while (r.hasNext()){
			final String key = r.nextName();
			if (key.equals("onlyBought")){
				builder.setAccessibleOnly(r.nextBoolean());
			} else if (key.equals("onlyDownloaded")){
				builder.setDownloadedOnly(r.nextBoolean());
			} else if (key.equals("docType")){
				builder.setIssueTypeByName(r.nextString());
			} else if (key.equals("dateStart")){
				String key2b = r.nextString();
				builder.setFromDate(request.dateFormat.parse(key2b));
			} else if (key.equals("dateEnd")){
				String key2b = r.nextString();
				builder.setToDate(request.dateFormat.parse(key2b));
			} else if (key.equals("pdfPlacesIds")){
				try{
					// Empty parts are ignored, so "3,,7" selects 3 and 7. Any part that fails to
					// parse ends the loop silently, and ids after it are not selected.
					String[] params = r.nextString().split(",");
					for (int i = 0; i < params.length; i++){
						if (params[i].length() > 0){
							builder.setIssueIdSelected(
									Integer.parseInt(params[i]), true);
						}
					}
				} catch(final Throwable e){}
			} else{
				r.skipValue();
			}
		}
		r.endObject();

		this.filter = builder.getFilter();
	}

	private void parseResponse(JsonReader r) throws IOException{
		r.beginObject();

		while (r.hasNext()){
			final String key = r.nextName();

			if (key.equals("docs")){
				r.beginArray();
				// One formatter is shared by all records in this docs array.
				final SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
				while (r.hasNext()){
					// Each record reads its own fields from the reader.
					final BookmarkRecord issue = new BookmarkRecord(r, format);
					documents.add(issue);
				}
				r.endArray();
			} else if (key.equals("numFound")){
				numFound = r.nextInt();
			} else if (key.equals("start")){
				start = r.nextInt();
			} else{
				r.skipValue();
			}
		}

		r.endObject();
	}

	@Override
	public final void parse(InputStream in) throws IOException, ParseException{
		final InputStreamReader inp = new InputStreamReader(in, "utf-8");
		final JsonReader r = new JsonReader(inp);

		parseBody(r);

		r.close();
	}

	public void parseBody(JsonReader r) throws IOException, ParseException{
		// Only an object body is accepted.
		if (r.peek() != JsonToken.BEGIN_OBJECT){ throw new IllegalArgumentException(); }

		r.beginObject();
		while (r.hasNext()){
			final String key = r.nextName();

			// Section names match regardless of case.
			if (key.equalsIgnoreCase("folders")){
				parseFolderList(r);
			} else if (key.equalsIgnoreCase("response")){
				parseResponse(r);
			} else if (key.equalsIgnoreCase("responseHeader")){
				r.skipValue();
			} else if (key.equalsIgnoreCase("filters")){
				parseFilters(r);
			} else if (key.equalsIgnoreCase("highlighting")){
				parseHighlighting(r);
			} else if (key.equalsIgnoreCase("secondSearch")){
				secondSearch = r.nextBoolean();
			} else
				r.skipValue();
		}
		r.endObject();

		// Counted before unmatched records are removed, so hasMore reflects what the server sent.
		final int pageCount = documents.size();
		// A bookmark record is kept only if it has a highlight item and request.itemsByKey holds
		// an entry under its bookmark id. That map is keyed by Integer.toString of each entry's
		// hash. The entry is attached to the item, and AV_BOOKMARK entries also receive the
		// record. Records failing either check are removed from documents.
		if (request.queryType == QueryType.BOOKMARKS){
			final Iterator<BookmarkRecord> pos = documents.iterator();
			while (pos.hasNext()){
				final BookmarkRecord item = pos.next();
				final IssueItem link = itemsById.get(item.getTopicId());

				if (link != null){
					final String name = item.getBookmarkId();

					final ResultEntry entry = request.itemsByKey.get(name);

					if (entry != null){
						if (entry.getKind() == ActionType.AV_BOOKMARK){
							entry.setRequest(item);
						}
						link.setDownload(entry);
						resultItems.add(link);
						continue;
					}
				}

				pos.remove();
			}

			// Counted before removals, so dropped records do not make a full page look like the
			// last one.
			hasMore = (pageCount == request.pageSize);

		} else{
			// Other query types keep a record only when a highlight item exists for its topic id,
			// attaching the record as that item's source.
			final Iterator<BookmarkRecord> pos = documents.iterator();
			while (pos.hasNext()){
				final BookmarkRecord item = pos.next();
				final IssueItem link = itemsById.get(item.getTopicId());

				if (link == null){
					pos.remove();
					continue;
				}

				link.setSource(item);

				resultItems.add(link);
			}

			// With pageSize 20, receiving 20 records gives true even if 5 are dropped; receiving
			// 19 gives false.
			hasMore = (pageCount == request.pageSize);
		}

		rebuildDisplayList();
	}

	public final TMGSFilter getFilter(){
		return filter;
	}

	/**
	 * If a TmgsTopic constructor throws, skipValue is called and the loop moves on. Name keys are
	 * lower-cased, and a later topic with the same name or id replaces the earlier one in the
	 * maps.
	 */
	protected final void parseFolderList(JsonReader r) throws IOException{
		r.beginArray();
		while (r.hasNext()){
			try{
				final TmgsTopic i = new TmgsTopic(r);
				folders.add(i);
				foldersByName.put(i.getCleanPhraseText().toLowerCase(), i);
				foldersById.put(i.getId(), i);
			} catch(Throwable e){
				r.skipValue();
			}
		}
		r.endArray();
	}

	public final List<IssueItem> getDisplayItems(){
		return displayItems;
	}

	public final List<IssueItem> getResultItems(){
		return resultItems;
	}

	public final List<TmgsTopic> getFolders(){
		return folders;
	}

	public final Map<String, TmgsTopic> getFoldersByName(){
		return foldersByName;
	}

	public final Map<String, TmgsTopic> getFoldersById(){
		return foldersById;
	}

	/**
	 * True for the results of the first page, whose documents start at offset 0.
	 */
	public final boolean isFirstPage(){
		return start == 0;
	}

	public final boolean isSecondSearch(){
		return secondSearch;
	}
}
