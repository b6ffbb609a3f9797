/*
 * Builds a fixed list of HTML-styled text rows for the user's active subscriptions and single
 * issues, and serves it to a ListView. The constructor does all the work once. It gathers
 * documents accepted by the first active login session and documents referenced by the issue
 * manager's records into a SparseArray keyed by document id, so a document found both ways yields
 * one row. It then adds the issue manager's formatted labels, followed by one single-issue row per
 * gathered document in ascending id order. getView only binds those precomputed rows, and nothing
 * is reloaded after construction.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.LoginState;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductCatalog;
import com.obnomex.p4p.account.ProductTransaction;
import com.obnomex.p4p.account.ScheduleCache;

import de.wr.epaper.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ActiveAboAdapter extends BaseAdapter {
	final SettingsFragment owner;
	private String aboTemplate;
	private String singleIssueTemplate;
	private int itemLayout;
	private Context context;
	
	/**
	 * Rows in display order: all label rows first, then the single-issue rows. getCount and
	 * getView both index into this list.
	 */
	private List<Spanned> items = new ArrayList<Spanned>();
	
	public ActiveAboAdapter(final SettingsFragment owner, final Context context, final int itemLayout, final int aboResId, final int singleIssueResId) {
		this.owner = owner;
		this.context = context;
		this.aboTemplate = context.getString(R.string.activeAboTemplate);
		this.singleIssueTemplate = context.getString(R.string.activeSingleIssueTemplate);
		this.itemLayout = R.layout.active_abo_list_item;
		
		final ProductCatalog catalog = App.getInstance().getAppState().getBundle();
		final ScheduleCache issueManager = App.getInstance().getIssueManager();
		
		// Use SparseArray for sorting
		final List<LoginState> states = LoginState.getActiveSessions();
		final List<PdfDocument> allDocs = catalog.getAllDocuments();
		final SparseArray<PdfDocument> allSubscriptions = new SparseArray<>();
		// Only the first session in the list is consulted. With no session or a null document
		// list, only the issue-manager records below add entries.
		if (states.size() > 0 && allDocs != null) {
			final LoginState state = states.get(0);
			for (final PdfDocument doc : allDocs) {
				if (state.accepts(doc)) {
					allSubscriptions.put(doc.getId(), doc);
				}
			}
		}

		// The record's getQuantity() value is used as the document id for the catalog lookup.
		// Records whose id matches no catalog document are dropped.
		for (final ProductTransaction transaction : issueManager.getRecords()) {
			final PdfDocument doc = catalog.getDocumentById(transaction.getQuantity());
			if (doc != null) {
				allSubscriptions.put(doc.getId(), doc);
			}
		}

		// The keys are copied out and sorted so rows come out in increasing id order. For example,
		// ids 42, 7 and 19 give rows for 7, 19, 42.
		final int subscriptionCount = allSubscriptions.size();
		final int[] subscriptionIDs = new int[subscriptionCount];
		for (int i = 0; i < subscriptionCount; i++) {
			subscriptionIDs[i] = allSubscriptions.keyAt(i);
		}
		Arrays.sort(subscriptionIDs);
		
		
		// Each string from formatLabels is parsed as HTML into its own row, ahead of any
		// single-issue row.
		for (final String labelText : issueManager.formatLabels(DeviceSettings.getInstance().getCurrentDate(), aboTemplate, null, null, "dd.MM.yyyy")) {
			items.add(Html.fromHtml(labelText));
		}

		final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		
		for (int i = 0; i < subscriptionCount; i++) {
			final PdfDocument doc = allSubscriptions.get(subscriptionIDs[i]);
			
			// Documents whose group satisfies isBlgRegion or isPrpRegion get no row, although they
			// are still counted in subscriptionCount.
			if (MMApp.getInstance2().isBlgRegion(doc.getGroup()) || MMApp.getInstance2().isPrpRegion(doc.getGroup())) {
				continue;
			}

			// The pattern gives a two-digit day, a two-digit month and a four-digit year,
			// separated by dots.
			final String dateString = formatter.format(doc.getReleaseDateFull());
			// The single-issue template receives the document name first and the formatted date
			// second.
			items.add(Html.fromHtml(String.format(singleIssueTemplate, doc.getName(), dateString)));
		}
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}
	
	@Override
	public final Object getItem(final int pos) {
		return null;
	}
	
	@Override
	public final long getItemId(final int pos) {
		// The row position doubles as its id.
		return pos;
	}
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		TextView retView;
		
		// A recycled row is reused as is. The inflated layout's root must be a TextView, or the
		// cast fails.
		if (convertView == null) {
			retView = (TextView) LayoutInflater.from(context).inflate(itemLayout, parent, false);
		}
		else {
			retView = (TextView) convertView;
		}

		// SPANNABLE keeps the styling spans produced by Html.fromHtml.
		retView.setText(items.get(position), TextView.BufferType.SPANNABLE);
		return retView;
	}
}
