/*
 * Links a StreamMetadataTask to one AudioItem on an Audio584183. Every metadata result is shown
 * through showTrackInfo. Errors never reach the screen: at most they leave a URL in lastFailedUrl,
 * and each stored URL overwrites the one before it.
 */
package com.drarovik.flute;

// Receives updated metadata for a track
final class Audio584183AudioListener implements StreamMetadataTask.AudioListener {
    final Audio584183 owner;
    final AudioItem track;

    Audio584183AudioListener(final Audio584183 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata shoutcastTrack) {
        // Passes the track this listener was created for along with its new metadata.
        owner.showTrackInfo(track, shoutcastTrack);
    }

    @Override
    public final void onError(String url, final int protocolError) {
        // Only codes -3 and -1 keep the failing URL on the owner; all other codes are ignored.
        if (protocolError == -3 ||
            protocolError == -1) {
            owner.lastFailedUrl = url;
        }
    }
}
