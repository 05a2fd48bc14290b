/*
 * Delete-task listener that mergeAndDelete creates with the service and the path of the merged
 * cache file it removes.
 */
package com.drarovik.flute;

final class FileDeleteCallback implements FileDeleteTask.ResultListener {
    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success) {
    }
}
