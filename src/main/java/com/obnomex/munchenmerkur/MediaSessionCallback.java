/*
 * Media controller callback that keeps the activity's current audio item and playback state in
 * step with the media session and refreshes the speech buttons when either changes. Metadata is
 * matched to an audio item through its article id. A new playback state is compared with the
 * stored one first, so an unchanged state causes no refresh.
 */
package com.obnomex.munchenmerkur;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obnomex.audio.content.AudioItem;

final class MediaSessionCallback
        extends MediaControllerCompat.Callback {

    final PdfAVActivity activity;

    MediaSessionCallback(final PdfAVActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onMetadataChanged(
            final MediaMetadataCompat metadata) {
        if (metadata == null) {
            this.activity.currentAudioContent = null;
            // Null metadata clears the item and returns early, so the speech buttons are not
            // refreshed in this case.
            return;
        }

        else {
            final String articleId = metadata.getString(
                    "android.media.metadata.ARTICLE_ID");
            if (articleId != null) {
                // The first item whose id matches wins; if none match, the previous current item
                // is kept unchanged.
                for (final Object audioItem : this.activity.audioContents) {
                    final AudioItem audioContent = (AudioItem) audioItem;
                    if (audioContent.matchesId(articleId)) {
                        this.activity.currentAudioContent = audioContent;
                        break;
                    }
                }
            }

            else this.activity.currentAudioContent = null;
        }

        this.activity.updateSpeechButtons();
    }

    @Override
    public final void onPlaybackStateChanged(
            final PlaybackStateCompat playbackState) {
        if (playbackState != null) {
            if (this.activity.playbackState != playbackState.getState()) {
                this.activity.playbackState = playbackState.getState();
                this.activity.updateSpeechButtons();
            }
        }

        else if (this.activity.playbackState != PlaybackStateCompat.STATE_NONE) {
            this.activity.playbackState = PlaybackStateCompat.STATE_NONE;
            this.activity.updateSpeechButtons();
        }
    }
}
