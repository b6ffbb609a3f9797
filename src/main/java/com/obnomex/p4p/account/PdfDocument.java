/*
 * Holds the catalog data of one issue: ids, sizes, timestamps, file names and the products that
 * can be bought for it. fromJson builds instances, fills defaults for missing keys and registers
 * each one with the catalog. There are two binary forms. write and readFields exchange the full
 * version-9 record. writeLight and readFrom exchange a shorter record, and readFrom also accepts
 * older versions of it. URL getters fill format templates from AppConfig or the account settings,
 * and static comparators and date formats are shared by all instances.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.obnomex.util.download.ZipEntry2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "rawtypes" })
public class PdfDocument implements StreamWritable {



	// When set, getZipName and getPdfSize take the file name and size from it instead of each
	// document's own fields, for every instance at once.
	private static ZipInfo zipInfo = null;


	// Raw comparators are assigned to typed fields, so each one casts its arguments to PdfDocument
	// itself.
	public static Comparator<PdfDocument> releaseDateComparator = new ReleaseDateComparator();
	public static Comparator<PdfDocument> idComparator = new IdComparator();

	public static Comparator<PdfDocument> nameComparator = new NameComparator();
	public static Comparator<PdfDocument> groupNameComparator = new GroupNameComparator();


	// Parses the pdf_update, media_json_update and media_update strings in fromJson.
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// Parses release_date_full in fromJson and formats the epoch fallback when that parse fails.
	protected static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy");

	// A single Calendar splits release dates into year and month; readFrom locks on it so that
	// setting and reading happen together.
	private static Calendar calendar = Calendar.getInstance();

	public static final SimpleDateFormat issueDateFormat;
	public static final String issueDatePattern;
	static {
		issueDateFormat = new SimpleDateFormat(AppConfig.fileNamePattern);
		// Turns the file name pattern into a regex by replacing each y, M and d with [0-9], so a
		// pattern yyMMdd would become six [0-9] groups. getDefaultProduct uses it to tell dated
		// product ids from the others.
		issueDatePattern = AppConfig.fileNamePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
	}



	protected Date mediaJsonUpdate;
	protected Date mediaUpdate;
	protected Date releaseDateFull;
	protected Date endDateFull;
	protected int mId;

	protected int mYear;
	// Counted from zero, as Calendar.MONTH is.
	protected int mMonth;

	protected int mPdfSize;
	// -1 means no size is known; readFrom and fromJson fall back to the same value.
	protected int mIssueZipTabletSize = -1;
	protected int mIssueZipPhoneSize = -1;
	protected int mPages;

	protected int mGroupId;
	protected long mMediaSize;
	protected String mFiletype;
	protected String mReleaseDateFullStr;
	protected String mCompression;
	protected String mIssueZip;
	protected String mIssueZipPhone;
	protected String mIssueZipTablet;
	protected String mName;
	protected String mTags;

	protected boolean mHasMedia;

	protected Date mPdfUpdate;
	protected ProductGroup mGroup;
	protected List<Bookmark> mSinglePurchaseProductsPerDoc = new ArrayList<Bookmark>(1);
	// Chosen in fromJson and readFields, and returned by getMainProduct and getDefaultProduct when
	// set.
	protected Bookmark mDefaultSpp = null;
	// Holds the JSON properties object plus the categories array stored under a fixed key.
	protected HashMap<String, String> mProps = new HashMap<String, String>(1);

	protected int mPageByPage;
	// Only the value 1 turns on isAkamai and the akamai URL builders.
	protected int mAkamai = 0;
	protected int mParentId;
	protected int mHidden = 0;
	// An empty value makes getCoverUrl fall back to the templates.
	protected String mCover = "";
	protected int mLocalNewsPaper = 0;
	protected String mIssue;


	public PdfDocument() {

	}


	PdfDocument(ProductGroup group) {
		mGroup = group;
	}


	// Reads the record written by writeLight. The leading version decides which trailing fields
	// exist: below 3 mHidden stays 0, below 5 endDateFull becomes epoch, and below 6 the zip
	// variants become null and -1. Products, properties, pages and the release date string are not
	// in this record, so they keep their defaults.
	public static PdfDocument readFrom(DataInput dataInput) throws IOException {
		PdfDocument doc = new PdfDocument();
		int version = dataInput.readInt();

		doc.mId = dataInput.readInt();
		doc.mGroupId = dataInput.readInt();
		doc.mParentId = dataInput.readInt();
		doc.mPdfSize = dataInput.readInt();
		doc.releaseDateFull = new Date(dataInput.readLong());
		doc.mPdfUpdate = new Date(dataInput.readLong());
		// Year and month are not stored in this record, so they are derived from the release date.
		synchronized(calendar) {
			calendar.setTime(doc.releaseDateFull);
			doc.mYear = calendar.get(Calendar.YEAR);
			doc.mMonth = calendar.get(Calendar.MONTH);
		}
		doc.mMediaSize = dataInput.readLong();
		doc.mFiletype = dataInput.readUTF();
		doc.mCompression = dataInput.readUTF();
		doc.mIssueZip = dataInput.readUTF();
		doc.mediaJsonUpdate = new Date(dataInput.readLong());
		doc.mediaUpdate =  new Date(dataInput.readLong());
		doc.mHasMedia = dataInput.readBoolean();
		doc.mName = dataInput.readUTF();

		if (version >= 3) {
			doc.mHidden = dataInput.readInt();
		}

		if (version >= 4) {
			doc.mCover = dataInput.readUTF();
		}

		if (version >= 5) {
			doc.endDateFull = new Date(dataInput.readLong());
		} else {
			doc.endDateFull = new Date(0);
		}

		if (version >= 6) {
			doc.mIssueZipPhone = dataInput.readUTF();
			// Empty strings stand for null in the stream, mirroring how writeLight writes a null
			// value.
			if (doc.mIssueZipPhone.equals("")) {
				doc.mIssueZipPhone = null;
			}
			doc.mIssueZipPhoneSize = dataInput.readInt();
			doc.mIssueZipTablet = dataInput.readUTF();
			if (doc.mIssueZipTablet.equals("")) {
				doc.mIssueZipTablet = null;
			}
			doc.mIssueZipTabletSize = dataInput.readInt();
		} else {
			doc.mIssueZipPhone = null;
			doc.mIssueZipPhoneSize = -1;
			doc.mIssueZipTablet = null;
			doc.mIssueZipTabletSize = -1;
		}

		if (version >= 7) {
			doc.mLocalNewsPaper = dataInput.readInt();
		}

		if (version >= 8) {
			doc.mTags = dataInput.readUTF();
			if (doc.mTags.equals("")) {
				doc.mTags = null;
			}
		}

		if (version >= 9) {
			doc.mIssue = dataInput.readUTF();
			if (doc.mIssue.equals("")) {
				doc.mIssue = null;
			}
		}

		return doc;
	}


	// Required keys (id, groupId, filetype, media_size, compression, hasMedia, pdf_size) throw
	// JSONException when missing. Timestamps that are absent or cannot be parsed fall back to
	// epoch, and a missing parentId becomes -1.
	public static PdfDocument fromJson(JSONObject jsonObj, ProductGroup group, ProductCatalog catalog) throws JSONException {
		PdfDocument doc = new PdfDocument();

		doc.mGroup = group;

		doc.mId = jsonObj.getInt("id");

		doc.mGroupId = jsonObj.getInt("groupId");

		doc.mFiletype = jsonObj.getString("filetype");
		int mediaSizeInt = jsonObj.getInt("media_size");
		doc.mMediaSize = mediaSizeInt;

		try {
			doc.mPdfUpdate = dateTimeFormat.parse(jsonObj.getString("pdf_update"));
		} catch (Exception e) {
			doc.mPdfUpdate = new Date(0L);
		}

		try {
			doc.mediaJsonUpdate = dateTimeFormat.parse(jsonObj.getString("media_json_update"));
		} catch (Exception e) {
			doc.mediaJsonUpdate = new Date(0L);
		}

		try {
			doc.mParentId = jsonObj.getInt("parentId");
		} catch (Exception e) {
			doc.mParentId = -1;
		}

		// The release date falls back first to the parent document found through the group's
		// parent, then to epoch and its formatted string if that lookup fails in any way.
		try {
			doc.mReleaseDateFullStr  = jsonObj.getString("release_date_full");

			doc.releaseDateFull = shortDateFormat.parse(doc.mReleaseDateFullStr);
		} catch (Exception e) {
			try {
				PdfDocument parentDoc = group.getParent().findDocumentById(doc.mParentId);
				doc.mReleaseDateFullStr = parentDoc.mReleaseDateFullStr;
				doc.releaseDateFull = parentDoc.releaseDateFull;
			} catch (Exception e1) {
				doc.releaseDateFull = new Date(0L);
				doc.mReleaseDateFullStr = shortDateFormat.format(doc.releaseDateFull);
			}
		}
		calendar.setTime(doc.releaseDateFull);
		doc.mYear = calendar.get(Calendar.YEAR);
		doc.mMonth = calendar.get(Calendar.MONTH);

		doc.mCompression = jsonObj.getString("compression");

		doc.mHasMedia = jsonObj.getBoolean("hasMedia");

		try {
			doc.mediaUpdate = dateTimeFormat.parse(jsonObj.getString("media_update"));
		} catch (Exception e) {
			doc.mediaUpdate = new Date(0L);
		}

		doc.mPdfSize = jsonObj.getInt("pdf_size");

		// optString without a default gives an empty string for a missing issue_zip, while a
		// missing phone or tablet variant gives null and a size of -1.
		doc.mIssueZip = jsonObj.optString("issue_zip");
		doc.mIssueZipPhoneSize = jsonObj.optInt("issue_zip_phone_size", -1);
		doc.mIssueZipPhone = jsonObj.optString("issue_zip_phone", null);
		doc.mIssueZipTabletSize = jsonObj.optInt("issue_zip_tablet_size", -1);
		doc.mIssueZipTablet = jsonObj.optString("issue_zip_tablet", null);

		if (jsonObj.has("name")) {
			doc.mName = jsonObj.getString("name");
		}
		// A missing or empty name falls back to the group's name, so group must not be null here.
		if (doc.mName == null || doc.mName.length() == 0) {
			doc.mName = group.getName();
		}


		doc.mPages = jsonObj.optInt("pages", 0);

		try {
			doc.mPageByPage = jsonObj.getInt("pageByPage");
		} catch (Exception e) {
			doc.mPageByPage = 0;
		}

		doc.mAkamai = jsonObj.optInt("akamai", 0);
		doc.mHidden = jsonObj.optInt("hidden", 0);
		doc.mCover = jsonObj.optString("cover", "");
		doc.mLocalNewsPaper = jsonObj.optInt("is_local_issue", 0);

		JSONArray spaArray = jsonObj.optJSONArray("products");
		if (spaArray != null) {
			for (int i=0; i<spaArray.length(); i++) {
				JSONObject spaJson = spaArray.getJSONObject(i);
				Bookmark sppd = Bookmark.fromJson(spaJson, doc);
				doc.mSinglePurchaseProductsPerDoc.add(sppd);
				// The first available product becomes the default, but any later available trial
				// replaces it. With A available, B trial and available, and C trial and available,
				// the default ends as C.
				if ((doc.mDefaultSpp == null && sppd.isAvailable()) || (sppd.isTrial() && sppd.isAvailable())) {
					doc.mDefaultSpp = sppd;
				}
			}
		}

		JSONObject propsJson = jsonObj.optJSONObject("properties");
		if (propsJson != null) {
			Iterator iter = propsJson.keys();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				String value = propsJson.getString(key);
				doc.mProps.put(key, value);
			}
		}


		JSONArray usedCatIds = jsonObj.optJSONArray("categories");
		if (usedCatIds != null) {
			// Categories are kept as the array's JSON text under a fixed key, so write and
			// readFields carry them with the other properties.
			doc.mProps.put("specProp_categories_jsonArray", usedCatIds.toString());
		}

		// The document is registered here, before the end date, tags and issue are filled in
		// below.
		catalog.addDocument(doc);

		try {
			// end_date_full_ts is in seconds, and multiplying by 1000 gives the milliseconds that
			// Date expects. A missing key gives epoch, which getEndDate reports as null.
			doc.endDateFull = new Date(jsonObj.getLong("end_date_full_ts") * 1000);
		} catch (Exception e) {
			doc.endDateFull = new Date(0);
		}

		// optString yields an empty string when the key is absent; write stores it and readFields
		// turns it back into null.
		doc.mTags = jsonObj.optString("tags");
		doc.mIssue = jsonObj.optString("issue");

		return doc;
	}


	// Builds a new list of the documents whose file type matches without regard to case, and
	// leaves the input list as it is.
	private static List<PdfDocument> filterByFiletype(String filetype, List<PdfDocument> list) {
		ArrayList<PdfDocument> newList = new ArrayList<PdfDocument>();
		for (int i=0; i<list.size(); i++) {
			PdfDocument doc = list.get(i);
			if (doc.mFiletype.equalsIgnoreCase(filetype)) {
				newList.add(doc);
			}
		}
		return newList;
	}


	public static List<PdfDocument> filterHtml(List<PdfDocument> list) {
		return filterByFiletype("html", list);
	}

	public static List<PdfDocument> filterPdf(List<PdfDocument> list) {
		return filterByFiletype("pdf", list);
	}

	// Appends a comma after each id and then cuts the last one, so ids 3 and 7 give 3,7 and an
	// empty list gives an empty string.
	public static String joinIds(List<PdfDocument> list) {
		StringBuilder sb = new StringBuilder();
		for (PdfDocument doc : list) {
			sb.append(doc.mId);
			sb.append(',');
		}
		String str = "";
		if (sb.length() > 0) {
			str = sb.substring(0, sb.length()-1);
		}
		return str;

	}


	public final Bookmark getMainProduct() {
		return mDefaultSpp;
	}

	// Returns whether the default product is a trial, and false when there is no default product.
	public final boolean hasAkamaiMainProduct() {
		if (mDefaultSpp == null) return false;
		return mDefaultSpp.isTrial();
	}

	// Returns a new list, so callers can change it without touching the document's own list.
	public final List<Bookmark> getProducts() {
		List<Bookmark> products = new ArrayList<>();
		if(mSinglePurchaseProductsPerDoc != null) {
			for (Bookmark subscriptionProduct : mSinglePurchaseProductsPerDoc) {
				products.add(subscriptionProduct);
			}
		}
		return products;
	}


	public final Date getEndDate() {
		// A zero time is the stored marker for no end date.
		if (endDateFull == null || endDateFull.getTime() == 0) {
			return null;
		} else {
			return endDateFull;
		}
	}

	public final String getFormattedId() {
		return ZipEntry2.eventName(mId);
	}

	public final boolean isPdf() {
		// Needs an exact, case-sensitive match, unlike filterPdf.
		return mFiletype.equals("pdf");
	}


	public final boolean isHtml() {
		return mFiletype.equals("html");
	}

	public final String getName() {
		return mName;
	}


	public final String getPageUrl(int page) {
		// The address template receives the group id, the document id twice and the page number.
		return String.format(AppConfig.instance.address, mGroupId, mId, mId, page);
	}


	// An explicit cover URL wins; otherwise the phone or email template is filled with the group
	// id and the document id twice.
	public final String getCoverUrl(boolean scaledDownVersion) {
		if (mCover != null && mCover.length() > 0) {
			return mCover;
		}
		if (scaledDownVersion) {
			return String.format(AppConfig.instance.phone, mGroupId, mId, mId);
		} else {
			return String.format(AppConfig.instance.email, mGroupId, mId, mId);
		}
	}


	// Copies every field of doc. The product list and property map go into new containers, so
	// later changes to either side's containers stay separate, while Bookmark objects and dates
	// are shared.
	protected final void copyFrom(PdfDocument doc) {
		mId = doc.mId;
		mGroupId = doc.mGroupId;
		mMediaSize = doc.mMediaSize;
		mPdfSize = doc.mPdfSize;
		mIssueZipPhoneSize = doc.mIssueZipPhoneSize;
		mIssueZipTabletSize = doc.mIssueZipTabletSize;

		mParentId = doc.mParentId;

		mGroup = doc.mGroup;

		mFiletype = doc.mFiletype;
		mReleaseDateFullStr = doc.mReleaseDateFullStr;
		mCompression = doc.mCompression;
		mIssueZip = doc.mIssueZip;
		mIssueZipPhone = doc.mIssueZipPhone;
		mIssueZipTablet = doc.mIssueZipTablet;
		mPdfUpdate = doc.mPdfUpdate;
		mediaJsonUpdate = doc.mediaJsonUpdate;
		mediaUpdate = doc.mediaUpdate;
		releaseDateFull = doc.releaseDateFull;
		mYear = doc.mYear;
		mMonth = doc.mMonth;
		mHasMedia = doc.mHasMedia;
		mName = doc.mName;
		mPageByPage = doc.mPageByPage;
		mPages = doc.mPages;

		mDefaultSpp = doc.mDefaultSpp;
		mSinglePurchaseProductsPerDoc = new ArrayList<>(doc.mSinglePurchaseProductsPerDoc);
		mProps = new HashMap<String, String>(doc.mProps);
		mAkamai = doc.mAkamai;
		mCover = doc.mCover;
		endDateFull = doc.endDateFull;
		mHidden = doc.mHidden;
		mLocalNewsPaper = doc.mLocalNewsPaper;
		mTags = doc.mTags;
		mIssue = doc.mIssue;
	}


	@Override
	public final void write(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(9); // protocol version

		dataOutput.writeInt(mId);
		dataOutput.writeInt(mGroupId);
		dataOutput.writeInt(mPdfSize);
		dataOutput.writeInt(mParentId);
		dataOutput.writeLong(mMediaSize);
		int spaCount = mSinglePurchaseProductsPerDoc.size();
		dataOutput.writeInt(spaCount);
		for (int i=0; i<spaCount; i++) {
			Bookmark spa = mSinglePurchaseProductsPerDoc.get(i);
			spa.write(dataOutput);
		}

		dataOutput.writeUTF(mFiletype);
		// A null release date string is written as the marker nUlL, which readFields turns back
		// into null.
		dataOutput.writeUTF(mReleaseDateFullStr == null ? "nUlL" : mReleaseDateFullStr);
		dataOutput.writeUTF(mCompression);
		dataOutput.writeUTF(mIssueZip == null ? "" : mIssueZip);
		dataOutput.writeUTF(mName);
		dataOutput.writeLong(mPdfUpdate.getTime());
		dataOutput.writeLong(mediaJsonUpdate.getTime());
		dataOutput.writeLong(mediaUpdate.getTime());
		dataOutput.writeLong(releaseDateFull.getTime());
		dataOutput.writeInt(mYear);
		dataOutput.writeInt(mMonth);
		dataOutput.writeInt(mPages);
		dataOutput.writeInt(mPageByPage);
		dataOutput.writeBoolean(mHasMedia);
		dataOutput.writeInt(mAkamai);
		dataOutput.writeInt(mHidden);
		dataOutput.writeInt(mProps.size());
		for (Map.Entry<String, String> entry : mProps.entrySet()) {
			dataOutput.writeUTF(entry.getKey());
			dataOutput.writeUTF(entry.getValue());
		}
		dataOutput.writeUTF(mCover);
		dataOutput.writeLong(endDateFull.getTime());
		if (mIssueZipPhone == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mIssueZipPhone);
		}
		dataOutput.writeInt(mIssueZipPhoneSize);
		if (mIssueZipTablet == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mIssueZipTablet);
		}
		dataOutput.writeInt(mIssueZipTabletSize);

		dataOutput.writeInt(mLocalNewsPaper);

		if (mTags == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mTags);
		}

		if (mIssue == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mIssue);
		}
	}


	public final String getPdfUpdateStamp() {
		// Returns the PDF update time in milliseconds as text, or an empty string when it is
		// unset.
		return mPdfUpdate != null ? Long.toString(mPdfUpdate.getTime()) : "";
	}


	public final String getPreviewPageUrl(int page) {
		// Fills the %s left in the zip URL template with the text 1.
		return String.format(getZipUrlTemplate(), Integer.toString(1));
	}


	public final String getProperty(String name) {
		return mProps.get(name);
	}


	// Reads the record from write and throws ContentCache.cacheVersionError for any version other
	// than 9. Products and properties are appended to the existing list and map, and each Bookmark
	// receives whatever mGroup holds at this point.
	public final void readFields(DataInput dataInput) throws Throwable {
		int version = dataInput.readInt();
		if (version != 9) throw ContentCache.cacheVersionError;

		mId = dataInput.readInt();
		mGroupId = dataInput.readInt();
		mPdfSize = dataInput.readInt();
		mParentId = dataInput.readInt();
		mMediaSize = dataInput.readLong();

		int spaCount = dataInput.readInt();
		for (int i=0; i<spaCount; i++) {
			Bookmark spa = new Bookmark(mGroup, this);
			spa.read(dataInput);
			mSinglePurchaseProductsPerDoc.add(spa);
			// Only the first available product becomes the default here, while fromJson also lets
			// an available trial take over.
			if (mDefaultSpp == null && spa.isAvailable()) {
				mDefaultSpp = spa;
			}
		}
		mFiletype = dataInput.readUTF();
		mReleaseDateFullStr = dataInput.readUTF();
		if (mReleaseDateFullStr.equals("nUlL")) {
			mReleaseDateFullStr = null;
		}
		mCompression = dataInput.readUTF();
		mIssueZip = dataInput.readUTF();
		mName = dataInput.readUTF();
		mPdfUpdate = new Date(dataInput.readLong());
		mediaJsonUpdate = new Date(dataInput.readLong());
		mediaUpdate = new Date(dataInput.readLong());
		releaseDateFull = new Date(dataInput.readLong());
		mYear = dataInput.readInt();
		mMonth = dataInput.readInt();
		mPages = dataInput.readInt();
		mPageByPage = dataInput.readInt();
		mHasMedia = dataInput.readBoolean();
		mAkamai = dataInput.readInt();
		mHidden = dataInput.readInt();
		int propsCount = dataInput.readInt();
		for (int i=0; i<propsCount; i++) {
			String key = dataInput.readUTF();
			String value = dataInput.readUTF();
			mProps.put(key, value);
		}
		mCover = dataInput.readUTF();
		endDateFull = new Date(dataInput.readLong());
		mIssueZipPhone = dataInput.readUTF();
		if (mIssueZipPhone.equals("")) {
			mIssueZipPhone = null;
		}
		mIssueZipPhoneSize = dataInput.readInt();
		mIssueZipTablet = dataInput.readUTF();
		if (mIssueZipTablet.equals("")) {
			mIssueZipTablet = null;
		}
		mIssueZipTabletSize = dataInput.readInt();

		mLocalNewsPaper = dataInput.readInt();

		mTags = dataInput.readUTF();
		if (mTags.equals("")) {
			mTags = null;
		}

		mIssue = dataInput.readUTF();
		if (mIssue.equals("")) {
			mIssue = null;
		}
	}


	// Writes the shorter record that readFrom reads, in the same order. It leaves out products,
	// properties, year, month, pages, page mode, the akamai flag and the release date string.
	public final void writeLight(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(9); // protocol version
		dataOutput.writeInt(mId);
		dataOutput.writeInt(mGroupId);
		dataOutput.writeInt(mParentId);
		dataOutput.writeInt(mPdfSize);
		dataOutput.writeLong(releaseDateFull.getTime());
		dataOutput.writeLong(mPdfUpdate.getTime());
		dataOutput.writeLong(mMediaSize);
		dataOutput.writeUTF(mFiletype);
		dataOutput.writeUTF(mCompression);
		dataOutput.writeUTF(mIssueZip == null ? "" : mIssueZip);

		dataOutput.writeLong(mediaJsonUpdate.getTime());
		dataOutput.writeLong(mediaUpdate.getTime());
		dataOutput.writeBoolean(mHasMedia);
		dataOutput.writeUTF(mName);
		dataOutput.writeInt(mHidden);
		dataOutput.writeUTF(mCover);
		dataOutput.writeLong(endDateFull.getTime());
		if (mIssueZipPhone == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mIssueZipPhone);
		}
		dataOutput.writeInt(mIssueZipPhoneSize);
		if (mIssueZipTablet == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mIssueZipTablet);
		}
		dataOutput.writeInt(mIssueZipTabletSize);

		dataOutput.writeInt(mLocalNewsPaper);

		if (mTags == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mTags);
		}

		if (mIssue == null) {
			dataOutput.writeUTF("");
		} else {
			dataOutput.writeUTF(mIssue);
		}
	}


	// Returns null unless the akamai flag is 1 and an account exists. Otherwise it joins the
	// account's akamai base URL with a path of company id, group id, document id and zip name.
	public final String getPdfUrl() {
		if (!isAkamai()) {
			return null;
		}
		com.obnomex.p4p.account.AppConfig conf = App.getInstance().getAppState().getAccount();
		if (conf == null) return null;
		return conf.getAkamaiUrl() + String.format("published/company/%d/pdfplace/%d/files/%d/%s", conf.getCompanyId(), mGroupId, mId, getZipName());
	}


	public final String getPreviewUrl(int page) {
		String web = getAkamaiPageUrlTemplate();
		if (web == null) return null;

		return String.format(web, Integer.toString(1));
	}


	public final boolean isAkamai() {
		return mAkamai == 1;
	}


	public final boolean isHidden() {
		return mHidden == 1;
	}


	public final String getFileUrl() {
		// Fills the name template with the group id, the document id and the name from getZipName.
		return String.format(AppConfig.instance.name, mGroupId, mId, getZipName());
	}


	// Swaps the last four characters of the zip name for .%s.zip, so abc.zip becomes abc.%s.zip.
	// That text goes in as a format argument, so the result still holds %s for a later
	// String.format. A name shorter than four characters throws.
	public final String getZipUrlTemplate() {
		String name = getZipName();

		name = name.substring(0, name.length()-4);
		name += ".%s.zip";
		return String.format(AppConfig.instance.name, mGroupId, mId, name);
	}


	// Builds the same .%s.zip template on the account's akamai base URL. It returns null when the
	// flag is off, no account exists or the base URL is null.
	public final String getAkamaiPageUrlTemplate() {
		if (!isAkamai()) return null;

		com.obnomex.p4p.account.AppConfig conf = App.getInstance().getAppState().getAccount();
		if (conf == null) return null;

		String name = getZipName();

		name = name.substring(0, name.length()-4);
		name += ".%s.zip";

		String web = conf.getAkamaiUrl();
		if (web == null) {
			return null;
		}

		return web + String.format("published/company/%d/pdfplace/%d/files/%d/%s", conf.getCompanyId(), mGroupId, mId, name);
	}


	public final String getPreviewZipUrl() {
		// Appends .preview.zip to mIssueZip directly rather than to getZipName.
		return String.format(AppConfig.instance.name, mGroupId, mId, mIssueZip+".preview.zip");
	}


	public final int getId() {
		return mId;
	}


	public final String getIdString() {
		return Integer.toString(mId);
	}

	public final String getPreviewZipName() {
		return Integer.toString(mId) + ".preview.zip";
	}

	public final String getCacheKey() {
		// Sums the three update times in milliseconds, so a change to any one of them alone
		// changes the key.
		return Long.toString(mPdfUpdate.getTime() + mediaJsonUpdate.getTime() + mediaUpdate.getTime());
	}

	public final int getGroupId() {
		return mGroupId;
	}


	// Looks the group up by mGroupId on first use and keeps it, for documents built by readFrom or
	// readFields without a group.
	public final ProductGroup getGroup() {
		if (mGroup == null) {
			mGroup = App.getInstance().getAppState().getBundle().getGroupById(mGroupId);
		}
		return mGroup;
	}

	// Uses the shared zip info when one is set, otherwise this document's issue zip
	private String getZipName() {
		if(zipInfo == null) {
			return mIssueZip;
		} else {
			return zipInfo.getFileName();
		}
	}

	// True for names ending in .1.zip or containing .1.zip followed by a query, such as
	// x.1.zip?t=5; null gives false.
	public static boolean isOneZipName(String zipName) {
		return zipName!= null && (zipName.endsWith(".1.zip") || zipName.contains(".1.zip?"));
	}

	public final int getPdfSize() {
		// Uses the same source switch as getZipName, so size and name come from the same place.
		if(zipInfo == null) {
			return mPdfSize;
		} else {
			return zipInfo.getSize();
		}
	}

	public final int getParentId() {
		return mParentId;
	}


	public final int getRootId() {
		// A negative parent id, -1 by default from fromJson, marks a document that is its own
		// root.
		return mParentId < 0 ? mId : mParentId;
	}

	public final String getFiletype() {
		return mFiletype;
	}

	public final String getReleaseDateFullStr() {
		return mReleaseDateFullStr;
	}

	public final Date getPdfUpdate() {
		return mPdfUpdate;
	}


	public final Date getReleaseDateFull() {
		return releaseDateFull;
	}

	public final boolean hasMedia() {
		return mHasMedia;
	}


	public final boolean isPageByPage() {
		return mPageByPage == 1;
	}

	public final int getPages() {
		return mPages;
	}

	// Without a default product, scans the group's available single-issue products. A product
	// whose id matches the release date formatted by issueDateFormat is returned at once.
	// Otherwise the first one whose id does not look like a date under issueDatePattern is kept as
	// the fallback, and null is returned if neither exists.
	public final Bookmark getDefaultProduct() {
		if (mDefaultSpp != null) {
			return mDefaultSpp;
		} else {
			List<Bookmark> productsPerGroup = getGroup().getProducts();
			Bookmark tmpSpp = null;

			String pdfReleaseDate = issueDateFormat.format(releaseDateFull);

			for (int i=0; i<productsPerGroup.size(); i++) {
				Bookmark spp = productsPerGroup.get(i);
				if (spp.isAvailable() && spp.getState() == ProductType.SINGLE_ISSUE) {
					// The formatted date is used as a regex that must match the whole product id.
					if (spp.getProductId().matches(pdfReleaseDate)) {
						return spp;
					} else  if (tmpSpp == null && !spp.getProductId().matches(PdfDocument.issueDatePattern)){
						tmpSpp = spp;
					}
				}
			}
			return tmpSpp;
		}
	}


	@Override
	public String toString() {
		// When AppConfig.isDebug is set, this returns Object's default text instead of the field
		// dump.
		if (AppConfig.isDebug) return super.toString();
		return "PdfDocument [mId=" + mId + ", mGroupId=" + mGroupId
				+ ", mPdfSize=" + mPdfSize + ", mParentId=" + mParentId
				+ ", mMediaSize=" + mMediaSize + ", mGroup=" + mGroup
				+ ", mSinglePurchaseProductsPerDoc="
				+ mSinglePurchaseProductsPerDoc + ", mProps=" + mProps
				+ ", mFiletype=" + mFiletype + ", mReleaseDateFullStr="
				+ mReleaseDateFullStr + ", mCompression=" + mCompression
				+ ", mIssueZip=" + mIssueZip + ", mName=" + mName
				+ ", mPdfUpdate=" + mPdfUpdate + ", mMediaJsonUpdate="
				+ mediaJsonUpdate + ", mMediaUpdate=" + mediaUpdate
				+ ", mReleaseDateFull=" + releaseDateFull + ", mYear=" + mYear
				+ ", mMonth=" + mMonth + ", mHasMedia=" + mHasMedia + "]";
	}
}
