/*
 * Sends download, download-failure, purchase and issue-open events to Analytics. Callers mark a
 * document's download as started or finished with updateDownloadState. The evZipDirReady and
 * evZipDirDlError events arrive through the EventBus registration made in the constructor, and
 * their handlers read that pending set and start time to build their events and clear the pending
 * mark. Every tracking path catches all throwables, so a missing document, bad cast or JSON error
 * drops the event instead of propagating.
 */
package com.obnomex.p4p.tracking;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.analytics.Analytics;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.GlobalAppMonitor;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.NetworkType;
import com.obnomex.util.download.ZipEntry2;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;

public final class AnalyticsTracker implements EventListener {
	protected final boolean defaultAnonymized;

	/**
	 * Document ids whose download was marked as started; an id only counts as actively downloading
	 * while some app component is active too.
	 */
	protected HashSet<Integer> pendingDownloadIds; // documentID
	/**
	 * Start times are stored in seconds and never removed; a later call for the same id overwrites
	 * them.
	 */
	protected SparseArray<Long> downloadStartTimes; // documentID -> download start time

	protected App app;
	protected SharedPreferences prefs;

	public AnalyticsTracker(App app, boolean defaultAnonymized) {
		pendingDownloadIds = new HashSet<>();
		downloadStartTimes = new SparseArray<>();

		this.app = app;
		// Without a stored preference isAnonymized() returns the constructor argument.
		this.defaultAnonymized = defaultAnonymized;
		prefs = App.getAppPreferences();

		// Registration happens on construction, so each instance receives both download events
		// from then on.
		EventBus.register("evZipDirReady", this);
		EventBus.register("evZipDirDlError", this);
	}

	/**
	 * The prefixes are tested first; only then does the span between the two timestamps decide.
	 * Example: a span of 86,400,000 ms (one day) gives SINGLE, 2,592,000,000 ms gives ABO, and a
	 * span of zero, negative or exactly 129,600,000 ms gives 0.
	 */
	private static int getPurchaseType(String productId, long expiresAtMs, long startedAtMs) {
		long timeDifference = expiresAtMs - startedAtMs;

		if (productId.startsWith("freeIssue.")) {
			return PurchaseType.FREEISSUE;
		} else if (productId.startsWith("probeAbo.")) {
			return PurchaseType.PROBEABO;
		} else if (productId.startsWith("Coupon-")) {
			return PurchaseType.COUPON;
		} else if (productId.startsWith("PrintAbo.")) {
			return PurchaseType.PRINTABO;
		}

		// shorter than 1.5 days (in ms)
		else if (timeDifference > 0 && timeDifference < 129_600_000) {
			return PurchaseType.SINGLE;
		}

		// longer than 1.5 days (in ms)
		else if (timeDifference > 129_600_000) {
			return PurchaseType.ABO;
		}

		// unknown type
		else {
			return 0;
		}
	}

	/**
	 * Maps the PurchaseType constants to the labels sent with the purchase event; 0 or any other
	 * unlisted value yields an empty string.
	 */
	private static String getPurchaseTypeName(int purchaseType) {
		switch (purchaseType) {
			case PurchaseType.SINGLE: {
				return "SINGLE";
			}
			case PurchaseType.ABO: {
				return "ABO";
			}
			case PurchaseType.BUNDLE: {
				return "BUNDLE";
			}
			case PurchaseType.COUPON: {
				return "COUPON";
			}
			case PurchaseType.FREEISSUE: {
				return "FREEISSUE";
			}
			case PurchaseType.PRINTABO: {
				return "PRINTABO";
			}
			case PurchaseType.PROBEABO: {
				return "PROBEABO";
			}
			case PurchaseType.AUTORENEWAL: {
				return "AUTORENEWAL";
			}
            default: {
                return "";
            }
		}
	}

	// Helper function when tracking opening of an issue
	public static void trackOpenIssue(int issueId, int activityId, int pageCount, String mode) {
		try {
			// isZoomsearch is 1 only for mode "html"; a null mode throws here, so no event is
			// sent.
			int isZoomsearch = 0;
			if (mode.equals("html")) {
				isZoomsearch = 1;
			}
			Analytics.getInstance().trackEventWithParams("open_issue", "", issueId, activityId, pageCount, isZoomsearch);
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}
	}

	/**
	 * dlInit true marks the document as pending and false clears it; the start time is recorded in
	 * both cases and later read by onEvent as the download start.
	 */
	public final void updateDownloadState(int docId, boolean dlInit, long startedAtSeconds) {
		if (dlInit) {
			pendingDownloadIds.add(docId);
		} else {
			pendingDownloadIds.remove(docId);
		}

		downloadStartTimes.put(docId, startedAtSeconds);
	}

	// the file name is the document id
	public final void reportPageError(File filePath, int errorCode, String errorMessage) {
		try {
			// A file name that is not an integer throws NumberFormatException, and an unknown id
			// leaves document null so getId throws; either way nothing is sent.
			int docId = Integer.parseInt(filePath.getName());
			PdfDocument document = App.getInstance().getAppState().getBundle().getDocumentById(docId);
			String networkTypeString = "UNKNOWN";
			NetworkType networkType = NetworkMonitor.getInstance().getNetworkType();
			if (networkType == NetworkType.WIFI) {
				networkTypeString = "WIFI";
			} else if (networkType == NetworkType.MOBILE) {
				networkTypeString = "3G";
			}

			boolean isDownloadingDocId = pendingDownloadIds.contains(document.getId()) && GlobalAppMonitor.isAnyComponentActive();

			Analytics.getInstance().trackEventWithParams("download_fail",
					isDownloadingDocId ? 1 : 0,
					docId,
					document.getGroupId(),
					errorCode,
					errorMessage,
					networkTypeString);
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}
	}

	public final void trackPurchase(String transactionId,
									int purchaseType,
									int productId,
									int isSandbox,
									Date issuedAtTime,
									Date expiresAtTime,
									PurchaseParams purchaseParams
	) {
		try {
			// A type of 0 asks for derivation: the transaction id's prefix or the issue-to-expiry
			// span chooses it, as in getPurchaseType.
			if (purchaseType == 0) {
				purchaseType = getPurchaseType(transactionId, expiresAtTime.getTime(), issuedAtTime.getTime());
			}

			long issuedAtSeconds = issuedAtTime.getTime() / 1000L;
			long expiresAtSeconds = expiresAtTime.getTime() / 1000L;

			Analytics.getInstance().trackEventWithParams("purchase",
					transactionId,
					productId,
					getPurchaseTypeName(purchaseType),
                    "android",
					isSandbox,
					issuedAtSeconds,
					expiresAtSeconds,
					purchaseParams.toString());
		} catch (Throwable ignore) {
			// java.lang.NullPointerException
		}
	}

	public final boolean isAnonymized() {
		return prefs.getBoolean("p4pTrackingAnonymized", defaultAnonymized);
	}

	@Override
	public final boolean onEvent(String id, Object source) {
		try {
			if (id.equalsIgnoreCase("evZipDirReady")) {
				ZipEntry2 entry = (ZipEntry2) source;
				// The entry's version is used as the document id, both for this lookup and as the
				// start-time key.
				PdfDocument doc = App.getInstance().getAppState().getBundle().getDocumentById(entry.getVersion());
				boolean noDocPdfDownload = PdfDocument.isOneZipName(entry.getHint());

				boolean isPdfUrl = entry.getHint().equals(doc.getPdfUrl());
				boolean isAkamaiDownload = doc.isAkamai() && entry.isReadOnly() && !entry.getHint().contains("&AKAMAIFAILED=1");
				boolean isFailureTracker = isPdfUrl || isAkamaiDownload;
				boolean isDownloadingDocId = pendingDownloadIds.contains(doc.getId()) && GlobalAppMonitor.isAnyComponentActive();

				// Only a download whose hint is not a one-zip name clears the pending mark;
				// isDownloadingDocId is read before this, so the event still reports the mark it
				// had.
				if (!noDocPdfDownload) {
					pendingDownloadIds.remove(doc.getId());
				}

				String[] entriesArray = App.getInstance().getPreviewFiles(doc);
				JSONArray entries = new JSONArray();
				for (int i = 0; i < entriesArray.length; i += 1) {
					entries.put(entriesArray[i]);
				}
				// A document with no preview files reports ["free"] rather than an empty array.
				if (entries.length() == 0) {
					entries.put("free");
				}

				// The last argument falls back to the current time in seconds when
				// updateDownloadState was never called for this document.
				Analytics.getInstance().trackEventWithParams("download",
						isDownloadingDocId ? 1 : 0,
						doc.getId(),
						doc.getGroupId(),
						isFailureTracker ? 1 : 0,
						noDocPdfDownload ? 1 : 0,
						entries,
						entry.isPreview() ? 1 : 0,
						downloadStartTimes.get(entry.getVersion(), App.getCurrentTimeSeconds()));
			} else if (id.equals("evZipDirDlError")) {
				ZipEntry2 entry = (ZipEntry2) source;
				PdfDocument doc = App.getInstance().getAppState().getBundle().getDocumentById(entry.getVersion());

				boolean noDocPdfDownload = PdfDocument.isOneZipName(entry.getHint());
				boolean isDownloadingDocId = pendingDownloadIds.contains(doc.getId()) && GlobalAppMonitor.isAnyComponentActive();

				if (!noDocPdfDownload) {
					pendingDownloadIds.remove(doc.getId());
				}

				// The entry's tag is sent as the error message.
				String errorMessage = entry.getTag();
				String networkTypeString = "UNKNOWN";
				NetworkType networkType = NetworkMonitor.getInstance().getNetworkType();
				if (networkType == NetworkType.WIFI) {
					networkTypeString = "WIFI";
				} else if (networkType == NetworkType.MOBILE) {
					networkTypeString = "3G";
				}

				Analytics.getInstance().trackEventWithParams("download_fail",
						isDownloadingDocId ? 1 : 0,
						doc.getId(),
						doc.getGroupId(),
						noDocPdfDownload ? 1 : 0,
						errorMessage,
						networkTypeString,
						entry.isPreview() ? 1 : 0);
			}
		} catch (Throwable ignore) {
			// JSONException, NullPointerException, ...
		}

		// The event is reported as handled even when tracking threw or the id matched neither
		// event.
		return true;
	}
}
