/*
 * Routes one AudioItem's StreamMetadataTask results to an Audio584181. Metadata goes to
 * showTrackInfo with that item, and errors are filtered by code before any URL is stored. The
 * listener keeps no state beyond its two final references.
 */
package com.drarovik.flute;

final class Audio584181AudioListener implements StreamMetadataTask.AudioListener {

    final Audio584181 audio;
    final AudioItem item;

    Audio584181AudioListener(Audio584181 audio,
        AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int playerError) {
        // Only error codes -3 and -1 record the URL in lastFailedUrl. Any other code is ignored.
        if (playerError == -3 || playerError == -1)
            audio.lastFailedUrl = url;
    }

}
