/*
 * Drives the reader's control overlay: a horizontal strip of page thumbnails backed by this
 * adapter, plus buttons that open pop-up rows for share, delete, export, bookmarks and search.
 * setupViews finds each control in the activity, registers this object as its click listener, and
 * hides controls whose feature is unavailable by narrowing neighbouring margins. showSelection and
 * updateSelection store the selected physical pages, refresh the strip and scroll to them. onClick
 * then acts on that stored selection. getCount reports zero while the overlay is hidden, so the
 * strip has no items until it is shown.
 */
package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.permission.PermissionManager;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;
import com.obnomex.resource.Anims;
import com.obnomex.resource.Drawables;
import com.obnomex.resource.Ids;
import com.obnomex.resource.Layouts;
import com.obnomex.resource.PrimaryIds;
import com.obnomex.resource.ResourceIds;
import com.obnomex.resource.Strings;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;

public class PageListAdapter
extends BaseAdapter
implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = PageListAdapter.class.getSimpleName();

	/**
	 * When false, showSelection, hideOverlay and handleBack do nothing, and page turns do not hide
	 * the controls; the constructor reads it from a boolean resource.
	 */
	protected boolean active = true;
	/**
	 * Physical page indexes of the current selection, stored as given and not copied; isSelected
	 * reads only the first two entries. The field is null until a selection is set.
	 */
	protected int[] selectedPages;
	/**
	 * Export sizes read from integer resources: portrait pages use highWidth, others lowWidth, and
	 * both use height.
	 */
	protected int highWidth, lowWidth, height;
	protected View rootView, overlay,
				   shareRow, deleteRow, 
				   shareAction, deleteAction,
				   exportRow, exportAction,
				   bookmarkRow,
				   previousButton, nextButton,
				   searchPanel;
	protected TextView titleView;
	protected EditText searchInput;
	protected ListView searchResults;
	protected HorizontalListView pageStrip;
	protected ImageView moreButton, settingsButton,
						pageSearchButton, bookmarkButton,
						searchButton;
	/**
	 * Every page of the document, indexed by strip position; getView and openPage index into it
	 * directly.
	 */
	protected PageView[] pages;
	PdfReaderActivity activity;
	/**
	 * Formats used by formatTitle: the single one takes one page number and the dual one takes
	 * two.
	 */
	protected String singlePageFormat, dualPageFormat, rangeFormat;
	protected InputMethodManager inputMethodManager;

	/**
	 * Needs the reader activity instance to exist already, since every string, resource and view
	 * lookup goes through it. pages is loaded before setupViews because the strip may query this
	 * adapter as soon as it is attached; until rootView is set, getCount returns zero.
	 */
	public PageListAdapter() {
		this.activity = PdfReaderActivity.getInstance();
		this.singlePageFormat = this.activity.getString(Strings.pageTitleSingle);
		this.dualPageFormat = this.activity.getString(Strings.pageTitleDual);
		this.rangeFormat = this.activity.getString(Strings.pageTitleRange);
		this.highWidth = this.activity.getResources().getInteger(ResourceIds.exportHighWidth);
		this.lowWidth = this.activity.getResources().getInteger(ResourceIds.exportLowWidth);
		this.height = this.activity.getResources().getInteger(ResourceIds.exportHeight);
		this.pages = PdfReaderActivity.getPageItems();
		this.rootView = setupViews();
		this.active = this.activity.getResources().getBoolean(PrimaryIds.firstId);
	}

	/**
	 * Returns false for an out-of-range index without touching the activity, e.g. index 10 with 10
	 * pages; otherwise it navigates to the page's logical indexes and returns the activity's
	 * answer.
	 */
	private boolean openPage(int index, boolean openable) {
		if (index < 0 || index >= this.pages.length) {
			return false;
		}
		PageView page = this.pages[index];
		return PdfReaderActivity.getInstance().goToLogicalPage(
				page.getLogicalPageIndexes(), false);
	}

	/**
	 * Joins with comma and space, e.g. {3, 4, 7} gives "3, 4, 7"; the array needs at least one
	 * element, because index 0 is read first.
	 */
	public static String joinPageNumbers(int[] pageNumbers) {
		String result = Integer.toString(pageNumbers[0]);
		for (int i = 1; i < pageNumbers.length; i++) {
			result = result + ", " + pageNumbers[i];
		}
		return result;
	}

	/**
	 * Controls that may be absent from the layout are null-checked, but the previous and next
	 * buttons and the search panel's children must exist once their bookmark or search button
	 * does. Returns the reader controls root, which showSelection and hideOverlay toggle.
	 */
	protected View setupViews() {
		View root = this.activity.findViewById(Ids.readerControls);
		this.inputMethodManager = ((InputMethodManager) this.activity
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		if (this.activity.hasPreviewLimit()) {
			View banner = this.activity.findViewById(Ids.previewBanner);
			if (banner != null) {
				banner.setVisibility(View.VISIBLE);
			}
		}

		pageStrip = (HorizontalListView) this.activity.findViewById(Ids.pageStrip);
		if (this.pageStrip != null) {
			this.pageStrip.setListAdapter(this);
			this.pageStrip.setOnItemClickListener(this);
		}
		moreButton = (ImageView)this.activity.findViewById(Ids.moreButton);
		if (this.moreButton != null) {
			// Without a bookmarks prefix, the more button is removed from the layout and never
			// gets a listener.
			if (this.activity.getBookmarksPrefix() == null)
				this.moreButton.setVisibility(View.GONE);
			else {
				this.moreButton.setOnClickListener(this);
			}
		}
		this.settingsButton = ((ImageView)this.activity.findViewById(Ids.settingsButton));
		if (this.settingsButton != null) {
			// With no index activity configured, the settings button has nothing to open, so it is
			// removed.
			if (PdfReader.getInstance().getIndexActivity() == null)
				this.settingsButton.setVisibility(View.GONE);
			else
				this.settingsButton.setOnClickListener(this);
		}
		this.pageSearchButton = ((ImageView) this.activity
				.findViewById(Ids.pageSearchButton));
		if (this.pageSearchButton != null) {
			if (this.activity.isSendPageByEmail()) {
				this.pageSearchButton.setVisibility(View.VISIBLE);
				this.pageSearchButton.setOnClickListener(this);
			} else {
				// INVISIBLE keeps the button's space, unlike GONE, so the margin adjustments below
				// do not react to this case.
				this.pageSearchButton.setVisibility(View.INVISIBLE);
			}
		}
		this.exportRow = this.activity.findViewById(Ids.exportRow);
		this.exportAction = this.activity.findViewById(Ids.exportAction);
		if (this.exportAction != null) {
			this.exportAction.setOnClickListener(this);
		}
		this.bookmarkButton = (ImageView) this.activity
				.findViewById(Ids.bookmarkButton);

		if (this.bookmarkButton != null) {
			this.bookmarkButton.setOnClickListener(this);
			this.bookmarkRow = activity.findViewById(Ids.bookmarkRow);
			this.previousButton = activity.findViewById(Ids.previousButton);
			this.previousButton.setOnClickListener(this);
			this.nextButton = activity.findViewById(Ids.nextButton);
			this.nextButton.setOnClickListener(this);
		}
		this.overlay = activity.findViewById(Ids.overlay);
		if (this.overlay != null) {
			this.overlay.setOnClickListener(this);
		}
		this.shareRow = activity.findViewById(Ids.shareRow);
		this.deleteRow = activity.findViewById(Ids.deleteRow);
		this.shareAction = activity.findViewById(Ids.shareAction);
		if (this.shareAction != null) {
			this.shareAction.setOnClickListener(this);
		}
		this.deleteAction = activity.findViewById(Ids.deleteAction);
		if (this.deleteAction != null) {
			this.deleteAction.setOnClickListener(this);
		}
		this.titleView = ((TextView) this.activity.findViewById(Ids.documentTitle));
		if ((this.titleView != null) && (this.activity.getDocumentTitle() != null)) {
			this.titleView.setText(this.activity.getDocumentTitle());
		}
		this.searchButton = ((ImageView) this.activity
				.findViewById(Ids.searchButton));
		if (this.searchButton != null) {
			SearchResultsAdapter searchEngine = PdfReaderActivity
					.getLayoutEngine();
			if (searchEngine == null) {
				// 8 is View.GONE, so the search-button margin block below does react to this case.
				this.searchButton.setVisibility(8);
			} else {
				this.searchButton.setOnClickListener(this);
				this.searchPanel = this.activity
						.findViewById(Ids.searchPanel);
				this.searchInput = ((EditText) this.searchPanel
						.findViewById(Ids.searchInput));
				this.searchResults = ((ListView) this.searchPanel
						.findViewById(Ids.searchResults));
				// Touching the results list hides the keyboard through KeyboardDismisser.
				this.searchResults.setOnTouchListener(new KeyboardDismisser(this));
				searchEngine.attachQueryField(this.searchInput);
				searchEngine.attachResultList(this.searchResults);
				// A non-empty query opens the search panel at once, through the same click path as
				// a tap.
				if (this.searchInput.getText().length() > 0)
					this.searchButton.performClick();
			}
		}

		// Hidden buttons leave their space to the panels beside them.
		if (this.pageSearchButton != null
				&& this.pageSearchButton.getVisibility() == View.GONE) {
			if (this.bookmarkRow != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.bookmarkRow
						.getLayoutParams();
				// E.g. a 48-pixel button and a 60-pixel right margin leave 12; the bookmark, share
				// and delete margins are reduced without a check and can go below zero.
				params.rightMargin -= this.pageSearchButton.getWidth();
				this.bookmarkRow.setLayoutParams(params);
			}
			if (this.shareRow != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.shareRow
						.getLayoutParams();
				params.rightMargin -= this.pageSearchButton.getWidth();
				this.shareRow.setLayoutParams(params);
			}
			if (this.deleteRow != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.deleteRow
						.getLayoutParams();
				params.rightMargin -= this.pageSearchButton.getWidth();
				this.deleteRow.setLayoutParams(params);
			}
			if (this.titleView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.titleView
						.getLayoutParams();
				// Title and search margins shrink only when they are at least the button width, so
				// they never go negative; e.g. margin 30 with width 48 stays 30.
				if (params.rightMargin >= this.pageSearchButton.getWidth())
					params.rightMargin -= this.pageSearchButton.getWidth();
				this.titleView.setLayoutParams(params);
			}
			if (this.searchPanel != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.searchPanel
						.getLayoutParams();
				if (params.rightMargin >= this.pageSearchButton.getWidth())
					params.rightMargin -= this.pageSearchButton.getWidth();
				this.searchPanel.setLayoutParams(params);
			}
		}
		// The same adjustment for a removed more button; the share and delete rows are left
		// unchanged here.
		if (this.moreButton != null
				&& this.moreButton.getVisibility() == View.GONE) {
			if (this.bookmarkRow != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.bookmarkRow
						.getLayoutParams();
				params.rightMargin -= this.moreButton.getWidth();
				this.bookmarkRow.setLayoutParams(params);
			}
			if (this.titleView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.titleView
						.getLayoutParams();
				if (params.rightMargin >= this.moreButton.getWidth())
					params.rightMargin -= this.moreButton.getWidth();
				this.titleView.setLayoutParams(params);
			}
			if (this.searchPanel != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.searchPanel
						.getLayoutParams();
				if (params.rightMargin >= this.moreButton.getWidth())
					params.rightMargin -= this.moreButton.getWidth();
				this.searchPanel.setLayoutParams(params);
			}
		}
		// A removed search button shifts only the bookmark row and the title.
		if (this.searchButton != null
				&& this.searchButton.getVisibility() == View.GONE) {
			if (this.bookmarkRow != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.bookmarkRow.getLayoutParams();
				params.rightMargin -= this.searchButton.getWidth();
				this.bookmarkRow.setLayoutParams(params);
			}
			if (this.titleView != null) 
			{
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.titleView.getLayoutParams();
				if (params.rightMargin >= this.searchButton.getWidth())
					params.rightMargin -= this.searchButton.getWidth();
				this.titleView.setLayoutParams(params);
			}
		}
		return root;
	}

	/**
	 * Factory hook for the holder stored on each inflated strip item; getView casts the tag to
	 * PageItemHolder, so overrides must return that type or a subclass.
	 */
	protected PageItemHolder createItemHolder(View element) {
		return new PageItemHolder(this, element);
	}

	/**
	 * Factory hook for the task that PageExportTask hands to showProgress and to every saveTile
	 * call.
	 */
	protected ShareFilesTask createExportTask(File[] file, int[] selectedPages) {
		return new ShareFilesTask(this, file, selectedPages);
	}

	/**
	 * One number fills the single format and any other length fills the dual format with the first
	 * two, e.g. {5} gives the single title for 5 and {6, 7} the dual title for 6 and 7. An empty
	 * array fails at index 0.
	 */
	public String formatTitle(int[] pageNumbers) {
		if (pageNumbers.length == 1) {
			return String.format(this.singlePageFormat, new Object[] { Integer
					.valueOf(pageNumbers[0]) });
		}
		return String.format(this.dualPageFormat, new Object[] {
				Integer.valueOf(pageNumbers[0]),
				Integer.valueOf(pageNumbers[1]) });
	}

	public final boolean onActivityResult(int requestCode, int resultCode) {
		// The index screen returns the chosen position plus one.
		if (requestCode == 8922 && resultCode != 0) {
			// E.g. resultCode 4 opens strip position 3; request 8922 is the one onClick uses to
			// start the index screen.
			int index = resultCode - 1;
			if (index >= 0) {
				openPage(index, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Backs the check mark that PageItemHolder shows for each page.
	 */
	public final boolean canShowPage(PageView page) {
		return this.activity.isPageAvailable(page);
	}

	/**
	 * Unlike showSelection, this only refreshes while the controls are already visible and never
	 * shows them. Any throwable is swallowed, e.g. from an empty array at index 0, after
	 * selectedPages may already have been replaced.
	 */
	public void updateSelection(int[] pageNumbers) {
		try {
			if (isVisible()) {
				selectedPages = pageNumbers;
				notifyDataSetChanged();
				if (pageStrip != null) {
					// Scrolls so the first selected page is in view.
					pageStrip.scrollToPosition(selectedPages[0]);
				}
				if (moreButton != null) {
					// The icon shows whether the activity reports these pages as loaded; the same
					// test decides in onClick whether the delete or the share row opens.
					if (canSelect(pageNumbers))
						moreButton.setImageResource(Drawables.moreLoaded);
					else {
						moreButton.setImageResource(Drawables.moreNotLoaded);
					}
				}
			}
		} catch (Throwable e) {
			
		}
	}

	/**
	 * Compares with the first two selected entries only, e.g. selection {4, 5} matches pages with
	 * index 4 and 5.
	 */
	public final boolean isSelected(PageView page) {
		if (selectedPages == null)
			return false;
		if (selectedPages[0] == page.getPageIndex())
			return true;
		return (selectedPages.length > 1)
				&& (selectedPages[1] == page.getPageIndex());
	}

	/**
	 * Clicking the overlay runs the overlay branch of onClick, which closes every pop-up row and
	 * the search.
	 */
	public void dismissMenu() {
		if ((overlay != null) && (overlay.getVisibility() == View.VISIBLE))
			overlay.performClick();
	}

	/**
	 * Ignored for null input or when inactive; otherwise it stores the array and shows the
	 * controls root. The strip scroll needs at least one entry.
	 */
	public final void showSelection(int[] pageNumbers) {
		if (pageNumbers == null || !this.active)
			return;
		selectedPages = pageNumbers;
		rootView.setVisibility(View.VISIBLE);
		notifyDataSetChanged();
		if (pageStrip != null) {
			pageStrip.scrollToPosition(selectedPages[0]);
		}
		if (moreButton != null) {
			if (canSelect(selectedPages))
				moreButton.setImageResource(Drawables.moreLoaded);
			else {
				moreButton.setImageResource(Drawables.moreNotLoaded);
			}
		}
	}

	public final PdfReaderActivity getActivity() {
		return this.activity;
	}

	protected final boolean canSelect(int[] pageNumbers) {
		return this.activity.isPagesLoaded(pageNumbers);
	}

	/**
	 * Fetches the activity's visible physical pages when there is no selection or when the stored
	 * array is a different object, compared by reference. It then refreshes through
	 * updateSelection, which does nothing while the controls are hidden.
	 */
	public final void reloadSelection() {
		if (selectedPages == null && activity != null) {
			selectedPages = activity.getVisiblePhysicalPages();
		} else if (selectedPages != null && activity != null && selectedPages != activity.getVisiblePhysicalPages()) {
			selectedPages = activity.getVisiblePhysicalPages();
		}
		if (selectedPages != null)
			updateSelection(selectedPages);
	}

	/**
	 * Reached from the share row's action.
	 */
	protected final void onShare(int[] pageNumbers) {
		activity.requestPages(pageNumbers);
	}

	/**
	 * Only when active; INVISIBLE also makes getCount return zero, which empties the strip.
	 */
	public final void hideOverlay() {
		if (this.active) {
			this.rootView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reached from the delete row's action.
	 */
	protected final void onDelete(int[] pageNumbers) {
		this.activity.releasePages(pageNumbers);
	}

	/**
	 * A null rootView counts as hidden, which covers calls made while the constructor is still
	 * running setupViews.
	 */
	public final boolean isVisible() {
		if (this.rootView == null)
			return false;
		return this.rootView.getVisibility() == View.VISIBLE;
	}

	@Override
	public int getCount() {
		// Zero while hidden, so the strip builds no items and requests no tiles until the controls
		// are shown.
		if (!isVisible())
			return 0;
		return pages.length;
	}

	/**
	 * Items are not looked up by object or id; getView reads pages by position directly.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Reused views keep the holder created here, and bind points it at the new page; that is
		// why the holders check page indexes in their render callbacks.
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(
					Layouts.pageListItem, parent, false);
			view.setTag(createItemHolder(view));
		}
		((PageItemHolder) view.getTag()).bind(pages[position], position);
		return view;
	}

	/**
	 * When active, a back press first closes any open pop-up through the overlay; a later press
	 * hides the controls.
	 */
	public final void handleBack() {
		if (this.active) {
			if ((overlay != null) && (overlay.getVisibility() == View.VISIBLE)) {
				overlay.performClick();
				return;
			}
			hideOverlay();
		}
	}

	/**
	 * Dispatches on the clicked view by identity. Every pop-up row shares one overlay: opening a
	 * row shows the overlay and acting on it hides both. The more, share, delete, export and
	 * bookmark branches assume the overlay and their rows exist.
	 */
	@Override
	public void onClick(View view) {
		if (view == moreButton) {
			overlay.setVisibility(View.VISIBLE);
			// Pages the activity reports as loaded get the delete row; others get the share row.
			if (canSelect(selectedPages))
				deleteRow.setVisibility(View.VISIBLE);
			else
				shareRow.setVisibility(View.VISIBLE);
		} else if (view == shareAction) {
			overlay.setVisibility(View.GONE);
			shareRow.setVisibility(View.GONE);
			onShare(selectedPages);
		} else if (view == deleteAction) {
			overlay.setVisibility(View.GONE);
			deleteRow.setVisibility(View.GONE);
			onDelete(selectedPages);
		} else if (view == settingsButton) {
			// The chosen page comes back through onActivityResult under the same request code,
			// 8922.
			Intent intent = new Intent(activity, PdfReader.getInstance()
					.getIndexActivity());
			activity.startActivityForResult(intent, 8922);
			activity.overridePendingTransition(
					Anims.indexEnter, 0);
		} else if (view == pageSearchButton) {
			overlay.setVisibility(View.VISIBLE);
			exportRow.setVisibility(View.VISIBLE);
		} else if (view == exportAction) {
			overlay.setVisibility(View.GONE);
			exportRow.setVisibility(View.GONE);

			// The export runs only after the permission manager reports the permissions granted,
			// through PageExportTask.
			PermissionManager.getInstance()
					.request(PermissionManager.permissions)
					.onGranted(new PageExportTask(this)).check(activity);
		} else if (view == bookmarkButton) {
			overlay.setVisibility(View.VISIBLE);
			bookmarkRow.setVisibility(View.VISIBLE);
		} else if (view == previousButton) {
			overlay.setVisibility(View.GONE);
			bookmarkRow.setVisibility(View.GONE);
			// The controls hide only when the page actually turned and the adapter is active.
			if (activity.turnPageBack()
					&& active) {
				hideOverlay();
			}
		} else if (view == nextButton) {
			overlay.setVisibility(View.GONE);
			bookmarkRow.setVisibility(View.GONE);
			if (activity.turnPageForward()
					&& active) {
				hideOverlay();
			}
		} else if (view == searchButton) {
			if (overlay != null)
				overlay.setVisibility(View.VISIBLE);
			searchPanel.setVisibility(View.VISIBLE);
			searchInput.requestFocus();
			// The keyboard opens only when the query is shorter than the engine's minimum or there
			// are no results, so existing results stay in view.
			if ((searchInput.getText().length() < PdfReaderActivity
					.getLayoutEngine().getMinQueryLength())
					|| (PdfReaderActivity.getLayoutEngine().getCount() == 0)) {
				inputMethodManager.showSoftInput(searchInput, 0);
			}
		} else if (view == overlay) {
			// Closing the overlay resets every pop-up; each row is null-checked because its view
			// may be absent from the layout.
			overlay.setVisibility(View.GONE);
			if (shareRow != null)
				shareRow.setVisibility(View.GONE);
			if (deleteRow != null)
				deleteRow.setVisibility(View.GONE);
			if (exportRow != null)
				exportRow.setVisibility(View.GONE);
			if (bookmarkRow != null)
				bookmarkRow.setVisibility(View.GONE);
			if (searchPanel != null)
				searchPanel.setVisibility(View.GONE);
			// searchInput is set only when a search engine was present in setupViews, so it also
			// guards the engine calls.
			if (searchInput != null) {
				inputMethodManager.hideSoftInputFromWindow(
						searchInput.getApplicationWindowToken(), 0);
				PdfReaderActivity.getLayoutEngine().cancelSearch();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Strip position equals page index, so a tap opens that page.
		openPage(position, false);
	}
}
