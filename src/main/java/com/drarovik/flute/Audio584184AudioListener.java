/*
 * Passes stream metadata results for one audio item to the activity: metadata goes to
 * showTrackInfo along with the stored item, and an error with code -1 or -3 stores its URL in
 * lastFailedUrl. Other error codes are ignored.
 */
package com.drarovik.flute;

final class Audio584184AudioListener
        implements StreamMetadataTask.AudioListener {
    final Audio584184 activity;

    final AudioItem item;

    Audio584184AudioListener(final Audio584184 activity,
                             final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        activity.showTrackInfo(
                item,
                metadata);
    }

    @Override
    public final void onError(final String url,
                              final int code) {
        // Only these two error codes record the failing URL.
        if ((code == -3)
                || (code == -1)) {
            activity.lastFailedUrl = url;
        }
    }
}
