/*
 * Coordinates VAST parse-and-download requests for ads. requestVideo reuses a video file already
 * cached on disk, or starts a VastParseAndVideoDownloadTask with this manager as the task's
 * listener and records the caller's listener under the model id in currentTasks. When the task
 * finishes, onSuccess or onFailure forwards the result to the recorded listener and drops the
 * entry. The constructor creates the cache directory and prunes files older than a day.
 */
package com.belbelix.es.androidsdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

/**
 * An Manager that handles all the VAST requests.
 * It forwards the result of each request to the listener registered for the model.
 */
class VideoManager implements VastParseAndVideoDownloadTask.Listener {

  /**
   * Model id to caller listener for downloads in flight; put overwrites, so only the latest
   * listener per id is kept, and a stored value may be null.
   */
  HashMap<String, VastParseAndVideoDownloadTask.Listener> currentTasks = new HashMap<>();
  final File outputDir;

  /**
   * Public VideoManager Constructor. Prepares the video cache directory and removes old files.
   */
  public VideoManager(Context context) {
    outputDir = new File(context.getCacheDir(), "video");
    if (!outputDir.exists()) {
      outputDir.mkdirs();
    }

    //delete files older than 24 hours
    deleteOldFiles(System.currentTimeMillis() - (24 * 60 * 60 * 1000));
  }

  void clear() {
    currentTasks.clear();
  }

  /**
   * Deletes every file modified before timeMin; with timeMin = now - 86,400,000 ms, a file
   * modified 25 hours ago gives a positive difference and is removed.
   */
  void deleteOldFiles(long timeMin) {
    for (File file : outputDir.listFiles()) {
      long timeDiff = timeMin - file.lastModified();
      if (timeDiff > 0) {
        file.delete();
      }
    }
  }

  @Override
  public void onFailure(VastParseAndVideoDownloadTask.Exception exception) {
    if (exception != null) {
      BaseModel failedModel = exception.getModel();
      // The model is marked as failed before the caller is notified.
      failedModel.failToLoadVast();

      VastParseAndVideoDownloadTask.Listener listener = currentTasks.get(failedModel.getId());
      if (listener != null) {
        listener.onFailure(exception);
      }
      // Removed whether or not a listener existed, so a later requestVideo for this id starts a
      // new task.
      currentTasks.remove(failedModel.getId());
    }
  }

  @Override
  public void onSuccess(BaseModel model) {
    VastParseAndVideoDownloadTask.Listener listener = currentTasks.get(model.getId());
    if (listener != null) {
      listener.onSuccess(model);
    }
    currentTasks.remove(model.getId());
  }

  void requestVideo(BaseModel model, VastParseAndVideoDownloadTask.Listener listener,
                    BaseListener baseListener) {
    // A null model, or one without a VAST tag, is ignored and the listener is never called.
    if (model != null && model.hasVastTag()) {
      // get cached value
      VideoModel videoModel = model.getVideo();
      // A cache hit needs a non-empty path whose file still exists; a file pruned by
      // deleteOldFiles triggers a new download.
      if (videoModel != null && !TextUtils.isEmpty(videoModel.getPath()) &&
          new File(videoModel.getPath()).exists()) {
        // cached file exists
        if (listener != null) {
          listener.onSuccess(model);
        }
      } else {
        // request new value
        if (!currentTasks.containsKey(model.getId())) {
          VastParseAndVideoDownloadTask vastParseTask = new VastParseAndVideoDownloadTask(this,
              outputDir, baseListener);
          vastParseTask.executeAllVersions(model);
        }
        currentTasks.put(model.getId(), listener);
      }
    }
  }
}
