/*
 * Runs the app's main screen: a drawer holding the settings menu, a main container that swaps
 * between kiosk, downloads, favorites and topic list screens, and a full-screen container above it
 * for login, boarding, buy/read, web and search screens. Each new app state reaches
 * onItemSelected, which refreshes push channels and the widget, starts a user-info sync, tries a
 * stored-credential login during boarding and falls back to the kiosk screen. Events registered in
 * onResume drive login button visibility, boarding steps, error alerts and the feedback mail.
 * Issues open through openPdfIssue or openArticleReader, which inform the media browser service
 * and start the reader with request code 4321, whose result sets returnedFromReader for onResume.
 * lastFragment remembers a login or search screen that another full-screen screen replaced, so
 * navigateBack can bring it back when the back stack is empty.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.munchenmerkur.b.RatingManager;
import com.obnomex.munchenmerkur.audio.MMMediaBrowserService;
import com.obnomex.base.App;
import com.obnomex.base.AppState;
import com.obnomex.base.CompatAsyncTask;
import com.obnomex.base.DeviceSettings;
import com.obnomex.base.P4PActivity;
import com.obnomex.base.P4PFragment;
import com.obnomex.base.AppConfig;
import com.obnomex.p4p.account.MessageManager;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageService;
import com.obnomex.p4p.tmgs.BaseTopicSource;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.p4p.tmgs.TmgsSearchFragment;
import com.obnomex.p4p.tmgs.TmgsTopicListFragment;
import com.obnomex.pdf.PdfIntentBuilder;
import com.obnomex.pushlib.PushChannelManager;
import com.obnomex.uilib.InappMessageDialog;
import com.obnomex.audio.CastHelper;
import com.obnomex.util.FileUtil;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unused")
public class MainActivity extends P4PActivity implements
        View.OnClickListener,
        DrawerLayout.DrawerListener,
        EventListener {

    // FIELDS

    protected View splashView;
    /**
     * Receives the kiosk, downloads, favorites and topic list screens; getMainContainerFragment
     * casts whatever it holds to P4PFragment.
     */
    protected ViewGroup mainContainer;
    /**
     * Cached HomeFragment, created lazily by getKioskFragment and reused on every
     * showKioskFragment call.
     */
    protected HomeFragment kioskFragment;
    /**
     * Cached downloads screen from getDownloadsFragment, replaceable through setDownloadsFragment.
     */
    protected DownloadsFragment downloadsFragment;
    protected FavoritesFragment favoritesFragment;
    /**
     * Holds the SettingsFragment placed in the drawer container in onCreate; onDrawerClosed and
     * onBackPressed reach its page stack through getDrawerMenuFragment.
     */
    protected SettingsFragment drawerMenuFragment;
    /**
     * Holds a RegionFragment, created on the first showAccountFragment call and reused after that.
     */
    protected RegionFragment accountFragment;
    /**
     * Holds a PushSettingsFragment, created lazily by getContentFragment for the boarding flow.
     */
    protected PushSettingsFragment contentFragment;
    /**
     * Holds a TutorialFragment, created lazily by getModeFragment and given fresh arguments on
     * every showModeFragment call.
     */
    protected TutorialFragment modeFragment;

    protected DrawerLayout drawerLayout;
    protected ViewGroup drawerMenuContainer;


    /**
     * Shows the current screen title and fades out while the drawer slides open.
     */
    protected TextView currentScreenText;
    protected View burgerMenuButton;
    protected View searchButton;
    protected TextView loginButton;
    /**
     * On tablets the login button's visibility is switched through this container, not through
     * loginButton itself.
     */
    protected View loginButtonContainer;

    /**
     * Fades the title as the drawer moves: alpha is 4 × max(0, 0.25 − offset), so offset 0 gives
     * 1.0, offset 0.1 gives 0.6 and any offset from 0.25 upward gives 0. The burger button shows
     * as activated once the offset passes 0.1.
     */
    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset) {
        hideKeyboard(drawerView);
        burgerMenuButton.setActivated(slideOffset > 0.1f);
        float menuBtnAlphaValue = 0.25f - slideOffset;
        currentScreenText.setAlpha(4 * (menuBtnAlphaValue >= 0.0f ? menuBtnAlphaValue : 0.0f));
    }

    @Override
    public final void setViewsVisibility(View parent, int[] view_ids, int visibility) {
        // ignore
    }

    /**
     * Name of the drawer menu page last shown; saved and restored with the instance state and
     * cleared on each page pop in onDrawerClosed.
     */
    protected String lastController = null;
    /**
     * Login or search screen that was current before a full-screen screen replaced it, or null;
     * set by updateLastFragment and read by handleLastFragmentBack.
     */
    protected ScreenType lastFragment = null;
    /**
     * Non-null while a user-info sync is running, so startSyncTask does not start a second one;
     * onEvent clears it on evSsoUserInfoUpdated.
     */
    private SsoUserInfoTask syncTask = null;
    private boolean menuOpen = false;
    /**
     * Set when the reader finishes with RESULT_OK, so the next onResume navigates back from the
     * screen that launched it.
     */
    protected boolean returnedFromReader = false;

    /**
     * Only the downloads and favorites screens change the title; other fragments leave it as is.
     * Any exception, such as currentScreenText still being null before onCreate, is swallowed.
     */
    public final void updateTitleForFragment(Fragment fragment) {
        try {
            if (fragment instanceof DownloadsFragment) {
                currentScreenText.setText(R.string.downloads);
            } else if (fragment instanceof FavoritesFragment) {
                currentScreenText.setText(R.string.favoriten);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The fragment is replaced only when downloads is not already showing, so the tab argument is
     * attached only in that case and only when fav is non-null. The title is set on every call.
     */
    public final void showTabFragment(FavTab fav) {
        MMApp mmApp = MMApp.getInstance2();
        mmApp.updateTempRegion();

        if (!(getMainContainerFragment() instanceof DownloadsFragment)) {
            if (fav != null) {
                Bundle tabBundle = new Bundle();
                tabBundle.putSerializable("tab_bundle_key", fav);
                getDownloadsFragment().setArguments(tabBundle);
            }
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_container, getDownloadsFragment()).commit();
        }

        currentScreenText.setText(R.string.downloads);
    }

    public final void openDocument(PdfDocument document) {
        // Mode 1 with no article id opens the buy/read screen for the whole document.
        openBuyFragment(document, null, 1);
    }

    protected final void openDocumentWithArticle(PdfDocument issue, String articleId) {
        // No direct open here: the user first confirms in the missing-document dialog, whose
        // download button hands the article id to OpenArticleOnClickListener.
        showMissingDocumentDialog(issue, articleId, null);
    }

    protected final void showMissingDocumentDialog(PdfDocument document, String articleId, CloudBookmark cloudBookMark) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.favDocumentMissingDialogMsg);
        builder.setPositiveButton(R.string.favDocumentMissingDialogDownloadBtn, new OpenArticleOnClickListener(this, document, cloudBookMark, articleId));
        builder.setNegativeButton(R.string.favDocumentMissingDialogCancelBtn, new DismissOnClickListener(this));
        builder.create().show();
    }

    /**
     * mainIssue must be non-null because its id is read without a check. The screen goes into the
     * full-screen container with a back stack entry, so back pops it. commitAllowingStateLoss lets
     * this run even after the instance state was saved.
     */
    public final void openBuyFragment(PdfDocument mainIssue, String articleId, int mode) {

        updateLastFragment();

        BuyReadFragment fragment = new BuyReadFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("buyArgMainIssueId", mainIssue.getId());
        if (articleId != null)
            bundle.putString("buyArgArticleStringId", articleId);

        bundle.putInt("buyArgModeKey", mode);

        fragment.setArguments(bundle);

        this.getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container,
                fragment).
                addToBackStack(BuyReadFragment.class.getName()).
                commitAllowingStateLoss();
    }

    /**
     * The visibility check comes first, so states delivered while the activity is hidden cause no
     * push, widget, login or UI work.
     */
    @Override
    public final void onItemSelected(AppState state) {

        if (!isVisible())
            return;

        // update weekli push channel
        PushChannelManager.initialize(state);

        // update weekli widget
        WeekliWidget.getInstance().loadConfig(this, state.getAccount());

        // check userinfo

        this.startSyncTask();

        Fragment cFragment = null;
        boolean isLogin = false;

        // navigate to boarding if necessary

        if (!MMApp.getInstance2().isBoardingDone()) {
            // Only the full-screen container is checked, because boarding screens live there.
            cFragment = getCurrentFragment();

            // By operator precedence this reads: no full-screen fragment, or one that is none of
            // the four boarding screens. A user already on a boarding step therefore gets no new
            // login attempt.
            if (cFragment == null
                    || !(cFragment instanceof LoginFragment)
                    && !(cFragment instanceof TutorialFragment)
                    && !(cFragment instanceof RegionFragment)
                    && !(cFragment instanceof PushSettingsFragment)) {

                // try to log in with the stored credentials
                SharedPreferences preferences = MMApp.getInstance2().getApplicationContext()
                        .getSharedPreferences("user_preferences", 0);
                // Both values default to empty, and the && chain calls the SSO login only when
                // both were stored. A failed or skipped login opens the login screen in boarding
                // mode.
                String email = preferences.getString("user_email", "");
                String password = preferences.getString("user_password", "");
                isLogin = !email.isEmpty() && !password.isEmpty()
                        && App.getInstance().getSsoSession().login(email, password);

                if (!isLogin) {
                    showLoginFragment(true);
                }
            }
        }

        // switch to default content if necessary
        P4PFragment container = this.getMainContainerFragment();
        // An empty main container gets the kiosk screen as the default content.
        if (container == null) {
            showKioskFragment();
        }
        // show ui
        if (!isLogin) scheduleUiRefresh();

        // Status code 1 starts the file preparation task. SDK 10 and below lack executeOnExecutor,
        // so execute is used there; newer versions run on the app executor.
        if (state.getStatusCode() == 1) {
            CompatAsyncTask<Void, Void, Void> prepareTask = new PrepareFilesTask(this, state);
            if (Build.VERSION.SDK_INT <= 10) {
                prepareTask.execute((Void[]) null);
            } else {
                prepareTask.executeOnExecutor(App.getExecutor(), (Void[]) null);
            }
        }

        if(MMApp.getInstance2().isRatingEnabled()) {
            try {
                // The popup delay comes from the account's ratePopupTimer parameter. Any
                // exception, for instance from a missing account, skips the rating start without
                // interrupting the rest.
                RatingManager.INSTANCE.setDelayMinutes(state.getAccount().getParameter("ratePopupTimer"));
                RatingManager.INSTANCE.start(this);
            } catch (Exception e) {
            }
        }

        AnalyticsHelper.updateTracking();
    }

    private DownloadsFragment getDownloadsFragment() {
        if (downloadsFragment == null)
            downloadsFragment = new DownloadsFragment();

        return downloadsFragment;
    }

    /**
     * A null url does nothing. Phones show the page as a dialog; other devices put it in the
     * full-screen container with a back stack entry.
     */
    public final void showUrlPopup(String url) {
        if (url == null) {
            return;
        }

        InAppWebFragment webFragment = new InAppWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("urlBundle", url);
        webFragment.setArguments(bundle);

        this.updateLastFragment();

        if (MMApp.getInstance2().isPhone()) {
            webFragment.show(getSupportFragmentManager(), "bigPopup");
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, webFragment).
                    addToBackStack(InAppWebFragment.class.getName()).commit();
        }
    }

    /**
     * Only the non-boarding login checks for a network connection and adds a back stack entry. The
     * boarding login replaces the full-screen screen with nothing to pop back to.
     */
    public final void showLoginFragment(boolean asBoarding) {
        if (!asBoarding && this.alertIfOffline()) {
            return;
        }

        // boarding
        this.updateLastFragment();

        androidx.fragment.app.FragmentTransaction fT;
        if (asBoarding) {
            LoginFragment fragment = new LoginFragment();
            fragment.setBoarding(true);
            fT = getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, fragment);
        } else {
            LoginFragment fragment = new LoginFragment();
            fragment.setBoarding(false);
            fT = getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, fragment).
                    addToBackStack(LoginFragment.class.getName());
        }
        fT.commit();
    }

    /**
     * Phones toggle the button itself and tablets toggle its container: hidden while an SSO login
     * is active, visible otherwise.
     */
    private void updateLoginButtonVisibility() {

        if (MMApp.getInstance2().isPhone()) {
            if (MMApp.getInstance2().isSsoLoggedIn())
                loginButton.setVisibility(View.GONE);
            else
                loginButton.setVisibility(View.VISIBLE);
        } else {
            if (MMApp.getInstance2().isSsoLoggedIn())
                loginButtonContainer.setVisibility(View.GONE);
            else
                loginButtonContainer.setVisibility(View.VISIBLE);
        }

    }

    private void startSyncTask() {
        if (syncTask != null)
            return;

        syncTask = new SsoUserInfoTask();
        this.syncTask.start();
    }

    /**
     * Returns false when there is no app state or no mail app can take the intent. Returns true
     * when the state has no account config, even though no mail is sent then. The recipient falls
     * back from the device language's address to the default language's address, then to the app
     * default when the result is missing or empty.
     */
    @Override
    protected final boolean sendFeedbackMail(int subjectResource, int bodyTemplate, int header) {
        if (App.getInstance().getAppState() == null) {
            return false;
        }

        com.obnomex.p4p.account.AppConfig config = App.getInstance().getAppState().getAccount();
        if (config == null) {
            return true;
        }

        String email = config.getFeedbackEmails().get(DeviceSettings.getInstance().getLanguage2());
        if (email == null) email = config.getFeedbackEmails().get(DeviceSettings.defaultLanguage);
        if (email == null || email.length() == 0) email = App.getDefaultFeedbackEmail();

        // body
        String deviceName = DeviceSettings.getInstance().getDeviceDisplayName();
        String deviceAppId = "";
        if (AppConfig.feedbackWithDeviceId) {
            deviceAppId = getString(R.string.feedbackMailAppIdTemplate, DeviceSettings.getInstance().getSetting(11, null));
        }

        String template = getResources().getText(R.string.feedbackMailBodyTemplate).toString();

        // The template gets, in order, the app description, OS version, device info, device name,
        // app name and the optional app id line, which is empty unless feedbackWithDeviceId is
        // set.
        String body = String.format(template, App.getInstance().getAppDescription(),
                AppConfig.getOsVersion(),
                AppConfig.instance.getDeviceInfo(),
                deviceName, getString(R.string.app_name),
                deviceAppId);

        // subject
        String subject = getString(R.string.feedbackMailSubject,
                DeviceSettings.getInstance().getSetting(11, null));

        // intent + start
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        if (!subject.isEmpty()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // The body template is HTML; fromHtml(...).toString() turns it into plain text for the
        // mail app.
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());
        try {
            this.startActivity(sendIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private PushSettingsFragment getContentFragment() {
        if (contentFragment == null) {
            contentFragment = new PushSettingsFragment();
        }
        return contentFragment;
    }

    private TutorialFragment getModeFragment() {
        if (modeFragment == null) {
            modeFragment = new TutorialFragment();

        }
        return modeFragment;
    }

    /**
     * The fragment is reused and given a new argument bundle holding tutorialMode on every call.
     * No back stack entry is added.
     */
    public final void showModeFragment(boolean asBoarding, int tutorialMode) {
        TutorialFragment tF = this.getModeFragment();

        tF.setBoarding(true);
        Bundle args = new Bundle();
        args.putInt("mode_bundle_key", tutorialMode);
        tF.setArguments(args);

        androidx.fragment.app.FragmentTransaction fT;

        fT = getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, tF);
        fT.commit();
    }

    public final void showContentFragment(boolean asBoarding, boolean afterLogin) {
        PushSettingsFragment pushSettingsFragment = this.getContentFragment();
        // afterLogin is passed to setSkippedRegions; onEvent passes true when this runs after an
        // SSO state change.
        pushSettingsFragment.setBoarding(true);
        pushSettingsFragment.setSkippedRegions(afterLogin);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, pushSettingsFragment).commit();
    }

    public final void showAccountFragment(boolean init) {
        if (accountFragment == null) {
            accountFragment = new RegionFragment();
        }

        RegionFragment regionFragment = accountFragment;
        // init is passed as the boarding flag. As with the other boarding screens, no back stack
        // entry is added.
        regionFragment.setBoarding(init);
        androidx.fragment.app.FragmentTransaction fT;
        fT = getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, regionFragment);
        fT.commit();
    }

    /**
     * Clearing lastFragment keeps a later back from reopening login or search. Bookmarks of type
     * av_bookmark or text_article open in the article reader. Any other type informs the media
     * service and is handled by the parent class.
     */
    @Override
    public final boolean openCloudIssue(CloudBookmark item) {
        this.lastFragment = null;
        boolean result;
        if (item.getType().equals("av_bookmark") ||
                item.getType().equals("text_article")) {
            result = this.openArticleReader(item.getItem(), item.getArticleId());
        } else {
            this.updateDocumentInService(item.getItem());
            result = super.openCloudIssue(item);
        }

        return result;
    }

    public final boolean openArticleReader(PdfDocument issue, String articleId) {
        this.lastFragment = null;
        // Goes through this class's openIssuePdf override, so the intent carries the document
        // name, group, cover and external URL extras before the article id is added.
        PdfIntentBuilder builder = this.openIssuePdf(issue, -1, true, false);
        builder.getIntent().putExtra("extra_pdf_article_id_tag", articleId);
        this.updateDocumentInService(issue);
        EventBus.post("evOpenedReader", null);
        // Request code 4321 is matched in onActivityResult to set returnedFromReader.
        return builder.startForResult(this, 4321);
    }

    @Override
    public final boolean openPdfIssue(PdfDocument issue, int pdfReadOption, boolean existingIssue) {
        this.lastFragment = null;
        // Returns false without informing the service or posting evOpenedReader when no viewer
        // builder could be created.
        PdfIntentBuilder builder = this.createPdfViewer(issue, pdfReadOption, existingIssue);
        if (builder == null)
            return false;
        this.updateDocumentInService(issue);
        EventBus.post("evOpenedReader", null);
        return builder.startForResult(this, 4321);
    }

    public final void closeDrawer() {
        this.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public final boolean showUpdatePopup(PdfDocument doc, Object launchObj) {
        boolean result = super.showUpdatePopup(doc, launchObj);
        return result;
    }

    /**
     * Returns the fragment in the full-screen container, not the main container, or null when it
     * is empty.
     */
    public final Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
    }

    public final void showKioskFragment() {

        MMApp mmApp = MMApp.getInstance2();
        mmApp.updateTempRegion();

        // Skips the transaction when the kiosk screen is already showing; the title is still
        // reset.
        if (!(getMainContainerFragment() instanceof HomeFragment)) {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.main_container, this.getKioskFragment()).commit();
        }

        currentScreenText.setText(R.string.kiosk);
    }

    public final void showFavoritesFragment() {
        MMApp mmApp = MMApp.getInstance2();
        mmApp.updateTempRegion();

        if (!(getMainContainerFragment() instanceof FavoritesFragment)) {

            androidx.fragment.app.FragmentTransaction fT = getSupportFragmentManager().beginTransaction();

            // Created on first use and then reused across switches.
            if (this.favoritesFragment == null)
                this.favoritesFragment = new FavoritesFragment();

            fT.replace(R.id.main_container, favoritesFragment).commit();
        }

        currentScreenText.setText(R.string.favoriten);
    }

    /**
     * evSsoUserInfoUpdated clears the sync flag before the visibility check, so a sync that ends
     * while the activity is hidden still allows a new one later. Returns false when hidden or
     * after the storage mail branch, and true otherwise.
     */
    @Override
    public final boolean onEvent(String type, Object data) {

        if (type.equals("evSsoUserInfoUpdated"))
            this.syncTask = null;

        if (!isVisible())
            return false;

        if (type.equals("evSsoStateChanged")) {
            // If setting 15 is present a user-info sync starts. The boarding step below then runs
            // only when setting 16 is also present. If setting 15 is absent it runs without a
            // sync.
            if (DeviceSettings.getInstance().getSetting(15, null) != null) {

                if (DeviceSettings.getInstance().getSetting(16, null) == null) {
                    this.startSyncTask();

                } else {
                    this.startSyncTask();
                    {
                        // A user not yet through boarding and not on the tutorial gets the default
                        // region and the push settings screen. Otherwise only the default region
                        // is selected.
                        if (!MMApp.getInstance2().isBoardingDone() && !(getCurrentFragment() instanceof TutorialFragment)) {

                            MMApp.getInstance2().selectDefaultRegion();

                            showContentFragment(true, true);
                            this.scheduleUiRefresh();
                        } else {
                            MMApp.getInstance2().selectDefaultRegion();
                        }
                    }
                }

            } else {
                if (!MMApp.getInstance2().isBoardingDone() && !(getCurrentFragment() instanceof TutorialFragment)) {

                    MMApp.getInstance2().selectDefaultRegion();

                    showContentFragment(true, true);
                    this.scheduleUiRefresh();
                }

            }
            this.updateLoginButtonVisibility();

        } else if (type.equals("evDocAccessUpdated")) {

            updateLoginButtonVisibility();

        } else if (type.equals("evSsoUserInfoUpdated")) {
            updateLoginButtonVisibility();
            this.syncTask = null;
        } else if (type.equals("evStorageCalculationsDone")) {
            // data carries the storage figures computed by StorageCalculationTask, started in
            // sendFeedbackMail(); this event is registered only there, not in onResume.
            String data2 = (String) data;
            if (App.getInstance().getAppState() == null)
                return false;

            com.obnomex.p4p.account.AppConfig config = App.getInstance().getAppState().getAccount();
            if (config == null) {
                return false;
            }

            String email = config.getFeedbackEmails().get(DeviceSettings.getInstance().getLanguage2());
            if (email == null) email = config.getFeedbackEmails().get(DeviceSettings.defaultLanguage);
            if (email == null || email.length() == 0) email = App.getDefaultFeedbackEmail();

            // body
            String deviceName = DeviceSettings.getInstance().getDeviceDisplayName();
            String deviceAppId = "";
            if (AppConfig.feedbackWithDeviceId) {
                deviceAppId = getString(R.string.feedbackMailAppIdTemplate, DeviceSettings.getInstance().getSetting(11, null));
            }

            String template = getResources().getText(R.string.feedbackMailBodyTemplate).toString();


            // The argument order differs from the other feedback mail: the app id line is fourth,
            // the storage figures fifth and the device name sixth.
            String body = String.format(template, App.getInstance().getAppDescription(),
                    AppConfig.getOsVersion(),
                    AppConfig.instance.getDeviceInfo(),
                    deviceAppId,
                    data2, deviceName);

            // subject
            String subject = getString(R.string.feedbackMailSubject,
                    DeviceSettings.getInstance().getSetting(11, null));

            // intent + start
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            if (!subject.isEmpty()) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());

            try {
                this.startActivity(sendIntent);
            } catch (ActivityNotFoundException e) {
            }

            return false;
        } else if (type.equals("evZipDirDlError")) {
            // a download that failed (the server not there, the connection lost) ends in a message
            this.showAlertDialog(0, R.string.networkErrorTryAgain, R.string.OK, null);
        } else if (type.equals("evWeekliOpenDocumentViewer") && DeviceSettings.isNetworkAvailable()) {
            String url = (String) data;
            WebViewFragment webviewFragment = WebViewFragment.newInstance(url);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_full_screen_container, webviewFragment)
                    .addToBackStack(webviewFragment.getClass().getName())
                    .commit();
        }
        return true;
    }


    /**
     * Does nothing when the state is missing or invalid or there are no hello messages. The static
     * normal message is shown through showUrlPopup, which ignores null, and then marked inactive.
     */
    @Override
    public void layoutShowAllHelloMessages(View view) {
        AppState state = App.getInstance().getAppState();
        if (state == null || !state.isValid()) return;
        MessageManager messages = App.getInstance().getAppState().getAccount().getHelloMessages();
        if (messages == null) return;
        this.showUrlPopup(MessageManager.getNormalMessage());
        messages.clearNormalMessageActive();
    }

    @Override
    public void layoutShowNewHelloMessages(View view) {

    }

    @SuppressWarnings("Duplicates")
    @Override
    public void layoutShowAllInappMessages(View view) {
        AppState state = App.getInstance().getAppState();
        if (state == null || !state.isValid()) return;
        // Only the first message is shown, and nothing is reported back to the service.
        ArrayList<InappMessage> msges = (ArrayList<InappMessage>) InappMessageService.getInstance().getMessages();
        if (msges != null && msges.size() > 0) {
            showInappMessage(msges.get(0));
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void layoutShowNewInappMessages(View view) {
        AppState state = App.getInstance().getAppState();
        if (state == null || !state.isValid()) return;
        ArrayList<InappMessage> msges = (ArrayList<InappMessage>) InappMessageService.getInstance().getPendingMessages();
        // Coupon messages are removed from the pending list, so they are never chosen here.
        Iterator<InappMessage> it = msges.iterator();
        while (it.hasNext()) {
            InappMessage message = it.next();
            if (message.getType().equals("COUPON")) {
                it.remove();
            }
        }
        if (msges != null && msges.size() > 0) {
            InappMessage message = msges.get(0);
            // The message is reported to the service only when showInappMessage could display it;
            // unsupported types stay pending.
            if (showInappMessage(message)) {
                InappMessageService.getInstance().sendMessage(null, message);
            }
        }
    }

    /**
     * HTML messages show their URL. PLAIN messages are converted to HTML and that text is passed
     * to showUrlPopup. Any other type returns false and shows nothing.
     */
    private boolean showInappMessage(InappMessage msg) {
        if (msg.getType().equals("HTML")) {
            String url = msg.getHtmlUrl();
            showUrlPopup(url);
        } else if (msg.getType().equals("PLAIN")) {
            String html = FileUtil.textToHtml(msg.getMessageText());
            showUrlPopup(html);
        } else {
            return false;
        }
        return true;
    }

    public final void showTopicMonitor() {
        MMApp mmApp = MMApp.getInstance2();
        mmApp.updateTempRegion();

        currentScreenText.setText(R.string.themenagent);

        BaseTopicSource settings = TmgsManager.getInstance().getSettings();

        if (!(getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof TmgsTopicListFragment)) {

            androidx.fragment.app.FragmentTransaction fT = getSupportFragmentManager().beginTransaction();

            // A topic list fragment still held by the fragment manager under this tag is reused,
            // so a new one is made only when none is found.
            TmgsTopicListFragment topicMonitorFragment =
                    (TmgsTopicListFragment) getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
            if (topicMonitorFragment == null) {
                settings.getSearchHolder();
                topicMonitorFragment = new TmgsTopicListFragment();
            }

            fT.replace(R.id.main_container, topicMonitorFragment, "TMGSTopicMonitorFragment").commit();
        }
    }

    /**
     * Returns true after showing the no-connection alert, so a caller can stop at once; returns
     * false when online.
     */
    public final boolean alertIfOffline() {
        if (DeviceSettings.isNetworkAvailable()) {
            return false;
        }

        this.showAlertDialog(0,
                R.string.noInternetConnection,
                R.string.OK,
                null);
        return true;
    }

    public final void setLastController(String name) {
        this.lastController = name;
    }

    /**
     * With storage info enabled, the mail is built later in onEvent after the storage calculation
     * finishes. Otherwise it is sent right away.
     */
    public final void sendFeedbackMail() {
        if (CloneApp.getInstance().isStorageInfoEnabled()) {
            EventBus.register("evStorageCalculationsDone", this);
            new StorageCalculationTask(this).execute();
        } else {
            this.sendFeedbackMail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the reader are handled only here and are not passed on; other request codes
        // go to the parent class.
        if (requestCode == 4321) {
            if (resultCode == RESULT_OK)
                this.returnedFromReader = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // Back handling depends on the full-screen screen. A MainActivityFragment that requires
        // login blocks back, and a PositionedDialogFragment may consume it. Without such a screen,
        // an open drawer on a tablet is closed, and any other case asks before finishing the
        // activity.
        Fragment curFragment = getCurrentFragment();
        if (curFragment != null) {
            // check login requiered
            if (curFragment instanceof MainActivityFragment) {
                if (((MainActivityFragment) curFragment).isLoginRequired())
                    return;
            } else if (curFragment instanceof PositionedDialogFragment) {
                if (((PositionedDialogFragment) curFragment).handleBackPress())
                    return;
            }


            this.navigateBack();
        } else if (MMApp.getInstance2().isTablet() && isDrawerOpen()) {
            if (getDrawerMenuFragment().handleBackPress())
                return;
            this.closeDrawer();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(this).
                    setMessage(this.getString(R.string.exitConfirmationDialog)).
                    setPositiveButton(this.getString(R.string.yes), new FinishOnClickListener(this)).
                    setNegativeButton(this.getString(R.string.no), null).
                    show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == burgerMenuButton) {
            if (this.isDrawerOpen()) {
                this.closeDrawer();
            } else {
                this.drawerLayout.openDrawer(Gravity.LEFT);
            }
        } else if (view == searchButton) {
            this.openGlobalSearch(null);
        } else if (view == loginButton) {
            this.showLoginFragment(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app initialization
        App.getInstance().initializeApp();
        if (MMApp.getInstance2().isTablet()) {
            this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.setContentView(R.layout.main_activity);

        this.mainContainer = (ViewGroup) findViewById(R.id.main_container);
        this.splashView = findViewById(R.id.mainSplash);

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.addDrawerListener(this);
        drawerMenuContainer = (ViewGroup) findViewById(R.id.drawer_menu_container);
        currentScreenText = (TextView) findViewById(R.id.nav_currscreen_text);
        burgerMenuButton = findViewById(R.id.nav_burger_menu);
        burgerMenuButton.setOnClickListener(this);
        searchButton = findViewById(R.id.top_nav_btn_search);
        searchButton.setOnClickListener(this);
        loginButton = (TextView) findViewById(R.id.top_nav_btn_login);
        loginButton.setOnClickListener(this);
        loginButtonContainer = findViewById(R.id.main_login_btn_container);


        // drawer menu

        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_menu_container,
                this.getDrawerMenuFragment()).commit();


        // restore previous

        if (savedInstanceState != null) {
            // Keys match onSaveInstanceState, so the remembered screen and menu page survive
            // recreation.
            this.lastFragment = (ScreenType) savedInstanceState.get("bundle_last_fragment_key");
            this.lastController = savedInstanceState.getString("stateLastController");
        }
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AnalyticsHelper.init(this, firebaseAnalytics);
        CastHelper.init(this, savedInstanceState, MMMediaBrowserService.class);

        String key = MMApp.getInstance2().getConfigKey();
        // App Center starts only when a non-empty config key is available.
        if(key != null && key.length() > 0) {
            AppCenter.start(this.getApplication(), key, Analytics.class, Crashes.class);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        this.burgerMenuButton.setActivated(false);
        SettingsFragment cFragment = getDrawerMenuFragment();
        // Pops the menu's pages back down to its root page, clearing lastController at each pop,
        // so the drawer reopens at its first page.
        while (cFragment.navigationContainer.getPageStack().size() > 1) {
            cFragment.navigationContainer.pop(false);
            ((MainActivity) cFragment.getActivity()).lastController = null;
        }

        currentScreenText.setAlpha(1f);
        menuOpen = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        this.burgerMenuButton.setActivated(true);
        currentScreenText.setAlpha(0f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells the push service the app is in the background; onResume sets it back.
        GCMIntentService.setAppInFront(false);
        if(MMApp.getInstance2().isRatingEnabled()) {
            RatingManager.INSTANCE.accumulateUsageTime(this);
        }
    }

    @Override
    protected void onResume() {
        // events
        super.onResume();

        // These registrations drive onEvent; evStorageCalculationsDone is not among them and is
        // registered on demand.
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evTrialAboActivated", this);
        EventBus.register("evSsoStateChanged", this);
        EventBus.register("evSsoIdChanged", this);
        EventBus.register("evSsoUserInfoUpdated", this);
        EventBus.register("evWeekliOpenDocumentViewer", this);
        EventBus.register("evZipDirDlError", this);


        boolean start_refresh = App.getInstance().refreshState(false);

        // A state refresh that starts shows the progress view; scheduleUiRefresh hides it again.
        if (start_refresh) {
            runOnUiThread(new ShowProgressRunnable(this));
        }

        GCMIntentService.setAppInFront(true);

        // After the reader closes, the flag is cleared first so a later resume does not navigate
        // again. Back navigation is skipped when a search screen is current, and the trial check
        // runs only on resumes that did not come from the reader.
        if (returnedFromReader) {
            returnedFromReader = false;
            if (getCurrentFragment() instanceof TmgsSearchFragment) {
            } else {
                navigateBack();
            }
            // Only ensures the kiosk fragment instance exists; it does not show it.
            this.getKioskFragment();
        } else {
            MMApp.getInstance2().checkTrial();
        }

        this.updateLoginButtonVisibility();
        if(MMApp.getInstance2().isRatingEnabled()) {
            RatingManager.INSTANCE.start(this);
        }

        CastHelper.setVolumeStream(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("bundle_last_fragment_key", this.lastFragment);
        outState.putString("stateLastController", this.lastController);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CastHelper.connect(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CastHelper.disconnect(this);
    }


    /**
     * Created once. On tablets the menu hides its header and footer.
     */
    public final SettingsFragment getDrawerMenuFragment() {
        if (this.drawerMenuFragment == null) {
            this.drawerMenuFragment = new SettingsFragment();
            if (MMApp.getInstance2().isTablet()) {
                this.drawerMenuFragment.setHeaderVisible(false);
                this.drawerMenuFragment.setFooterVisible(false);
            }
        }
        return this.drawerMenuFragment;
    }

    /**
     * Pops the back stack when it has entries. Otherwise a remembered login screen is reopened,
     * and failing that the current full-screen fragment is removed.
     */
    public final void navigateBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (this.handleLastFragmentBack())
            return;
        else {
            Fragment fragment = this.getCurrentFragment();
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }

    }

    public final String getLastController() {
        return lastController;
    }

    /**
     * The in-app message dialog shown last, or null.
     */
    public final InappMessageDialog getInappDialog() {
        return currentInappDialog;
    }

    /**
     * A downloads screen the system recreated replaces the remembered one.
     */
    public final void setDownloadsFragment(DownloadsFragment fragment) {
        this.downloadsFragment = fragment;
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
        // menuOpen becomes true on any drawer state change and is reset only in onDrawerClosed.
        if (!menuOpen) {
            menuOpen = true;
        }
    }

    private void scheduleUiRefresh() {
        // Hides the progress view on the UI thread, ending the progress shown in onResume.
        runOnUiThread(new HideProgressRunnable(this));
    }

    private void openGlobalSearch(EditText editText) {
        this.hideKeyboard(this.mainContainer);
        MMApp mmApp = MMApp.getInstance2();
        mmApp.updateTempRegion();

        this.updateLastFragment();

        // Records the current screen first, then puts the search in the full-screen container.
        TmgsManager.getInstance().getSettings().showSearch(this, R.id.main_full_screen_container, false, null);
    }

    private boolean handleLastFragmentBack() {
        if (this.lastFragment == null)
            return false;

        // LOGIN_FRAGMENT reopens login, in boarding mode while boarding is not done, and reports
        // the back press as handled. GLOBAL_SEARCH reopens the search but returns false, so
        // navigateBack goes on to remove the current fragment.
        switch (this.lastFragment) {
            case LOGIN_FRAGMENT:
                showLoginFragment(!MMApp.getInstance2().isBoardingDone());
                return true;
            case GLOBAL_SEARCH:
                this.openGlobalSearch(null);
                return false;
            default:
                return false;
        }
    }

    /**
     * Example: with the login screen current, lastFragment becomes LOGIN_FRAGMENT; with any other
     * screen it becomes null. An empty full-screen container leaves the previous value untouched.
     */
    private void updateLastFragment() {
        if (this.getCurrentFragment() == null)
            return;
        if (this.getCurrentFragment() instanceof LoginFragment) {
            this.lastFragment = ScreenType.LOGIN_FRAGMENT;
        } else if (this.getCurrentFragment() instanceof TmgsSearchFragment) {
            this.lastFragment = ScreenType.GLOBAL_SEARCH;
        } else {
            this.lastFragment = null;
        }
    }

    private HomeFragment getKioskFragment() {
        if (this.kioskFragment == null) {
            this.kioskFragment = new HomeFragment();
        }
        return this.kioskFragment;
    }

    private boolean isDrawerOpen() {
        if (this.drawerLayout == null)
            return false;

        return this.drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    private P4PFragment getMainContainerFragment() {
        // The cast requires every fragment placed in the main container to be a P4PFragment.
        P4PFragment result = (P4PFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        return result;
    }

    /**
     * A null document is ignored. Otherwise the media browser service is started with the update
     * action and the document id.
     */
    private void updateDocumentInService(PdfDocument doc) {
        if (doc != null) {
            Intent intent = null;
            intent = new Intent(this, MMMediaBrowserService.class);
            intent.setAction("de.wr.epaper.android.p4pmediabrowser.action.UPDATE_DOCUMENT");
            intent.putExtra("documentId", doc.getId());
            this.startService(intent);
        }
    }

    @Override
    public final PdfIntentBuilder openIssuePdf(PdfDocument issue, int pdfReadOption, boolean existingIssue, boolean animated) {
        PdfIntentBuilder builder = super.openIssuePdf(issue, pdfReadOption, existingIssue, animated);
        if (builder == null) return null;
        builder.getIntent().putExtra("extra_pdf_document_name", issue.getName());
        builder.getIntent().putExtra("extra_pdf_group_name", issue.getGroup().getName());
        builder.getIntent().putExtra("extra_pdf_cover_url", issue.getCoverUrl(true));
        // The cover tag is the PDF update time in milliseconds as text.
        builder.getIntent().putExtra("extra_pdf_cover_tag", Long.toString(issue.getPdfUpdate().getTime()));
        // The external URL prefixes are copied into an ArrayList so they can travel as a single
        // intent extra.
        ArrayList<String> arrExternalUrls = new ArrayList<>(MMApp.getInstance2().getExternalUrls());
        builder.getIntent().putExtra("extraHtmlExternalBrowseeUrlPreffixes", arrExternalUrls);
        return builder;
    }
}
