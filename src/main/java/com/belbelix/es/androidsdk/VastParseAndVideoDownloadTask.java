/*
 * Parses a model's VAST tag in the background, validates it, then tries each valid media file in
 * order until one downloads into outputDir. It hands either the updated model or an error object
 * to the Listener on the main thread. doInBackground returns its nested Exception as a value
 * instead of throwing it, and onPostExecute dispatches on the result's type, firing the error's
 * tracker URLs before onFailure. executeAllVersions starts the task; on API 11 and above, all
 * instances share a three-thread pool.
 */
package com.belbelix.es.androidsdk;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;
import com.belbelix.es.vastparser.BelbelixVastValidationException;
import com.belbelix.es.vastparser.ErrorCodes;
import com.belbelix.es.vastparser.Vast;
import com.belbelix.es.vastparser.VastParser;
import com.belbelix.es.vastparser.model.MediaFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background task to parse vast file and download video file
 */
class VastParseAndVideoDownloadTask extends AsyncTask<BaseModel, Void, Object> {

    /**
     * Static pool shared by every task instance, so at most three of these tasks run at once when
     * started through executeAllVersions.
     */
    static final Executor Executor = Executors.newFixedThreadPool(3);
    final BaseListener baseListener;
    /**
     * 25 MiB (26214400 bytes), compared against the Content-Length the server reports.
     */
    final int MAX_VIDEO_FILE_SIZE = 26214400;
    @NonNull
    final Listener listener;
    @NonNull
    final File outputDir;
    @NonNull
    final VastParser vastParser;

    public VastParseAndVideoDownloadTask(@NonNull Listener listener, @NonNull File outputDir, BaseListener baseListener) {
        this.listener = listener;
        this.outputDir = outputDir;
        this.baseListener = baseListener;
        // The parser's maximum redirection count is read from the "general" dynamic configuration,
        // with a default used when it is not set.
        this.vastParser = new VastParser(DynamicConfiguration.getIntFallbackToDefault("general",
                DynamicConfiguration.Settings.maxRedirections));
    }

    /**
     * Downloads into a new temp file in outputDir and returns its path. The streams are closed and
     * the connection released in finally, even on failure.
     */
    String downloadVideoUrl(String downloadTo) throws java.lang.Exception {
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        FileOutputStream output = null;
        File tempFile = null;
        String locatedAt = null;

        try {
            URL url = new URL(downloadTo);
            urlConnection = (HttpURLConnection) url.openConnection();

            Integer reqTimeout = DynamicConfiguration.getInt("general",
                    DynamicConfiguration.Settings.videoReqTimeout);
            // Without a configured value, the connection keeps its default timeouts.
            if (null != reqTimeout) {

                urlConnection.setConnectTimeout(reqTimeout);
                urlConnection.setReadTimeout(reqTimeout);
            }

            urlConnection.connect();

            //check size
            if (urlConnection.getContentLength() > MAX_VIDEO_FILE_SIZE) {
                // getContentLength returns -1 when the length is unknown, so such responses pass
                // this check. doInBackground treats this exception type as a size rejection.
                throw new BelbelixVastValidationException("Video Max Size", ErrorCodes.VIDEO_DURATION);
            }

            in = new BufferedInputStream(urlConnection.getInputStream());

            // The URL's md5 hex string is the file name prefix, and createTempFile adds a unique
            // part, so repeated downloads of the same URL produce separate files.
            tempFile = File.createTempFile(Utils.md5(downloadTo), "", outputDir);

            output = new FileOutputStream(tempFile);

            Utils.copyStreamTo(in, output);
            locatedAt = tempFile.getPath();
        } finally {
            Utils.closeStream(in);
            Utils.closeStream(output);
            // A copy that failed part way leaves no partial file behind.
            if (locatedAt == null && tempFile != null) {
                tempFile.delete();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return locatedAt;
    }

    /**
     * This should be used to execute the task to ensure compatibility.
     */
    public void executeAllVersions(BaseModel... params) {
        // From API 11 the task runs on the shared pool; earlier versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(Executor, params);
        } else {
            execute(params);
        }
    }

    @Override
    protected Object doInBackground(BaseModel... modelParams) {
        // Errors are returned rather than thrown so that onPostExecute receives them as the
        // result. A null or empty argument array gives an UNDEFINED error with no model.
        if (modelParams == null || modelParams.length < 1) {
            return new Exception(null, "Invalid BaseModel", null, null);
        }

        BaseModel model = modelParams[0];

        Vast vastObj = null;

        try {
            if (!model.hasVastTag()) {
                return new Exception(model, "BaseModel doesn't contain any vasttag", null, null);
            }

            vastObj = vastParser.parse(model.getVastTag());
            vastObj.isValid();
        } catch (BelbelixVastValidationException e) {
            String msg = e.getMessage();
            List<String> errors = null;
            // Error URLs from the VAST document can be built only if parsing got far enough to set
            // vastObj; otherwise the error carries no trackers.
            if (vastObj != null) {
                errors = ErrorCodes.getURLs(vastObj.getError(), e.errorCode);
            }
            return new Exception(model, msg, errors, e.errorCode);
        } catch (TrackException e) {
            return new Exception(model, e.getMessage(), e.trackers, e.errorCodes);
        }

        // set when a media file was rejected because of its size
        boolean invalidSize = false;
        MediaFile validMediaFile = null;
        String locatedAt = null;
        // Media files are tried in document order. The first that passes isMediaFileValid and
        // downloads is chosen, and a failed download moves on to the next file.
        for (MediaFile mediaFile : vastObj.getMediaFile()) {
            if (!Vast.isMediaFileValid(mediaFile)) {
                continue;
            }

            try {
                locatedAt = downloadVideoUrl(mediaFile.getUrl());

                validMediaFile = mediaFile;
                break;
            } catch (BelbelixVastValidationException e) {
                invalidSize = true;
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Media File Size", e, "url",
                        mediaFile.getUrl());
            } catch (java.lang.Exception e) {
                BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not download video file",
                        e, "url", mediaFile.getUrl());
            }
        }

        if (null == validMediaFile) {
            // A size rejection on any file takes precedence, so VIDEO_SIZE is reported even if
            // other files failed for other reasons; otherwise NOT_FOUND_SUPPORTED_MEDIA_FILE is
            // reported.
            if (invalidSize) {
                return new Exception(model, "Not found valid video file", ErrorCodes.getURLs(vastObj.getError(), ErrorCodes.VIDEO_SIZE),
                        ErrorCodes.VIDEO_SIZE);
            } else {
                //Not found supported Media File
                return new Exception(model, "Not found valid video file", ErrorCodes.getURLs(vastObj.getError(), ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE),
                        ErrorCodes.NOT_FOUND_SUPPORTED_MEDIA_FILE);
            }
        } else {
            // Passes the parsed VAST, the chosen media file and its local path to the model before
            // it goes back to the main thread.
            model.appendVastData(vastObj, validMediaFile, locatedAt, baseListener);
            return model;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the main thread. Any result other than a model or this task's Exception ends in
        // a RuntimeException.
        if (result instanceof BaseModel)
            listener.onSuccess((BaseModel) result);
        else if (result instanceof Exception) {
            Exception ex = (Exception) result;
            Utils.triggerTracker(ex.getErrorTrackers());
            listener.onFailure(ex);
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not download video", ex, "errorCode",
                    Integer.toString(ex.getErrorCode().getCode()));
        } else {
            throw new RuntimeException("VastParseAndVideoDownloadTask.doInBackground return invalid Object");
        }
    }

    /**
     * Returned from doInBackground as a value. It carries the failing model, the error tracker
     * URLs (possibly null) and an error code that is never null, because a null code becomes
     * UNDEFINED.
     */
    public class Exception extends java.lang.Exception {

        @NonNull
        final ErrorCodes errorCode;
        final List<String> errorTrackers;
        private final BaseModel model;

        Exception(BaseModel model, String error, List<String> errorTrackers, ErrorCodes errorCode) {
            super(error);
            this.model = model;
            this.errorCode = (errorCode == null) ? ErrorCodes.UNDEFINED : errorCode;
            this.errorTrackers = errorTrackers;

        }

        public ErrorCodes getErrorCode() {
            return errorCode;
        }

        public List<String> getErrorTrackers() {
            return errorTrackers;
        }

        public BaseModel getModel() {
            return model;
        }
    }

    /**
     * Called from onPostExecute on the main thread, with one of the two methods per task result.
     */
    public interface Listener {

        void onSuccess(BaseModel model);

        void onFailure(Exception e);

    }
}
