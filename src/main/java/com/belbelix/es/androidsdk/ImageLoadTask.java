package com.belbelix.es.androidsdk;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A standard asynchronous task that loads an image from a url. A call back interface called 'ImageLoadTaskListener' is required to load image.
 */
class ImageLoadTask extends AsyncTask<String, Void, Object> {
    /**
     * Set in doInBackground and read in onPostExecute. AsyncTask runs these in order, so the UI
     * thread sees the value.
     */
    protected String url2load = null;
    protected ImageLoadTaskListener mImageLoadListener = null;

    public ImageLoadTask(ImageLoadTaskListener listener) {
        this.mImageLoadListener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Only the first parameter is used.
        url2load = params[0];
        if (TextUtils.isEmpty(url2load)) {
            // A String result means failure with that message; onPostExecute tells outcomes apart
            // by result type.
            return "Could not load empty url.";
        }

        InputStream input = null;
        Object response = "Could not decode bitmap";
        try {
            URL url = new URL(url2load);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The timeout is applied only when "general" configures it. Otherwise the connection
            // keeps its own defaults, because the enum default is not used here.
            Integer imageReqTimeout = DynamicConfiguration.getInt(DynamicConfiguration.GENERAL, DynamicConfiguration.Settings.imageReqTimeout);
            if (imageReqTimeout != null) {
                connection.setConnectTimeout(imageReqTimeout);
                connection.setReadTimeout(imageReqTimeout);
            }
            connection.connect();

            input = new BufferedInputStream(connection.getInputStream());

            // May return null when the data does not decode; that reaches the last branch of
            // onPostExecute.
            response = ImageManager.getBitmapUsingSampleTechnique(input);

        } catch (Exception e) {
            response = e;
        } catch (Error e) {
            // Errors such as OutOfMemoryError are caught too. An Error is not an Exception, so it
            // is reported with no throwable attached.
            response = e;
        } finally {
            Utils.closeStream(input);
        }

        return response;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread.
        if (mImageLoadListener != null) {
            if (result instanceof Bitmap) {
                mImageLoadListener.onSuccess(url2load, (Bitmap) result);
            } else if (result instanceof String) {
                mImageLoadListener.onFailure(url2load, (String) result, null);
            } else if (result instanceof Exception) {
                mImageLoadListener.onFailure(url2load, "Could not decode bitmap", (Exception) result);
            } else {
                mImageLoadListener.onFailure(url2load, "Could not decode bitmap", null);
            }
        }
    }

    /**
     * Callback that serves to handle on success and on failure events when loading an image using an ImageLoadTask.
     */

    public interface ImageLoadTaskListener {
        /**
         * Called if the Image Loading success.
         *
         * @param bitmap decoded Bitmap, the file converted to a Bitmap
         * @param url2load the url of the Image
         */
        void onSuccess(String url2load, Bitmap bitmap);

        /**
         * Called if the Image Loading fails.
         *
         * @param url2load the url of the Image
         * @param messageException message of Exception
         * @param exception the Exception that occurred
         */
        void onFailure(String url2load, String messageException, Throwable exception);
    }
}
