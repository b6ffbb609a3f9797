/*
 * Base activity that opens purchased issues in the PDF or HTML reader, shows hello and in-app
 * message dialogs, runs the issue update flow and tells App which activity is in the foreground.
 * Opening goes through openIssue or openIssueAuto to a builder from openIssuePdf or
 * createHtmlIntent, which reads the issue's local download and copies the start page, preview
 * limit and page-by-page extras into the reader intent. A static stack of instances is pushed in
 * onResume and popped in onStop or onDestroy, and it decides which activity App reports as
 * current. onCreate must run before the update-options dialog, the progress dialog or the storage
 * listener are used, and onStart and onStop register and unregister that listener.
 */
package com.obnomex.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.html.HtmlReader;
import com.obnomex.html.HtmlReaderIntentBuilder;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.ExpiringTransaction;
import com.obnomex.p4p.account.MessageManager;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.account.SignedTransaction;
import com.obnomex.p4p.account.Transaction;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageService;
import com.obnomex.p4p.c.PushManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfIntentBuilder;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permission.PermissionManager;
import com.obnomex.resource.ArrayIds;
import com.obnomex.resource.LayoutIds;
import com.obnomex.resource.StringIds;
import com.obnomex.resource.Strings;
import com.obnomex.uilib.InappMessageDialog;
import com.obnomex.uilib.RatingManager;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.gui.ActivityTask;
import com.obnomex.util.gui.PictureCallbacks;

import de.wr.epaper.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class P4PActivity extends P4PActivityBase implements ItemSelectionListener, PictureCallbacks {
    public static final String TAG = P4PActivity.class.getSimpleName();
    /**
     * Shared by every instance in the process; whenever an instance stops or is destroyed, the top
     * entry is what App.setCurrentActivity receives.
     */
    private static final Stack<P4PActivity> openActivities = new Stack<P4PActivity>();
    /**
     * Static, so the startup dialog appears at most once per process across all instances; see
     * showStartupDialogOnce.
     */
    protected static boolean startupDialogPending = true;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so it is active only
     * between those calls.
     */
    protected P4PStorageEventListener lifecycleHandler;
    private InputMethodManager inputMethodManager;
    /**
     * Update-options list dialog, built once in onCreate and shown again by showIssueUpdatePopup.
     */
    private AlertDialog itemsDialog;
    /**
     * Context for the update-options dialog: showIssueUpdatePopup sets the callback on every call,
     * but sets the argument and issue only just before it shows the dialog.
     */
    P4PFragment pendingCallback;
    Object pendingArgument;
    PdfDocument pendingIssue;
    private ProgressDialog progressDialog;
    /**
     * True between onResume and onPause; read by isVisible.
     */
    private boolean resumed = false;
    protected AlertDialog currentDialog = null;
    protected InappMessageDialog currentInappDialog = null;

    /**
     * Set by showMessageDialog and exitApp; when it is true, onDestroy ends the process with
     * System.exit(0).
     */
    private boolean exitOnDestroy = false;

    /**
     * With preview false, createHtmlIntent cannot return null, so the bookmark JSON is added and
     * the reader started without a null check.
     */
    private boolean openCloudBookmark(CloudBookmark b) {
        HtmlReaderIntentBuilder ib = createHtmlIntent(b.getItem(), b.getPageIndex(), false);
        ib.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", b.toJson().toString());
        return ib.start();
    }

    /**
     * Returns false when the issue's group allows no preview pages, otherwise whatever starting
     * the reader reports.
     */
    private boolean openIssueHtml(PdfDocument issue, int pageIndex, boolean preview) {
        HtmlReaderIntentBuilder builder = createHtmlIntent(issue, pageIndex, preview);
        if (builder == null) {
            return false;
        }
        return builder.start();
    }

    /**
     * Builds an HTML reader intent over the issue's local download folder, preview or full
     * download, without starting it. Returns null only for a preview of a group whose pagesReview
     * is 0.
     */
    private HtmlReaderIntentBuilder createHtmlIntent(PdfDocument issue, int pageIndex, boolean preview) {
        ProductGroup group = issue.getGroup();
        if (preview) {
            if (group.getProperties().getPagesReview() == 0) {
                return null;
            }
        }
        ZipEntry2 zip;
        if (preview) {
            zip = App.get().createPreviewDownload(issue);
        } else {
            zip = App.get().createDownload(issue);
        }
        HtmlReaderIntentBuilder builder = HtmlReader.open(this, zip.getDir());
        builder.setBookmarks(issue);
        // The prefix is built from group id, issue id and release time; openIssuePdf uses the same
        // formula, so both readers share the naming.
        builder.setBookmarksPrefix(
                BitmapCache.buildFileName(issue.getGroupId(), issue.getId(), issue.getReleaseDateFull().getTime()));
        // -1 means resume: the locally stored last page is applied first, and a cloud bookmark
        // page, if enabled and found, overrides it. For example, with local page 4 and cloud page
        // 7 the reader starts at 7; with no cloud entry (a negative result) it starts at 4. Any
        // other negative value leaves the reader's default start page.
        if (pageIndex == -1) {
            if (AppConfig.restoreLastReadPage) {
                int startPage = HtmlReader.getInstance().getLastReadPage(issue.getId(), 0);

                if (startPage >= 0) {
                    builder.setStartPage(startPage);
                }
            }
            if (AppConfig.cloudBookmarksEnabled) {
                int startPage = CloudBookmarkManager.getInstance().getLastReadPage(issue.getId());

                if (startPage >= 0) {
                    builder.setStartPage(startPage);
                }
            }
        } else if (pageIndex >= 0) {
            builder.setStartPage(pageIndex);
        }
        // A pagesReview of 0 already returned null above, so here a positive value such as 5 caps
        // the preview at 5 pages and a negative value calls withoutPreview instead.
        if (preview) {
            int maxPages = group.getProperties().getPagesReview();

            if (maxPages > 0) {
                builder.setPreviewMaxPages(maxPages);
            } else {
                builder.withoutPreview();
            }
        }
        // Group id, release time in milliseconds and issue id are attached to every HTML intent,
        // preview or not.
        builder.getIntent().putExtra("HTML_GROUP_ID", issue.getGroupId());
        builder.getIntent().putExtra("HTML_RELEASE_DATE", issue.getReleaseDateFull().getTime());
        builder.getIntent().putExtra("HTML_ISSUE_ID", issue.getId());
        boolean secure = App.get().isSecureDownload();

        // Page-by-page extras are added only for a full open when the issue, its group and the app
        // config all allow page-by-page download; the second page template is added only when the
        // issue's flag for it is set.
        if (!preview && issue.isPageByPage() && group.getProperties().isPageByPageDownload() && AppConfig.pageByPageEnabled) {
            builder.getIntent().putExtra("ppdUrlTemplate", issue.getZipUrlTemplate());
            if (issue.isAkamai()) {
                builder.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiPageUrlTemplate());
            }
            builder.getIntent().putExtra("ppdSecureDownload", secure);
        }
        return builder;
    }

    /**
     * Shows an alert dialog built from string resource ids
     *
     * @param id             the title string id, 0 for no title
     * @param msgId          The message string id, 0 for no message
     * @param posBtn         The positive button label string ID, 0 for the default OK label
     * @param posClickedCode
     */
    public final AlertDialog showAlertDialog(int id, int msgId, int posBtn,
                                             DialogInterface.OnClickListener posClickedCode) {
        // Shows the dialog at once and returns it so callers can keep or dismiss it; with a null
        // posClickedCode the positive button just closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (id != 0) {
            alert.setTitle(id);
        }
        if (msgId != 0) {
            alert.setMessage(msgId);
        }
        if (posBtn == 0) {
            alert.setPositiveButton(android.R.string.ok, posClickedCode);
        } else {
            alert.setPositiveButton(posBtn, posClickedCode);
        }
        AlertDialog dlg = alert.create();
        dlg.show();
        return dlg;
    }

    public final AlertDialog showTextAlertDialog(String title, String message, String posBtn,
                                                 DialogInterface.OnClickListener posClickedCode) {
        // Same as showAlertDialog but with literal strings, where null plays the role of id 0: no
        // title, no message, or the default OK label.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (title != null) {
            alert.setTitle(title);
        }
        if (message != null) {
            alert.setMessage(message);
        }
        if (posBtn == null) {
            alert.setPositiveButton(android.R.string.ok, posClickedCode);
        } else {
            alert.setPositiveButton(posBtn, posClickedCode);
        }
        AlertDialog dlg = alert.create();
        dlg.show();
        return dlg;
    }

    /**
     * Builds a PDF reader intent without starting it, or returns null when a preview is not
     * allowed or the download holds nothing readable. preLoadLastPages only changes how an
     * explicit page index is applied: as a raw page when true, as a logical page when false.
     */
    public PdfIntentBuilder openIssuePdf(PdfDocument issue, int pageIndex, boolean preLoadLastPages, boolean preview) {
        ProductGroup group = issue.getGroup();
        (new AvHtmlTemplateUpdater(group.getParentOrSelf())).start();

        // The template updater above is started for the parent group, or the group itself, on
        // every call, even when this preview check then returns null.
        if (preview) {
            if (group.getProperties().getPagesReview() == 0) {
                return null;
            }
        }

        ZipEntry2 zip;
        if (preview) {
            zip = App.get().createPreviewDownload(issue);
        } else {
            zip = App.get().createDownload(issue);
        }

        PdfIntentBuilder iv = null;
        boolean secure = App.get().isSecureDownload();

        // First choice for a full open with page-by-page enabled: if the download lists
        // PagesMap.json, the reader is opened on the folder rather than on one file, with the URL
        // templates and the secure flag as extras.
        if (!preview && issue.isPageByPage() && group.getProperties().isPageByPageDownload() && AppConfig.pageByPageEnabled) {
            boolean found = false;
            for (File zipEntry : zip
                    .listEntries()) {
                if (zipEntry.getName()
                        .equals("PagesMap.json")) {
                    found = true;
                    break;
                }
            }

            if (found) {
                iv = PdfReader.openPdf(this, zip.getDir());

                iv.getIntent().putExtra("ppdUrlTemplate", issue.getZipUrlTemplate());
                if (issue.isAkamai()) {
                    iv.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiPageUrlTemplate());
                }
                iv.getIntent().putExtra("ppdSecureDownload", secure);
            }
        }
        // Fallback search: the PDF must be named after the issue id, so issue 1234 looks for
        // 1234.pdf. If PagesMap.json comes up before that file, the folder is opened as in the
        // page-by-page case, without the settings checked above, and the search stops.
        if (iv == null) {
            File pdfFile = null;
            File[] files = zip.listEntries();

            String filename = Integer.toString(issue.getId()) + ".pdf";

            for (File entry : files) {
                if (entry.getName().equals(filename)) {
                    pdfFile = entry;
                    break;
                }
                if (pdfFile == null && entry.getName().equals("PagesMap.json")) {
                    iv = PdfReader.openPdf(this, zip.getDir());
                    iv.getIntent().putExtra("ppdUrlTemplate", issue.getZipUrlTemplate());
                    if (issue.isAkamai()) {
                        iv.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getAkamaiPageUrlTemplate());
                    }
                    iv.getIntent().putExtra("ppdSecureDownload", secure);
                    break;
                }
            }

            // Each loop outcome breaks the loop, so at most one of them happens; here the single
            // PDF file is opened directly.
            if (pdfFile != null) {
                iv = PdfReader.openPdf(this, pdfFile);
            }

        }
        // Neither PagesMap.json nor the PDF file was found, so there is nothing to open.
        if (iv == null) {
            return null;
        }

        iv.setDocument(issue);
        iv.setPortrait50Zoom(group.getProperties().isPortrait50Zoom());
        iv.setLandscape50Zoom(group.getProperties().isLandscape50Zoom());

        iv.setHasMedia(issue.hasMedia());
        iv.setSendPageByEmail(group.getProperties().isSendPageViaEmail());

        iv.setBookmarksPrefix(
                BitmapCache.buildFileName(issue.getGroupId(), issue.getId(), issue.getReleaseDateFull().getTime()));

        // For -1 the local last-read page is applied as a logical page; then a cloud bookmark
        // page, set as a raw page, takes over if found, so both setters may be called.
        if (pageIndex == -1) {
            if (AppConfig.restoreLastReadPage) {
                int startPage = PdfReader.getInstance().getLastReadPage(issue.getId(), 0);

                if (startPage >= 0) {
                    iv.setStartLogicalPage(startPage);
                }
            }
            if (AppConfig.cloudBookmarksEnabled) {
                int startPage = CloudBookmarkManager.getInstance().getLastReadPage(issue.getId());

                if (startPage >= 0) {
                    iv.setStartRawPage(startPage);
                }
            }
        } else if (pageIndex >= 0) {
            // openCloudIssue passes true, so a bookmark's page index is taken as a raw page, while
            // createPdfViewer passes false, so callers give a logical page.
            if (!preLoadLastPages) {
                iv.setStartLogicalPage(pageIndex);
            } else {
                iv.setStartRawPage(pageIndex);
            }
        }
        // As in createHtmlIntent, 0 was rejected earlier: a positive pagesReview limits the
        // preview and a negative one calls setNoPreview.
        if (preview) {
            int maxPreviewPages = group.getProperties().getPagesReview();
            if (maxPreviewPages > 0) {
                iv.setPreviewMaxPages(maxPreviewPages);
            } else {
                iv.setNoPreview();
            }
        }

        // The title is the group name plus the release date in AppConfig's dotted date format.
        iv.setTitle(group.getName() + " " + AppConfig.dateFormatDot.format(issue.getReleaseDateFull()));

        iv.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
        iv.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDateFull().getTime());
        iv.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());

        // Only whether the Android template URL is set is checked; the extra carries the local
        // template file path for the group's catalog id.
        String avCustomTemplatePath = group.getAvTemplateAndroidUrl();
        if (avCustomTemplatePath != null) {
            iv.getIntent().putExtra("pdfAVCustomTemplatePath",
                    PdfReader.getHtmlTemplateFile(group.getCatalogId()).getAbsolutePath());
        }
        return iv;
    }

    public final void hideHelloMessagesButton(View root, int menuEntryResId, int btnResId) {
        // Looks up settMainHelloMsgBtn under root, or in the activity when root is null, and shows
        // it while hasHelloMessages is true; otherwise it sets it GONE.
        setViewsVisibility(root, new int[]{R.id.settMainHelloMsgBtn}, View.GONE);
    }

    /**
     * True when the configured hello-message layout is the full-screen one; the dialog bundle then
     * gets shouldDialogBeFullScreen.
     */
    private static boolean isDialogFullScreen() {
        return AppConfig.defaultLayout == LayoutIds.helloMessagesFullscreen;
    }

    /**
     * The loop visits only index 0, so only resIds[0] is looked up, and a view that is not found
     * is skipped. The visibility argument applies only when there are no hello messages; otherwise
     * the view is made VISIBLE.
     */
    public void setViewsVisibility(View root, int[] resIds, int visibility) {
        boolean showViews = hasHelloMessages();
        for (int i = 0; i <= 0; i++) {
            View v;
            if (root == null) {
                v = findViewById(resIds[i]);
            } else {
                v = root.findViewById(resIds[i]);
            }
            if (v == null) {
                continue;
            }
            if (showViews) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(visibility);
            }
        }
    }

    /**
     * Reports whether the hello-message dialog has anything to show. The account's manager only
     * gates the check; the messages themselves are read through MessageManager's static getters.
     */
    private static boolean hasHelloMessages() {
        boolean returnVal;
        MessageManager m = App.get().getAppState().getAccount().getHelloMessages();

        if (m == null) {
            returnVal = false;
        } else {
            boolean tmp = MessageManager.getNormalMessage() != null
                    || MessageManager.getUpdateMessage() != null;
            // the end-of-life message only counts while an expiring or signed purchase is in the bundle
            if (!tmp && MessageManager.getEolMessage() != null) {
                // Any failure while scanning transactions is swallowed and leaves the end-of-life
                // case false.
                try {
                    boolean hasExpiringScs = false;

                    // A transaction qualifies when it is expiring or signed and its purchase type
                    // names a group in the current bundle; a signed purchase whose group is not in
                    // the bundle does not count.
                    List<Transaction> transactions = App.get().getIssueManager().itemsOn(DeviceSettings.getInstance().getCurrentDate());
                    for (Transaction transaction : transactions) {
                        if (transaction instanceof ExpiringTransaction || transaction instanceof SignedTransaction) {
                            if (App.get().getAppState().getBundle().getGroupById(transaction.getPurchaseType()) != null) {
                                hasExpiringScs = true;
                            }
                        }
                    }

                    if (hasExpiringScs) {
                        tmp = true;
                    }
                } catch (Throwable t) {

                }
            }
            returnVal = tmp;
        }
        return returnVal;
    }

    /**
     * Full-screen flag for in-app messages: true when defaultScreenSize equals the full-screen
     * in-app layout id.
     */
    private static boolean isInappDialogFullScreen() {
        return AppConfig.defaultScreenSize == LayoutIds.inappMessagesFullscreen;
    }

    public void layoutShowNewInappMessages(View root) {
        // defaultScreenSize doubles as the dialog layout id, so 0 turns pending in-app messages
        // off entirely.
        if (AppConfig.defaultScreenSize == 0) {
            return;
        }

        // A floating dialog left from an earlier call is dismissed first, so a new call replaces
        // it rather than stacking a second one; isAdded skips one no longer attached.
        if (currentInappDialog != null && currentInappDialog.isAdded()) {
            currentInappDialog.dismiss();
            currentInappDialog = null;
        }

        AppState as = App.get().getAppState();
        if (as == null || !as.isValid()) {
            return;
        }
        // The cast requires the service to return an ArrayList, which putParcelableArrayList
        // needs. COUPON messages are removed through the iterator, which avoids a
        // ConcurrentModificationException during the walk.
        ArrayList<InappMessage> messages = (ArrayList<InappMessage>) InappMessageService.getInstance().getPendingMessages();
        Iterator<InappMessage> it = messages.iterator();
        while (it.hasNext()) {
            InappMessage message = it.next();
            if (message.getType().equals("COUPON")) {
                it.remove();
            }
        }

        // If only coupons were pending, nothing is left and no dialog is shown.
        if (messages == null || messages.size() <= 0) {
            return;
        }

        int layoutId = AppConfig.defaultScreenSize;
        InappMessageDialog dialog = new InappMessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("dialogLayoutResId", layoutId);
        bundle.putParcelableArrayList("pendingMessages", messages);
        if (isInappDialogFullScreen()) {
            bundle.putBoolean("shouldDialogBeFullScreen", true);
        }
        dialog.setArguments(bundle);
        dialog.setStyle(2, StringIds.titleId);

        // With a container, the dialog replaces whatever fragment sits there and is not tracked in
        // currentInappDialog; without one it is shown floating and remembered so the next call can
        // dismiss it.
        if (AppConfig.inappMessagesContainerId != 0) {
            getSupportFragmentManager().beginTransaction().replace(AppConfig.inappMessagesContainerId, dialog).commit();
        } else {//nur dialog ohne container
            dialog.show(getSupportFragmentManager(), "");
            currentInappDialog = dialog;
        }

    }

    /**
     * Shows every in-app message, coupons included, and does not dismiss an earlier dialog. Unlike
     * layoutShowNewInappMessages, it adds to the container instead of replacing and does not set
     * currentInappDialog.
     */
    public void layoutShowAllInappMessages(View root) {

        if (AppConfig.defaultScreenSize == 0) {
            return;
        }

        AppState as = App.get().getAppState();
        if (as == null || !as.isValid()) {
            return;
        }

        ArrayList<InappMessage> messages = (ArrayList<InappMessage>) InappMessageService.getInstance().getMessages();
        if (messages != null && messages.size() > 0) {
            int layoutId = AppConfig.defaultScreenSize;
            InappMessageDialog dialog = new InappMessageDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("dialogLayoutResId", layoutId);
            bundle.putParcelableArrayList("pendingMessages", messages);
            if (isInappDialogFullScreen()) {
                bundle.putBoolean("shouldDialogBeFullScreen", true);
            }
            dialog.setArguments(bundle);
            dialog.setStyle(2, StringIds.titleId);
            if (AppConfig.inappMessagesContainerId != 0) {
                getSupportFragmentManager().beginTransaction().add(AppConfig.inappMessagesContainerId, dialog).commit();
            } else {//nur dialog ohne container
                dialog.show(getSupportFragmentManager(), "");
            }
        }

    }

    /**
     * Shows only the hello, update and end-of-life messages whose flags are set, clearing each
     * flag it uses so the same message is not shown on the next call. defaultLayout is both the
     * on/off switch (0) and the dialog layout id.
     */
    public void layoutShowNewHelloMessages(View root) {

        if (AppConfig.defaultLayout == 0) {
            return;
        }

        AppState as = App.get().getAppState();
        if (as == null || !as.isValid()) {
            return;
        }

        MessageManager m = as.getAccount().getHelloMessages();
        if (m == null) {
            return;
        }

        String helloMessage = null;
        String updateMessage = null;
        String eolMessage = null;

        // On the device's first start a first-start message wins, and it also clears the
        // normal-message flag, so the normal message is not shown later for the same activation.
        String firstStart = MessageManager.getFirstStartMessage();
        if (firstStart != null && App.get().isFirstStartOnDevice()) {
            helloMessage = MessageManager.getFirstStartMessage();
            m.clearNormalMessageActive();
        } else if (m.getNormalMessageActive()) {
            helloMessage = MessageManager.getNormalMessage();
            m.clearNormalMessageActive();
        }
        // The end-of-life message needs a qualifying expiring or signed transaction, and only then
        // is its flag cleared. Without one, the message is dropped for this call but stays active
        // for later calls.
        if (m.getEolActive()) {
            eolMessage = MessageManager.getEolMessage();

            if (eolMessage != null) {
                boolean hasExpiringScs = false;
                try {
                    List<Transaction> transactions = App.get().getIssueManager().itemsOn(DeviceSettings.getInstance().getCurrentDate());
                    for (Transaction transaction : transactions) {
                        if (transaction instanceof ExpiringTransaction || transaction instanceof SignedTransaction) {
                            if (App.get().getAppState().getBundle().getGroupById(transaction.getPurchaseType()) != null) {
                                hasExpiringScs = true;
                            }
                        }
                    }
                } catch (Throwable t) {

                }
                if (hasExpiringScs) {
                    m.clearEolActive();
                } else {
                    eolMessage = null;
                }
            }

        }
        if (m.getUpdateAvailable()) {
            updateMessage = MessageManager.getUpdateMessage();
            m.clearUpdateAvailable();
        }

        // No active message of any kind, so no dialog is created.
        if (updateMessage == null && helloMessage == null && eolMessage == null) {
            return;
        }

        int layoutId = AppConfig.defaultLayout;
        InappMessageDialog dialog = new InappMessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("dialogLayoutResId", layoutId);
        // Null strings are stored as they are; the dialog gets one key for each kind of message.
        bundle.putString("updateMessageString", updateMessage);
        bundle.putString("helloMessageString", helloMessage);
        bundle.putString("eolMessageString", eolMessage);
        if (isDialogFullScreen()) {
            bundle.putBoolean("shouldDialogBeFullScreen", true);
        }
        dialog.setArguments(bundle);
        dialog.setStyle(2, StringIds.titleId);

        // Here the dialog is added to the container, whereas layoutShowAllHelloMessages replaces
        // the container's content.
        if (AppConfig.helloMessagesContainerId != 0) {
            getSupportFragmentManager().beginTransaction().add(AppConfig.helloMessagesContainerId, dialog).commit();
        } else {//nur dialog ohne container
            dialog.show(getSupportFragmentManager(), "");
        }

    }

    /**
     * Shows the current messages whatever their active flags, and clears the normal and update
     * flags as if they had been seen. The end-of-life message still needs a qualifying
     * transaction, as in layoutShowNewHelloMessages.
     */
    public void layoutShowAllHelloMessages(View root) {
        if (AppConfig.defaultLayout == 0) {
            return;
        }

        AppState as = App.get().getAppState();
        if (as == null || !as.isValid()) {
            return;
        }

        MessageManager m = App.get().getAppState().getAccount().getHelloMessages();
        if (m == null) {
            return;
        }

        String helloMessage = null;
        String updateMessage = null;
        String eolMessage = null;

        helloMessage = MessageManager.getNormalMessage();
        m.clearNormalMessageActive();
        updateMessage = MessageManager.getUpdateMessage();
        m.clearUpdateAvailable();

        eolMessage = MessageManager.getEolMessage();

        if (eolMessage != null) {
            boolean hasExpiringScs = false;
            try {
                List<Transaction> transactions = (App.get().getIssueManager().itemsOn(DeviceSettings.getInstance()
                        .getCurrentDate()));
                for (Transaction transaction : transactions) {
                    if (transaction instanceof ExpiringTransaction || transaction instanceof SignedTransaction) {
                        if (App.get().getAppState().getBundle().getGroupById(transaction.getPurchaseType()) != null) {
                            hasExpiringScs = true;
                        }
                    }
                }
            } catch (Throwable t) {

            }
            if (hasExpiringScs) {
                m.clearEolActive();
            } else {
                eolMessage = null;
            }
        }

        if (updateMessage == null && helloMessage == null && eolMessage == null) {
            return;
        }

        int layoutId = AppConfig.defaultLayout;
        InappMessageDialog dialog = new InappMessageDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("dialogLayoutResId", layoutId);
        bundle.putString("updateMessageString", updateMessage);
        bundle.putString("helloMessageString", helloMessage);
        bundle.putString("eolMessageString", eolMessage);
        if (isDialogFullScreen()) {
            bundle.putBoolean("shouldDialogBeFullScreen", true);
        }
        dialog.setArguments(bundle);
        dialog.setStyle(2, StringIds.titleId);

        if (AppConfig.helloMessagesContainerId != 0) {
            getSupportFragmentManager().beginTransaction().replace(AppConfig.helloMessagesContainerId, dialog).commit();
        } else {//nur dialog ohne container
            dialog.show(getSupportFragmentManager(), "");
        }

    }

    private void updateViewVisibility(View root, int[] resIds, int visibility) {
        // Same first-id-only visibility logic as setViewsVisibility, but driven by
        // hasInappMessages.
        boolean showViews = hasInappMessages();
        for (int i = 0; i <= 0; i++) {
            View v;
            if (root == null) {
                v = findViewById(resIds[i]);
            } else {
                v = root.findViewById(resIds[i]);
            }
            if (v == null) {
                continue;
            }
            if (showViews) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(visibility);
            }
        }
    }

    private static boolean hasInappMessages() {
        // Because of short-circuit evaluation, getInstance is only called after isInitialized
        // returns true.
        return InappMessageService.isInitialized() && InappMessageService.getInstance().getMessages().size() > 0;
    }

    public final void hideInappMessagesButton(View root, int menuEntryResId, int btnResId) {
        // Targets settMainInappMsgBtn, which is shown while any in-app message exists and set GONE
        // otherwise.
        updateViewVisibility(root, new int[]{R.id.settMainInappMsgBtn}, View.GONE);
    }

    @Override
    public void onItemSelected(AppState appState) {
    }

    @Override
    public void onReset() {

        // progressDialog is created in onCreate, so a call before that does nothing.
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRecycle() {
        if (progressDialog == null) {
            return;
        }
        // The message is set again before each show.
        progressDialog.setMessage(getText(Strings.progressMessage));
        progressDialog.show();
    }

    public final void runInBackground(ActivityTask task, int delay) {
        // The task is bound to this activity before the worker thread starts; the delay is handed
        // to DelayedUiRunnable.
        task.setActivity(this);
        new Thread(new DelayedUiRunnable(this, delay, task)).start();
    }

    protected void showMessageDialog(String title, String message, String link) {
        try {
            // The dialog cannot be cancelled, so the OK button, wired to the link listener, is the
            // only way to close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new OpenUrlClickListener(this, link));
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Throwable t) {

        }
        // Set even when building or showing the dialog throws, so the process still ends when this
        // activity is destroyed.
        exitOnDestroy = true;
    }

    protected boolean sendFeedbackMail(int recipientStringId, int subjectStringId, int expressionStringId) {

        // Returns false when there is no app state or no app can handle mailto, and true when the
        // mail app starts and also when the account is missing.
        if (App.get().getAppState() == null) {
            return false;
        }
        com.obnomex.p4p.account.AppConfig acc = App.get().getAppState().getAccount();

        if (acc == null) {
            return true;
        }
        // The recipient is looked up for the device language first, then
        // DeviceSettings.defaultLanguage, then the app's empty placeholder value. With only a
        // default-language address configured, that address is used.
        String feedbackEmail = acc.getFeedbackEmails().get(DeviceSettings.getInstance().getLanguage2());
        if (feedbackEmail == null) {
            feedbackEmail = acc.getFeedbackEmails().get(DeviceSettings.defaultLanguage);
        }
        if (feedbackEmail == null || feedbackEmail.length() == 0) {
            feedbackEmail = App.get().getEmptyValue();
        }

        String deviceName = DeviceSettings.getInstance().getDeviceDisplayName();

        // The device id line is added only when feedbackWithDeviceId is set; otherwise an empty
        // string fills its slot in the template.
        String deviceId
                = AppConfig.feedbackWithDeviceId
                ? getString(Strings.feedbackDeviceId, DeviceSettings.getInstance().getValue(11, (String) null))
                : "";

        String expression = getResources().getText(R.string.feedbackMailBodyTemplate).toString();
        // The body template must take six arguments in this order: app description, OS version,
        // device info, device name, app name, then the device id line.
        expression = String.format(
                expression,
                App.get().getAppDescription(),
                AppConfig.getOsVersion(),
                AppConfig.instance.getDeviceInfo(),
                deviceName,
                getString(R.string.app_name),
                deviceId);

        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:")); // only email apps should handle this eMail
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.feedbackMailSubject));
        i.putExtra(Intent.EXTRA_TEXT, expression);
        // startActivity throws ActivityNotFoundException when no app handles mailto, and that is
        // reported as false.
        try {
            startActivity(i);
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Without network the issue is opened directly. A completely downloaded issue gets the
     * update options dialog, any other state restarts the download.
     */
    protected final boolean showIssueUpdatePopup(P4PFragment callback, final PdfDocument issue, Object arg) {
        // Stored before any branch, so it is set even when the issue is opened directly.
        this.pendingCallback = callback;

        try {
            // Offline, the issue opens from page 0 with whatever is on disk, and false is
            // returned.
            if (!DeviceSettings.isNetworkAvailable()) {
                this.openIssueAuto(issue);
                return false;
            } else {
                ZipEntry2 zip = App.get().createDownload(issue);
                // In download state 3 with the dialog built and not showing, arg and issue are
                // stored, the options are shown and true is returned. If the dialog is already
                // showing or was never built, nothing happens and false is returned.
                if (zip.getState() == 3) {
                    if (itemsDialog != null && !itemsDialog.isShowing()) {
                        this.pendingArgument = arg;
                        this.pendingIssue = issue;
                        itemsDialog.show();
                        return true;
                    }
                } else {
                    // Any other state runs the same reset-and-download steps as handleIssueUpdate,
                    // without resetting a change flag.
                    App.get().getArchStore().removeIssue(issue);
                    App.get().getArchStore().save();
                    App.get().createDownload(issue).delete();
                    if (BitmapCache.getInstance() != null) {
                        BitmapCache.getInstance().removeGroup(issue.getId());
                    }
                    App.get().downloadIssue(issue);
                }
            }
        } catch (Throwable t) {
            // Errors are logged and the call returns false.
            Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", t);

        }
        return false;
    }

    protected boolean showUpdatePopup(PdfDocument issue, Object arg) {
        // Same flow without a fragment callback, so pendingCallback becomes null.
        return showIssueUpdatePopup(null, issue, arg);
    }

    public boolean openCloudIssue(CloudBookmark bookmark) {
        // Passes preLoadLastPages true, so the bookmark's page index is applied as a raw page.
        PdfIntentBuilder builder = openIssuePdf(bookmark.getItem(), bookmark.getPageIndex(), true, false);
        if (builder == null) {
            return false;
        }
        return builder.start();
    }

    final public boolean openCloudItem(CloudBookmark bookmark) {
        // Chooses by the bookmark item's type: PDF items go to openCloudIssue, HTML items to
        // openCloudBookmark; a missing item, or one that is neither, returns false.
        PdfDocument item = bookmark.getItem();

        if (item == null) {
            return false;
        }

        if (item.isPdf()) {
            return openCloudIssue(bookmark);
        } else if (item.isHtml()) {
            return openCloudBookmark(bookmark);
        }

        return false;
    }

    /**
     * Opens the issue, or its preview, in the PDF or HTML reader.
     */
    final public boolean openIssue(PdfDocument issue, int page, boolean preview) {
        // A null issue, or one that is neither PDF nor HTML, returns false without opening
        // anything.
        if (issue == null) {
            return false;
        }

        if (issue.isPdf()) {
            return openPdfIssue(issue, page, preview);
        } else if (issue.isHtml()) {
            return openIssueHtml(issue, page, preview);
        }

        return false;
    }

    final public PdfIntentBuilder createPdfViewer(PdfDocument issue, int page, boolean preview) {
        // Uses logical page numbering, because preLoadLastPages is false.
        return openIssuePdf(issue, page, false, preview);
    }


    public boolean openPdfIssue(PdfDocument issue, int page, boolean preview) {
        // Returns false when no builder can be made, otherwise the result of starting the reader.
        PdfIntentBuilder builder = createPdfViewer(issue, page, preview);
        if (builder == null) {
            return false;
        }
        return builder.start();
    }

    final protected void openIssueAuto(PdfDocument issue) {
        // Always opens the full issue from page 0; every issue that is not a PDF, not only HTML
        // ones, goes to the HTML reader.
        if (issue.isPdf()) {
            openPdfIssue(issue, 0, false);
        } else {
            openIssueHtml(issue, 0, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payment library sees the result first; if it handles it, the superclass never gets
        // it.
        if (PayLib.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Built once here with the update-option labels; showIssueUpdatePopup shows this same
        // instance again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(
                ArrayIds.issueUpdateOptions,
                new ConfirmActionClickListener(this));
        builder.setTitle(Strings.issueUpdateTitle);
        itemsDialog = builder.create();

        // Indeterminate and not dismissed by touches outside it; onReset dismisses it and
        // onRecycle shows it again.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(Strings.progressMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);


        // Must exist before onStart, which registers it.
        lifecycleHandler = Storage.createDialogHelper(this);

        // Push data in the launch intent is handled here, and data in later intents in
        // onNewIntent.
        PushManager.getInstance().handlePushIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this instance wherever it sits in the stack; only if it was present is App told
        // the new top, or null when none remain.
        if (openActivities.remove(this)) {
            App.get().setCurrentActivity(openActivities.isEmpty() ? null : openActivities.peek());
        }
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        }
        // The process exit comes last, after the stack update and the dialog dismissal.
        if (exitOnDestroy) {
            System.exit(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        PushManager.getInstance().handlePushIntent(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so isVisible turns false as soon as the activity pauses.
        resumed = false;
        if (RatingManager.getInstance() != null) {
            RatingManager.getInstance().onApplicationPause2();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // PermissionManager sees the result first; the superclass runs only if it returns false.
        if (!PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Pushed on every resume, and this instance is reported as the current activity.
        openActivities.push(this);
        App.get().setCurrentActivity(this);

        if (RatingManager.getInstance() != null) {
            RatingManager.getInstance().onApplicationResume2(this);
        }
    }

    /**
     * Search is disabled
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.sendStartBroadcast(this);
        // Paired with unregister in onStop.
        lifecycleHandler.register();
    }


    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.sendStopBroadcast(this);
        // Pops only when this instance is on top; otherwise the stack is left for onDestroy to
        // clean up.
        if (openActivities.size() > 0 && openActivities.peek() == this) {
            openActivities.pop();
            App.get().setCurrentActivity(openActivities.isEmpty() ? null : openActivities.peek());
        }
        lifecycleHandler.unregister();
    }

    protected final void showStartupDialogOnce() {
        try {
            // The flag is cleared only after showAlertDialog returns, so if showing throws, the
            // exception is swallowed and a later call tries again.
            if (startupDialogPending) {
                this.showAlertDialog(0, Strings.startupMessage, Strings.startupButton, null);
                startupDialogPending = false;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Deletes the local copy of the issue and downloads it again
     *
     * @param issue
     */
    protected static void handleIssueUpdate(PdfDocument issue) {
        // Order: drop the issue from the archive store and save that, delete the local download,
        // remove cached bitmaps keyed by issue id, start a new download, then reset the change
        // flag of a ChangedPdfDocument. Any failure skips the remaining steps and is only logged.
        try {
            App.get().getArchStore().removeIssue(issue);
            App.get().getArchStore().save();

            App.get().createDownload(issue).delete();

            if (BitmapCache.getInstance() != null)
                BitmapCache.getInstance().removeGroup(issue.getId());
            App.get().downloadIssue(issue);
            if (issue instanceof ChangedPdfDocument) {
                ((ChangedPdfDocument) issue).resetChanged();
            }
        } catch (Throwable t) {
            Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", t);
        }
    }

    final protected boolean isVisible() {
        // Reflects the resumed flag, so it is true only between onResume and onPause.
        return resumed;
    }

    public final void exitApp() {
        // Set before finish so that onDestroy exits the process.
        exitOnDestroy = true;
        finish();
    }

    public void hideKeyboard(View view) {
        // Uses the view's application window token; inputMethodManager is set in onCreate, so this
        // must not be called earlier.
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
}
