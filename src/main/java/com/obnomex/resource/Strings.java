/*
 * Maps the names the library screens use for their texts onto string resource ids of the app
 * module's R class. Each field holds only an int id; the text itself is looked up later through a
 * Context or Resources. Several fields share one resource, so editing such a resource changes the
 * text under every name that points at it.
 */
package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * String resources of the library screens.
 */
public final class Strings {
    /**
     * A field's name need not match its resource: callers use the name on the left, and the
     * R.string entry on the right decides the text.
     */
    public static final int CROSSWORD = R.string.CROSSWORD;
    /**
     * alertMessage resolves to the exitConfirmationDialog text, so an alert built from these three
     * fields asks that question with the yes and no labels.
     */
    public static final int alertMessage = R.string.exitConfirmationDialog;
    public static final int alertConfirmLabel = R.string.yes;
    public static final int alertCancelLabel = R.string.no;
    public static final int appName = R.string.app_name;
    /**
     * These seven fields use only two resources. confirmDialogPositive, ok, okButton and
     * storageDialogConfirm all give R.string.ok, and confirmDialogNegative and storageDialogCancel
     * give R.string.cancel. Editing ok or cancel therefore relabels every one of these buttons at
     * once; to change only one of them, point that field at its own resource.
     */
    public static final int confirmDialogNegative = R.string.cancel;
    public static final int confirmDialogPositive = R.string.ok;
    /**
     * no_network_connection keeps a snake_case name but points at the differently named
     * noInternetConnection resource.
     */
    public static final int no_network_connection = R.string.noInternetConnection;
    public static final int ok = R.string.ok;
    public static final int okButton = R.string.ok;
    public static final int storageDialogCancel = R.string.cancel;
    public static final int storageDialogConfirm = R.string.ok;
    /**
     * From here to the end, each field has exactly the same name as the R.string entry it points
     * at.
     */
    public static final int article_title_format = R.string.article_title_format;
    public static final int channelDescription = R.string.channelDescription;
    public static final int channelName = R.string.channelName;
    public static final int confirmDialogMessage = R.string.confirmDialogMessage;
    public static final int confirmDialogTitle = R.string.confirmDialogTitle;
    public static final int dateFormat = R.string.dateFormat;
    public static final int error_loading_page = R.string.error_loading_page;
    public static final int error_no_details = R.string.error_no_details;
    public static final int exportFileName = R.string.exportFileName;
    public static final int exportProgress = R.string.exportProgress;
    public static final int feedbackDeviceId = R.string.feedbackDeviceId;
    public static final int indexPageLabel = R.string.indexPageLabel;
    public static final int indexPagesLabel = R.string.indexPagesLabel;
    public static final int issueUpdateTitle = R.string.issueUpdateTitle;
    public static final int languageCode = R.string.languageCode;
    public static final int mediaOpenPrompt = R.string.mediaOpenPrompt;
    public static final int noAppToShareMessage = R.string.noAppToShareMessage;
    /**
     * The three page title forms are separate resources, so each of them can be worded on its own.
     */
    public static final int pageTitleDual = R.string.pageTitleDual;
    public static final int pageTitleRange = R.string.pageTitleRange;
    public static final int pageTitleSingle = R.string.pageTitleSingle;
    public static final int pagesLoading = R.string.pagesLoading;
    public static final int pdfPlaceItemTemplate = R.string.pdfPlaceItemTemplate;
    public static final int pdfPlaceTemplate = R.string.pdfPlaceTemplate;
    public static final int progressMessage = R.string.progressMessage;
    public static final int shareChooserTitle = R.string.shareChooserTitle;
    public static final int shareSubjectFormat = R.string.shareSubjectFormat;
    public static final int singleIssueItemTemplate = R.string.singleIssueItemTemplate;
    public static final int singleIssueTemplate = R.string.singleIssueTemplate;
    public static final int startupButton = R.string.startupButton;
    public static final int startupMessage = R.string.startupMessage;
    public static final int storageDialogTitle = R.string.storageDialogTitle;
    public static final int storageNameIndexed = R.string.storageNameIndexed;
    public static final int storageNameInternal = R.string.storageNameInternal;
    /**
     * The storage_ fields are one group of texts kept under their resource names, apart from the
     * camelCase storageDialog and storageName fields above.
     */
    public static final int storage_change_delete = R.string.storage_change_delete;
    public static final int storage_change_leave = R.string.storage_change_leave;
    public static final int storage_change_message = R.string.storage_change_message;
    public static final int storage_change_move = R.string.storage_change_move;
    public static final int storage_change_title = R.string.storage_change_title;
    public static final int storage_delete_ok = R.string.storage_delete_ok;
    public static final int storage_leave_ok = R.string.storage_leave_ok;
    public static final int storage_main_unmounted_title = R.string.storage_main_unmounted_title;
    public static final int storage_move_cancel = R.string.storage_move_cancel;
    public static final int storage_move_canceled_clean = R.string.storage_move_canceled_clean;
    public static final int storage_move_canceled_dirty = R.string.storage_move_canceled_dirty;
    public static final int storage_move_canceled_title = R.string.storage_move_canceled_title;
    public static final int storage_move_copying = R.string.storage_move_copying;
    public static final int storage_move_deleting = R.string.storage_move_deleting;
    public static final int storage_move_done_title = R.string.storage_move_done_title;
    public static final int storage_move_failed_title = R.string.storage_move_failed_title;
    public static final int storage_move_file_count = R.string.storage_move_file_count;
    public static final int storage_move_low_space = R.string.storage_move_low_space;
    public static final int storage_move_ok = R.string.storage_move_ok;
    public static final int storage_move_preparing = R.string.storage_move_preparing;
    public static final int storage_move_progress_title = R.string.storage_move_progress_title;
    public static final int storage_primary_unmounted_detail = R.string.storage_primary_unmounted_detail;
    public static final int storage_primary_unmounted_title = R.string.storage_primary_unmounted_title;
    public static final int storage_select_failed = R.string.storage_select_failed;
    public static final int storage_unmounted_message = R.string.storage_unmounted_message;

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private Strings() {
    }
}
