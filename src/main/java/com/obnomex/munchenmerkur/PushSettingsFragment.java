/*
 * Push notification settings screen, used on its own and during onboarding. The new-issue switch
 * maps directly to the local subscription of the primary product's channel. The news switch shows
 * the in-app value that requestChannels returns through onChannelsResult, and it is changed
 * through PushSwitchListener. The boarding flag decides in onCreateView whether the close button
 * or the next and previous buttons appear, so setBoarding or restoreState must run before the view
 * is created.
 */
package com.obnomex.munchenmerkur;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.p4p.c.ChannelCallback;
import com.obnomex.p4p.c.ChannelRequest;
import com.obnomex.p4p.c.PushManager;
import com.obnomex.pushlib.PushChannelManager;
import com.obnomex.util.gui.PictureCallbacks;

import de.wr.epaper.android.R;

public final class PushSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ChannelCallback, PictureCallbacks {
    private View loadingView;
    protected View closeButton;
    protected View nextButton;
    protected View prevButton;
    protected SwitchCompat newIssueSwitch;
    protected SwitchCompat newsSwitch;
    /**
     * Last result from onChannelsResult; it is null until then, and PushSwitchListener ignores
     * toggles while it is null.
     */
    ChannelRequest pushSetting;
    protected boolean isBoarding = false;
    /**
     * Decides where the previous button leads during onboarding.
     */
    protected boolean skippedRegions = false;
    /**
     * Kept in a field so onChannelsResult can detach and reattach the same listener object.
     */
    private CompoundButton.OnCheckedChangeListener newsSwitchListener = new PushSwitchListener(this);

    public PushSettingsFragment() {

    }

    /**
     * Asks the server for the channel state, whose answer comes back through onChannelsResult. The
     * new-issue switch is set from the local channel before its listener is attached, so setting
     * the stored state does not call onCheckedChanged and write it back.
     */
    @Override
    public final void onResume() {
        super.onResume();
        PushManager.getInstance().requestChannels(this, this);
        newIssueSwitch.setEnabled(true);

        boolean chkNewIssueState = PushChannelManager.getInstance()
                .findChannel(MMApp.getInstance2().getPrimaryProductId()).isSubscribed();
        boolean chkNewsState = PushChannelManager.getInstance()
                .findChannel(MMApp.getInstance2().getSecondaryProductId()).isSubscribed();

        newIssueSwitch.setChecked(chkNewIssueState);

        newIssueSwitch.setOnCheckedChangeListener(this);

        SharedPreferences sharedPrefs = MMApp.getAppPreferences();
        // The flag is written only the first time this screen resumes.
        if (!sharedPrefs.getBoolean("shared_pref_InitialPushTracked", false)) {
            newIssueSwitch.isChecked();
            MMApp.getAppPreferencesEditor().putBoolean("shared_pref_InitialPushTracked", true).commit();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        PushChannelManager.getInstance().refreshChannels();
    }


    /**
     * In boarding mode the previous and next buttons are shown and wired, and close is hidden.
     * Otherwise only close is shown and wired.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.push_settings, container, false);

        this.closeButton = v.findViewById(R.id.closeBtn);

        this.nextButton = v.findViewById(R.id.push_btn_next);

        this.prevButton = v.findViewById(R.id.push_btn_prev);

        this.newIssueSwitch = (SwitchCompat) v.findViewById(R.id.pushNewIssueSwitch);

        this.newsSwitch = (SwitchCompat) v.findViewById(R.id.pushNewsSwitch);
        this.newsSwitch.setOnCheckedChangeListener(newsSwitchListener);

        if (isBoarding) {
            this.closeButton.setVisibility(View.INVISIBLE);

            this.nextButton.setVisibility(View.VISIBLE);
            this.prevButton.setVisibility(View.VISIBLE);

            this.nextButton.setOnClickListener(this);
            this.prevButton.setOnClickListener(this);
        } else {
            this.closeButton.setOnClickListener(this);

            this.closeButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.INVISIBLE);
            this.prevButton.setVisibility(View.INVISIBLE);
        }

        this.loadingView = v.findViewById(R.id.loadingView);

        return v;
    }

    /**
     * Returns this so it can be chained with setSkippedRegions when the fragment is built.
     */
    public final PushSettingsFragment setBoarding(boolean isBoarding) {
        this.isBoarding = isBoarding;
        return this;
    }

    /**
     * Reads the same keys that saveState writes; a null bundle keeps the current values.
     */
    @Override
    public final void restoreState(Bundle inState) {
        super.restoreState(inState);
        if (inState != null) {
            this.isBoarding = inState.getBoolean("mIsBoarding", false);
            this.skippedRegions = inState.getBoolean("mSkippedRegionsFragment", false);
        }
    }

    /**
     * The news switch's listener is removed while its checked state is set from the result, where
     * in-app 1 means on, so this update sends no new request. When the request failed, an alert is
     * shown unless the fragment no longer has an activity.
     */
    @Override
    public final void onChannelsResult(ChannelRequest cmd) {
        this.pushSetting = cmd;
        this.newsSwitch.setOnCheckedChangeListener(null);
        this.newsSwitch.setChecked(cmd.getInApp() == 1);
        this.newsSwitch.setOnCheckedChangeListener(newsSwitchListener);

        if (!cmd.isSuccess()) {
            MainActivity host = ((MainActivity) getActivity());
            if (host == null) {
                return;
            }
            host.showAlertDialog(0, R.string.popPushSettingFailedOnConnection, 0,
                    new PushFailedDialogListener(this, cmd));
        }
    }

    public final PushSettingsFragment setSkippedRegions(boolean skippedRegions) {
        this.skippedRegions = skippedRegions;
        return this;
    }

    @Override
    public final void onReset() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public final void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putBoolean("mIsBoarding", this.isBoarding);
        outState.putBoolean("mSkippedRegionsFragment", this.skippedRegions);
    }

    /**
     * While above zero, each change callback is used up and decrements it without acting. For
     * example, with 2 the next two toggles are ignored and the third is handled.
     */
    protected int suppressedChanges = 0;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (suppressedChanges > 0) {
            suppressedChanges--;
            return;
        }
        // Only the new-issue switch is handled here, because the news switch has its own listener.
        if (buttonView == newIssueSwitch) {
            PushChannelManager.getInstance().findChannel(MMApp.getInstance2().getPrimaryProductId())
                    .setSubscribed(isChecked);
            MMApp.getAppPreferencesEditor().putBoolean("prefNewIssuePushEnabled", isChecked).commit();
        }
    }

    /**
     * The previous button leads to the mode screen when regions were skipped or a promo is due,
     * and to the account screen otherwise. The next button leads to the mode screen and marks
     * onboarding as done.
     */
    @Override
    public final void onClick(View v) {
        if (v == closeButton) {
            ((MainActivity) getActivity()).navigateBack();
        } else if (v == prevButton) {
            if (this.skippedRegions || MMApp.getInstance2().shouldShowPromo()) {
                ((MainActivity) getActivity()).showModeFragment(true, 0);
            } else {
                ((MainActivity) getActivity()).showAccountFragment(true);
            }
        } else if (v == nextButton) {
            ((MainActivity) getActivity()).showModeFragment(true, 1);
            MMApp.getInstance2().setBoardingDone(true);
        }
    }

    /**
     * Shows the loading view again; onReset hides it.
     */
    @Override
    public final void onRecycle() {
        loadingView.setVisibility(View.VISIBLE);
    }
}
