/*
 * Static client for the payment and subscription endpoints. Each method builds a URL, sends it
 * through NetUtil (GET, POST or cache-aware) and reads the first object of the JSON array
 * response. It maps "status" and the other fields into a payload inside a Result. Failures are
 * mostly caught rather than thrown. Result.success usually means the request and parse went
 * through, while payload flags carry the server's verdict. parsePurchases turns a "payments" array
 * into Section/Purchase vectors for fetchAccess, fetchPayments and fetchPurchasesList.
 */
package com.obnomex.base;

import com.obnomex.p4p.account.Publication;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.NetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentApi {

	/**
	 * Parses full server timestamps. No time zone is set, so values are read in the device's
	 * default zone.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Public because Purchase parses its date strings with it.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Probes a pdf place and product pair with a POST to the account's probe-abo URL. For pdfPlace
	 * 7 and key "K", the query is "?product_id=K&pdf_place_id=7". The payload records what was
	 * checked (name, size). It sets dirty only for an ok status and sets modified from the
	 * server's currentDate when that parses.
	 */
	public static Result<Session> checkPdfPlace(int pdfPlace, String pdfAboKey) {

		Result<Session> result = new Result<Session>();
		result.payload = new Session();

		String productId = pdfAboKey;

		// build svc url
		String svcUrl = App.getInstance().getAppState().getAccount().getPaymentsProbeAbo();
		String url = String.format(svcUrl + "?product_id=%s&pdf_place_id=%d", productId, pdfPlace);

		String responseBody;
		try {

			// perform request
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchPost(url);

			// handle result
			if (!queryResult.isSuccessful()) {
				result.success = false;
				return result;
			}

			// parse
			responseBody = queryResult.getBody();
		} catch (Exception e) {
			result.success = false;
			return result;
		}

		JSONObject record;
		try {

			// seems strange, but API uses array as result
			record = new JSONArray(responseBody).getJSONObject(0);

			// remember what was checked
			result.payload.name = pdfAboKey;
			result.payload.size = pdfPlace;

			// server itself tells us status
			if (!record.getString("status").equalsIgnoreCase("ok")) {
				// A non-ok status returns with dirty false and no error text kept.
				return result;
			}
			result.payload.dirty = true;
		} catch (JSONException je) {
			// A malformed body returns whatever payload fields were already set, with dirty false.
			return result;
		}

		// got current date from server?
		try {
			String currentDate = record.getString("currentDate");
			// Throwable is caught so a missing or bad currentDate leaves modified unset without
			// undoing dirty.
			result.payload.modified = dateTimeFormat.parse(currentDate);
		} catch (Throwable t) {
			// date stays unset
		}
		return result;
	}

	/**
	 * Passes days 0 and a null start date, so no date parameter is sent.
	 */
	public static Result<SubscriptionInfo> fetchAccessForApp(Publication account, String transactionId, String requestPath, String packageName, String subscriptionId, String priceAmount, String priceCurrency) {
        return fetchAccess(account.getProductId(), 0, account.getPlace().getId(), account.getDocument().getId(), (Date) null, transactionId, requestPath, packageName, subscriptionId, priceAmount, priceCurrency);
	}

    /**
     * POSTs to requestPath with the product, days, place and document plus optional date and store
     * purchase details. The payload fields map as follows: title is the key, rowCount the place,
     * sortIndex the document, pageCount the server days, regionCode the orderId, enabled the
     * tryAgain flag and sections the purchases. pending is true only for an ok status whose dates
     * all parsed.
     */
    public static Result<SubscriptionInfo> fetchAccess(String pdfAboKey, int days, int pdfPlace, int pdfDocument, Date startDate, String transactionId, String requestPath, String packageName, String subscriptionId, String priceAmount, String priceCurrency) {
        Result<SubscriptionInfo> result = new Result<SubscriptionInfo>();
		result.payload = new SubscriptionInfo();
		result.payload.rowCount = pdfPlace;
		result.payload.sortIndex = pdfDocument;

		String dateFormatted = ""; //$NON-NLS-1$

		result.payload.title = pdfAboKey;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// A null startDate makes format throw; the catch then leaves dateFormatted empty and
			// the query carries no &date parameter.
			dateFormatted = "&date=" + URLEncoder.encode(sdf.format(startDate), "utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e2) {
            e2.printStackTrace();
		}

		// build svc url
		String svcUrl = requestPath;
		// Only the date and the currency are URL-encoded; the other values are appended verbatim.
		String url = svcUrl + String.format("?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s", pdfAboKey, days, pdfPlace, pdfDocument, dateFormatted); //$NON-NLS-1$
		if (transactionId != null && transactionId.length() > 0) {
			url += "&transactionId=" + transactionId;
		}

		if (packageName != null && packageName.length() > 0) {
			url += "&gpToken=" + packageName;
		}

		if (subscriptionId != null && subscriptionId.length() > 0) {
			url += "&originalStoreProduct=" + subscriptionId;
		}

		// Amount and currency are checked only for null, so an empty string is still sent as
		// "&amount=". The three fields above skip empty values.
		if (priceAmount != null) {
			url += "&amount=" + priceAmount;
		}

		if (priceCurrency != null) {
			try {
				url += "&currency=" + URLEncoder.encode(priceCurrency, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		try {

			// perform request
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchPost(url);

			// handle result
			if (!queryResult.isSuccessful()) {
				result.success = false;
				return result;
			}

			// parse
			String responseBody = queryResult.getBody();

			// success is set before parsing, so a malformed body still reports success, with
			// pending false.
			result.success = true;
			result.payload.pending = false;

			try {

				// seems strange, but API uses array as result
				JSONObject record = new JSONArray(responseBody).getJSONObject(0);

				if (record.has(JsonKeys.Subscription.PRODUCT_CODE)) {
					result.payload.productCode = record.getString(JsonKeys.Subscription.PRODUCT_CODE);
				}

				String tryAgain = record.optString("tryAgain", ""); //$NON-NLS-1$ //$NON-NLS-2$
				// tryAgain may come as the string "1" or as a boolean. "1" gives true here, and
				// optBoolean keeps that fallback because "1" is not boolean. "true" or a JSON true
				// gives false here, then optBoolean turns it into true.
				result.payload.enabled = tryAgain.equals("1") ? true : false; //$NON-NLS-1$
				result.payload.enabled = record.optBoolean("tryAgain", result.payload.enabled); //$NON-NLS-1$

                // server itself tells us status
                if (record.getString("status").equalsIgnoreCase("ok")) {

                    Calendar cal = Calendar.getInstance();

                    // current date from server
                    String currentDate = record.getString("currentDate");
                    // A bad or missing currentDate throws to the inner catch, which leaves pending
                    // false and the later fields unset.
                    result.payload.createdDate = dateTimeFormat.parse(currentDate);

                    // parse start date
                    if (record.has("startDate")) {
                        // startDate is date-only, so it uses dateFormat; without one the end date
                        // counts from server time.
                        result.payload.startDate = dateFormat.parse(record.getString("startDate"));
                    } else {
                        result.payload.startDate = result.payload.createdDate;
                    }

                    // read days
                    result.payload.pageCount = record.optInt("days", 0);

                    // end date is start date plus days
                    cal.setTime(result.payload.startDate);
                    // A start date plus 30 days gives an end date 30 days later at the same time
                    // of day, and DAY_OF_YEAR rolls into the next year as needed. With days 0 the
                    // end equals the start.
                    cal.add(Calendar.DAY_OF_YEAR, result.payload.pageCount);
                    result.payload.endDate = cal.getTime();

                    // read
                    if (record.has("orderId")) {
                        result.payload.regionCode = record.getString("orderId");
                    }

                    // default product code
                    if (result.payload.productCode == null) {
                        result.payload.productCode = "no";
                    }

					// pending is set only after all dates are parsed. Failures in parsing
					// purchases below are caught on their own and do not clear it.
					result.payload.pending = true;

                    // parse all existing purchases
                    if (record.has("payments")) {
                        JSONArray purchases = record.getJSONArray("payments");

                        // iterate
                        try {
                            result.payload.sections = parsePurchases(purchases);
                        } catch (Throwable t) {
                            // sections stay unset
                        }
                    }
                }

            }
            catch (Exception e) {
                // malformed response, keep defaults
            }
        }
        catch (Exception e) {
            // Network or request exceptions land here; JSON problems were absorbed by the inner
            // catch.
            result.success = false;
		}
        return result;
	}

	/**
	 * GETs url?appid=appId. For an ok status it parses "payments" into the payload; otherwise it
	 * records the server error, defaulting to "error". A missing payments array or any parse
	 * failure makes result.success false, even when the status was ok.
	 */
	public static Result<PaymentStatusResult> fetchPayments(String url, String appId, String appKey) {

		Result<PaymentStatusResult> result = new Result<PaymentStatusResult>();

		try {

			// prepare
			result.payload = new PaymentStatusResult();

			// prepare
			result.payload.appId = appId;
			result.payload.appKey = appKey;

			// build query
			url = url + "?appid=" + appId;

			// run it
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchGet(url);

			// handle result
			if (!queryResult.isSuccessful()) {
				result.success = false;
				return result;
			}

			JSONObject record = new JSONArray(queryResult.getBody()).getJSONObject(0);

			// remember success
			result.payload.success = record.getString("status").equalsIgnoreCase("ok");

			// has subscriptions
			if (result.payload.success) {
				result.payload.payments = parsePurchases(record.getJSONArray("payments"));

			}
			// read error
			else {
				result.payload.error = record.optString("error", "error");
			}

			result.success = true;
		} catch (Throwable t) {
			result.success = false;
		}

		return result;
	}

	/**
	 * Fills the three "%@" placeholders of confirmUrl in order: user id, order id, signature. It
	 * makes no JSON parse. An acceptance sets enabled and keeps the signature as the label; any
	 * other body leaves both untouched.
	 */
	public static Result<Status> confirmPurchase(String userId, String orderId, String signature, String confirmUrl) {
		Result<Status> result = new Result<Status>();
		result.payload = new Status();

		// build query
		String formatted = confirmUrl.replaceFirst("%@", userId).replaceFirst("%@", orderId).replaceFirst("%@", signature);

		try {

			com.obnomex.util.Result<String> loadResult = NetUtil.fetchCacheAware(formatted, false);
			if (loadResult.isSuccessful()) {

				String data = loadResult.getBody();
				// Acceptance is a substring test on the raw body, so any body containing "ok"
				// counts.
				if (data.contains("Alles o.k.") || data.contains("ok")) {
					result.payload.enabled = true;
					result.payload.label = signature;
				}
			} else {
				result.success = false;
			}
		} catch (Throwable t) {
			result.success = false;
		}

		return result;
	}

	/**
	 * Builds a key such as "PrintAbo.P.K.30" from productCode "P", key "K" and days 30. parseKey
	 * reads it back as ["P", "K", "30"].
	 */
	@SuppressWarnings("boxing")
	public static String buildPrintAboKey(String productCode, String pdfAboKey, int days) {

		return "PrintAbo." + productCode + "." + pdfAboKey + "." + days;
	}

	/**
	 * Every payments element must have a product object with subscriptionPeriod and productId, a
	 * groupID and a purchases array. Any missing key throws JSONException and aborts the whole
	 * list. Duplicate purchases inside a section are dropped by Purchase.equals, which compares
	 * only date, days and parsedDate, so rows differing only in transaction or store ids keep the
	 * first one.
	 */
	private static Vector<Section> parsePurchases(JSONArray purchases) throws JSONException {
		Vector<Section> result = new Vector<Section>();
		for (int i = 0; i < purchases.length(); i++) {
			JSONObject purchase = purchases.getJSONObject(i);

			// read
			JSONObject product = purchase.getJSONObject("product");

			// convert
			Section section = new Section();
			section.order = product.getInt("subscriptionPeriod");
			section.title = product.getString("productId");
			section.count = purchase.getInt("groupID");

			// some section may mark selected index
			if (purchase.has("issueID")) {
				section.selectedIndex = purchase.getInt("issueID");
			}

			// parse items
			JSONArray items = purchase.getJSONArray("purchases");
			section.items = new Vector<Purchase>();
			for (int p = 0; p < items.length(); p++) {
				JSONObject item = items.getJSONObject(p);

				// convert
                Purchase purc = new Purchase(item.getString("date"), item.getInt("days"),
						item.optString("transactionId",
                                null), item.optString("gpToken",
                                        null), item.optString("originalStoreProductId", null));

				// add to list
				if (!section.items.contains(purc)) {
					section.items.add(purc);
				}
			}

			// add to list
			result.add(section);
		}
		return result;
	}

	/**
	 * Returns null for a null key, a missing "PrintAbo." prefix, or a split into anything other
	 * than 2 or 3 parts. A part containing a dot therefore makes the whole key invalid.
	 */
	@SuppressWarnings("null")
	public static String[] parseKey(String key) {
		if (key == null || !key.startsWith("PrintAbo."))
			return null;

		// 9 is the length of the "PrintAbo." prefix.
		key = key.substring(9);

		// split
		String[] array = key.split("\\.");
		if (!(array.length == 2 || array.length == 3))
			return null;

		return array;
	}

    /**
     * Reports the push registration state as push_enabled 1 or 0. A failed request gives an empty
     * AppStatus payload. A parse failure, including a bad date inside AppStatus, leaves the
     * payload unassigned, with success false.
     */
    public static Result<AppStatus> fetchAppStatus(String svcUrl) {

		Result<AppStatus> params = new Result<AppStatus>();

		try {

			// provide push state
			String pushEnabled = PushManager.getCurrent().isRegistered() ? "1" : "0"; //$NON-NLS-1$ //$NON-NLS-2$

			// build query
			String url = svcUrl + "?push_enabled=" + pushEnabled; //$NON-NLS-1$

			// run it
			com.obnomex.util.Result<String> result = NetUtil.fetchGet(url);

			// handle result
			if (!result.isSuccessful()) {
				params.payload = new AppStatus();
				params.success = false;
				return params;
			}

			// parse
			AppStatus status = new AppStatus(result.getBody());
			params.payload = status;

			params.success = true;

		}
		catch (JSONException e) {
			params.success = false;
		} catch (Throwable t) {
			params.success = false;
		}
		return params;
	}


	/**
	 * GETs the service URL with udid and appid. result.success is true whenever the body parses,
	 * even if the server says not ok. payload.success and error carry the server's answer.
	 */
	public static Result<UdidResult> fetchUdidStatus(String svcUrl, String appId, String udid) {

		Result<UdidResult> result = new Result<UdidResult>();
		try {

			// prepare
			result.payload = new UdidResult();
			result.payload.appId = appId;
			result.payload.udid = udid;

			// build query
			String url = svcUrl + "?udid=" + udid + "&appid=" + appId;

			// run it
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchGet(url);

			// handle result
			if (!queryResult.isSuccessful()) {
				result.success = false;
				return result;
			}

			JSONObject record = new JSONArray(queryResult.getBody()).getJSONObject(0);

			// remember success
			result.payload.success = record.getString("status").equalsIgnoreCase("ok");
			if (!result.payload.success) {
				result.payload.error = record.optString("error", "error");
			}

			// success
			result.success = true;

		} catch (Throwable t) {

			// just mark
			result.success = false;
		}
		return result;
	}

	/**
	 * Delegates to fetchPurchasesList, which fills the device id into the URL.
	 */
	public static Result<Vector<Section>> fetchPurchases(String url) {
		return fetchPurchasesList(url);
	}


	/**
	 * Uses the URL as given. appId and appKey are only echoed into the payload. The status and
	 * error mapping matches fetchUdidStatus.
	 */
	public static Result<PurchaseResult> checkSubscription(String url, String appId, String appKey) {

		Result<PurchaseResult> result = new Result<PurchaseResult>();
		try {

			// prepare
			result.payload = new PurchaseResult();

			// prepare
			result.payload.appId = appId;
			result.payload.appKey = appKey;

			// run it
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchGet(url);

			// handle result
			if (!queryResult.isSuccessful()) {
				result.success = false;
				return result;
			}

			JSONObject record = new JSONArray(queryResult.getBody()).getJSONObject(0);

			// remember success
			result.payload.success = record.getString("status").equalsIgnoreCase("ok");
			if (!result.payload.success) {
				result.payload.error = record.optString("error", "error");
			}

			result.success = true;

		} catch (Throwable t) {

			// just mark
			result.success = false;
		}
		return result;
	}

	/**
	 * Device settings are initialised first so the stable device id is available. The first "%@"
	 * gets the device id and every later "%@" gets pdfAboKey. The server status text is stored in
	 * message. Non-ok replies give an empty list, and on a mid-parse error the entries added so
	 * far are kept.
	 */
	public static Result<Vector<PdfPlaceEntry>> fetchPdfPlaces(String pdfAboKey) {

		// get
		App.getInstance().initDeviceSettings();
		String deviceUid = DeviceSettings.getInstance().getStableDeviceId();
		String svcUrl = App.getInstance().getAppState().getAccount().getCouponCheck();

		// build
		String url = svcUrl.replaceFirst("%@", deviceUid).replace("%@", pdfAboKey);

		Result<Vector<PdfPlaceEntry>> plainResult = new Result<Vector<PdfPlaceEntry>>();
		plainResult.payload = new Vector<PdfPlaceEntry>();

		try {

			// perform request
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchPost(url);

			// handle result
			if (!queryResult.isSuccessful()) {
				plainResult.success = false;
				return plainResult;
			}

			// parse
			String data = queryResult.getBody();

			try {

				JSONObject object = new JSONArray(data).getJSONObject(0);
				plainResult.message = object.getString("status"); //$NON-NLS-1$

				// on success prepare result
				if (plainResult.message.equalsIgnoreCase("ok")) { //$NON-NLS-1$

					// parse server date
					String currDateStr = object.getString("currentDate");
					Date currentPlaceDate = dateTimeFormat.parse(currDateStr);

					// multiple pdf documents at one place
					if (object.has("multiplePdfDocuments")) {

						// One place holding several documents: every entry takes pdfPlace from the
						// top-level object.
						JSONArray aboItems = object.getJSONArray("multiplePdfDocuments");
						for (int i = 0; i < aboItems.length(); i++) {

							JSONObject aboObject = aboItems.getJSONObject(i);

							PdfPlaceEntry entry = new PdfPlaceEntry();
							entry.pdfDocument = aboObject.getInt("pdfDocument"); //$NON-NLS-1$
							entry.days = aboObject.getInt("days"); //$NON-NLS-1$
							entry.orderId = aboObject.optString("orderId", null);

							entry.pdfPlace = object.getInt("pdfPlace"); //$NON-NLS-1$
							entry.productId = pdfAboKey;
							entry.date = currentPlaceDate;

							// store
							plainResult.payload.add(entry);
						}
					}
					// multiple pdf places
					else if (object.has("multiplePdfPlaces")) {
						// Several places: pdfDocument keeps its default -1.
						JSONArray aboItems = object.getJSONArray("multiplePdfPlaces");
						for (int i = 0; i < aboItems.length(); i++) {

							// convert packed data
							PdfPlaceEntry entry = new PdfPlaceEntry();
							JSONObject aboObject = aboItems.getJSONObject(i);

							entry.days = aboObject.getInt("days"); //$NON-NLS-1$
							entry.pdfPlace = aboObject.getInt("pdfPlace"); //$NON-NLS-1$
							entry.orderId = aboObject.optString("orderId", null);

							// assign
							entry.productId = pdfAboKey;
							entry.date = currentPlaceDate;

							// store
							plainResult.payload.add(entry);
						}
					} else { // single entry

						// build place entry
						PdfPlaceEntry entry = new PdfPlaceEntry();
						// Missing keys fall back to -1, and an entry is added only when pdfPlace
						// is 0 or more.
						entry.pdfDocument = object.optInt("pdfDocument", -1); //$NON-NLS-1$
						entry.days = object.optInt("days", -1); //$NON-NLS-1$
						entry.pdfPlace = object.optInt("pdfPlace", -1); //$NON-NLS-1$
						entry.productId = pdfAboKey;
						entry.date = currentPlaceDate;

						// add only valid data
						if (entry.pdfPlace >= 0) {
							plainResult.payload.add(entry);
						}
					}
				}
			}
			catch (Exception e) {
				// malformed response, keep what was parsed
			}
		} catch (Exception e) {
			plainResult.success = false;
		}

		return plainResult;
	}

	/**
	 * Same pattern as checkSubscription. appId echoes the package and appKey the product id.
	 */
	public static Result<ReceiptResult> checkProductStatus(String url, String appPackage, String productId) {

		Result<ReceiptResult> result = new Result<ReceiptResult>();

		try {

			// prepare
			result.payload = new ReceiptResult();

			// prepare
			result.payload.appId = appPackage;
			result.payload.appKey = productId;

			// run it
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchGet(url);

			// handle result
			if (!queryResult.isSuccessful()) {
				result.success = false;
				return result;
			}

			JSONObject record = new JSONArray(queryResult.getBody()).getJSONObject(0);

			// remember success
			result.payload.success = record.getString("status").equalsIgnoreCase("ok");

			// further details
			if (!result.payload.success) {
				result.payload.error = record.optString("error", "error");
			}

			result.success = true;

		} catch (Throwable t) {

			// forbidden
			result.success = false;
		}

		return result;
	}


	/**
	 * Replaces every "%@" in the URL with the device id before the POST. A non-ok status or a
	 * malformed body silently leaves the payload an empty vector. Only a failed or throwing
	 * request sets success false.
	 */
	private static Result<Vector<Section>> fetchPurchasesList(String url) {

		Result<Vector<Section>> params = new Result<Vector<Section>>();
		params.payload = new Vector<Section>();

		// get
		App.getInstance().initDeviceSettings();
		String deviceUid = DeviceSettings.getInstance().getStableDeviceId();

		// build
		String urlf = url.replace("%@", deviceUid);

		try {

			// perform request
			com.obnomex.util.Result<String> queryResult = NetUtil.fetchPost(urlf);

			// handle result
			if (!queryResult.isSuccessful()) {

				params.success = false;
				return params;
			}

			// parse
			String data = queryResult.getBody();
			try {

				JSONObject object = new JSONArray(data).getJSONObject(0);

				// on success prepare result
				if (object.getString("status").equalsIgnoreCase("ok")) { //$NON-NLS-1$

					// read
					JSONArray purchases = object.getJSONArray("payments");

					// parse
					params.payload = parsePurchases(purchases);
				}

			}
			catch (Exception e) {
			}

		} catch (Exception e) {
			params.success = false;
		}

		return params;

	}

}
