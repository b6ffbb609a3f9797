/*
 * Re-exports the R.id values of the audio player's views and of its notification under public
 * constants, so player code names them through this class. Each constant takes its value from R
 * when the class is loaded, and the private constructor keeps the class from being instantiated.
 */
package com.obnomex.audio;

import de.wr.epaper.android.R;

/**
 * View ids of the audio player screens, and the id of the player notification.
 */
public final class NotificationIds {
    /** Id of the player notification (also its delete intent request code). */
    public static final int mediaPlayer = R.id.mediaPlayer;
    /**
     * Ids of the player screens' text views, buttons, seek bar, containers and check box, used to
     * find those views in their layouts.
     */
    public static final int artistText = R.id.artistText;
    public static final int closeButton = R.id.closeButton;
    public static final int controlsRow = R.id.controlsRow;
    public static final int controlsSubtitle = R.id.controlsSubtitle;
    public static final int dataSaverCheckBox = R.id.dataSaverCheckBox;
    public static final int descriptionText = R.id.descriptionText;
    public static final int errorView = R.id.errorView;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int infoContainer = R.id.infoContainer;
    public static final int learnMoreButton = R.id.learnMoreButton;
    public static final int moreButton = R.id.moreButton;
    public static final int okButton = R.id.okButton;
    public static final int pauseButton = R.id.pauseButton;
    public static final int playButton = R.id.playButton;
    public static final int progressBar = R.id.progressBar;
    public static final int speedButton = R.id.speedButton;
    public static final int speedCloseButton = R.id.speedCloseButton;
    public static final int speedLabel = R.id.speedLabel;
    public static final int speedSeekBar = R.id.speedSeekBar;
    public static final int subtitleText = R.id.subtitleText;
    public static final int titleText = R.id.titleText;

    /**
     * Private, so the class only serves as a holder for the constants.
     */
    private NotificationIds() {
    }
}
