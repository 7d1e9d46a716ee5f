package com.belbelix.es.androidsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads images off the UI thread and caches them in memory. Each result goes to every ImageView
 * and listener waiting on that url, so one download per url is in flight at a time.
 */
public class ImageManager implements ImageLoadTask.ImageLoadTaskListener {

    /**
     * MAX BITMAP SIZE in bytes
     */
    private static final int MAX_BITMAP_SIZE = 2 * 1024 * 1024;

    /**
     * Maximum resolution based on screen resolution
     */
    protected static final int maxWidth;

    static {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        // Uses the shorter screen side, so the cap is the same in both orientations; 1080x1920
        // gives 1080.
        maxWidth = Math.min(width, height);
    }

    /**
     * Calculate sample size
     */
    public static int calculateInSampleSize(int imageWidth, int reqWidth) {
        // Returns the largest power of two that keeps the sampled width at or above reqWidth.
        // Example: 4000 wide, reqWidth 1080: halfWidth 2000; 2000 >= 1080 gives 2; 1000 < 1080
        // stops, so it returns 2 (2000 px wide).
        int inSampleSize = 1;
        if (imageWidth > reqWidth) {
            int halfWidth = imageWidth / 2;
            while (halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Get bitmap in memory size using sample technique for memory protection
     *
     * @param input input stream that contains data
     * @return decoded bitmap
     * @throws IOException if error occurs reading stream
     */
    public static Bitmap getBitmapUsingSampleTechnique(final InputStream input) throws IOException {

        Bitmap result = null;

        if (input != null) {

            // The whole stream is read into memory because it is decoded twice: bounds first, then
            // pixels.
            byte[] array = Utils.readStream(input);
            BitmapFactory.Options opts = new BitmapFactory.Options();

            opts.inJustDecodeBounds = true;
            // Only fills outWidth/outHeight; no pixel memory is allocated.
            BitmapFactory.decodeByteArray(array, 0, array.length, opts);

            opts.inSampleSize = ImageManager.calculateInSampleSize(opts.outWidth, maxWidth);

            // Estimates 4 bytes per pixel and doubles the sample size until the estimate is under
            // 2 MiB. Example: 2000x3000 at 2 gives 6,000,000 bytes, too big; at 4 it is 1,500,000,
            // so it stops.
            while (getMemBytes(opts) > MAX_BITMAP_SIZE) {
                opts.inSampleSize *= 2;
            }

            opts.inJustDecodeBounds = false;

            Bitmap b = BitmapFactory.decodeByteArray(array, 0, array.length, opts);

            if (b != null) {
                // Sampling only works in powers of two, so this scales exactly to maxWidth and
                // keeps the aspect ratio: 2000x3000 becomes 1080x1620.
                if (b.getWidth() > maxWidth) {
                    int width = maxWidth, height;
                    height = (int) ((double) b.getHeight() * width / b.getWidth());
                    result = Bitmap.createScaledBitmap(b, width, height, true);

                    // Only the scaled copy is kept; the larger decode is recycled.
                    b.recycle();
                } else {
                    result = b;
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    private static long getMemBytes(BitmapFactory.Options options) {
        return 4L * options.outWidth * options.outHeight / options.inSampleSize / options.inSampleSize;
    }

    CacheManager cacheManager;

    /**
     * A key present in either map means a download for that url is in flight.
     */
    protected HashMap<String, List<ImageLoadListener>> mCurrentImageLoaders = new HashMap<String, List<ImageLoadListener>>();
    /**
     * The weak set lets ImageViews be garbage-collected while they wait.
     */
    protected HashMap<String, Set<ImageView>> mCurrentImageViews = new HashMap<String, Set<ImageView>>();

    protected WeakReference<Bitmap> weakErrorImage = null;

    /**
     * Constructor
     *
     * @param context the context
     */
    public ImageManager(Context context) {
        cacheManager = new CacheManager(context);
    }


    protected void addImageView(String url2load, ImageView imageHolder) {
        if (mCurrentImageViews != null) {
            Set<ImageView> imageHolders;
            if (mCurrentImageViews.containsKey(url2load)) {
                imageHolders = mCurrentImageViews.get(url2load);
            } else {
                imageHolders = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());
            }

            // The tag holds the latest url asked for this view. updateAllImageViews only fills
            // views whose tag still matches, so an older download does not overwrite a reused
            // view.
            imageHolder.setTag(url2load);
            imageHolders.add(imageHolder);
            mCurrentImageViews.put(url2load, imageHolders);
        }
    }

    protected void addLoadListener(String url2load, ImageLoadListener imageLoadListener) {
        if (mCurrentImageLoaders != null) {
            // if there is already an imageLoaderListener, just add this one to the existing
            List<ImageLoadListener> loadListeners;
            if (mCurrentImageLoaders.containsKey(url2load)) {
                loadListeners = mCurrentImageLoaders.get(url2load);
            } else {
                // otherwise create a new list and store it in the hashmap with the respective url
                loadListeners = new ArrayList<ImageLoadListener>();
            }

            loadListeners.add(imageLoadListener);
            mCurrentImageLoaders.put(url2load, loadListeners);
        }
    }

    /**
     * Clear ImageManager (cache included)
     */
    public void clear() {
        // Afterwards loadImageInto does nothing, and callbacks from pending tasks find null maps
        // and skip their work.
        try {
            cacheManager = null;
            mCurrentImageLoaders.clear();
            mCurrentImageLoaders = null;
            mCurrentImageViews.clear();
            mCurrentImageViews = null;
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "ImageManager, clear", e);
        }
    }

    Bitmap getErrorImage() {
        // The placeholder is held weakly and decoded again after it has been collected.
        if (weakErrorImage == null || weakErrorImage.get() == null) {
            try {
                weakErrorImage = new WeakReference<Bitmap>(getBitmapUsingSampleTechnique(getClass().getResourceAsStream("assets/placeholder.png")));
            } catch (IOException e) {
                return null;
            }
        }
        return weakErrorImage.get();
    }

    /**
     * Loads image
     *
     * @param url2load url of the image to load
     */
    public void loadImageInto(String url2load) {
        loadImageInto(url2load, null, null);
    }

    /**
     * Loads image into a specific ImageView
     *
     * @param url2load   url of the image to load
     * @param imageHolder ImageView to present the loaded image
     */
    public void loadImageInto(String url2load, ImageView imageHolder) {
        loadImageInto(url2load, imageHolder, null);
    }

    /**
     * Loads image
     *
     * @param url2load        url of image to load
     * @param imageLoadListener add a callback listener responsible to inform when bitmap is loaded
     */
    public void loadImageInto(String url2load, ImageLoadListener imageLoadListener) {
        loadImageInto(url2load, null, imageLoadListener);
    }

    /**
     * Loads image
     *
     * @param url2load        url of image to load
     * @param imageHolder      ImageView to present the loaded image
     * @param imageLoadListener add a callback listener responsible to inform when bitmap is loaded
     */
    public void loadImageInto(String url2load, ImageView imageHolder, ImageLoadListener imageLoadListener) {
        if (cacheManager == null) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.INFO, "Cannot use ImageManager " + "After clear()");
            return;
        }

        // clear the previous image
        if (imageHolder != null) {
            // Cleared first so a reused view does not show its previous image while loading.
            imageHolder.setImageBitmap(null);
        }

        Bitmap cachedImage = cacheManager.getBitmapFromMemCache(url2load);
        if (cachedImage != null) {
            if (imageHolder != null) {
                // The tag names this url now, so a download still running for an older url
                // does not overwrite the view.
                imageHolder.setTag(url2load);
                imageHolder.setImageBitmap(cachedImage);
            }

            if (imageLoadListener != null) {
                imageLoadListener.imageHasLoaded(url2load, cachedImage);
            }
        } else {
            boolean foundTask = false;

            // Someone already waiting on this url means a task is running; this request only
            // registers and does not start another.
            if ((mCurrentImageLoaders != null && mCurrentImageLoaders.containsKey(url2load)) || (mCurrentImageViews != null && mCurrentImageViews
                    .containsKey(url2load))) {
                foundTask = true;
            }

            if (imageHolder != null && imageHolder.getParent() != null) {
                View parent;
                ProgressBar spinner = null;

                // The spinner is kept as the tag of the ImageView's parent. That parent is the
                // RelativeLayout wrapper after the first load.
                if (imageHolder.getParent() instanceof View) {
                    parent = (View) imageHolder.getParent();
                    Object object = parent.getTag();
                    if (object instanceof ProgressBar) {
                        spinner = (ProgressBar) object;
                    }
                }

                if (spinner == null) {
                    spinner = (ProgressBar) replaceImageViewByAddingSpinner(imageHolder);
                    ((View) imageHolder.getParent()).setTag(spinner);
                }
                spinner.setVisibility(View.VISIBLE);

                addImageView(url2load, imageHolder);
            }

            if (imageLoadListener != null) {
                // a call for this image has been triggered
                addLoadListener(url2load, imageLoadListener);
            }

            if (!foundTask) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // From API 11 plain execute() runs tasks one after another; the thread pool
                    // lets several images download in parallel.
                    new ImageLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url2load);
                } else {
                    new ImageLoadTask(this).execute(url2load);
                }
            }
        }
    }

    /*
     * @see com.belbelix.es.androidsdk.ImageLoadTask.ImageLoadTaskListener#onFailure(java.lang.String, java.lang.String, java.lang.Throwable)
     */
    @Override
    public void onFailure(String url2load, String messageException, Throwable exception) {
        // Listeners get imageFailedToLoad, views get the placeholder, and nothing is cached, so a
        // later request retries.
        updateAllLoadListener(url2load, null);
        updateAllImageViews(url2load, getErrorImage());
        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not load image", exception, "url", url2load);
    }

    /*
     * @see com.belbelix.es.androidsdk.ImageLoadTask.ImageLoadTaskListener#onSuccess(java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onSuccess(String url2load, Bitmap bitmap) {
        if (cacheManager != null) {
            // Cached before notifying, so requests made from inside callbacks hit the cache.
            cacheManager.addBitmapToMemoryCache(url2load, bitmap);
        }

        updateAllLoadListener(url2load, bitmap);
        updateAllImageViews(url2load, bitmap);
    }

    /**
     * Puts a RelativeLayout in the ImageView's place, at the same index with the same layout
     * params. It holds the spinner and the image, both centred. Returns null if the view has no
     * parent.
     */
    public View replaceImageViewByAddingSpinner(ImageView imageHolder) {
        View spinner = null;
        if (imageHolder != null) {
            ViewGroup container = (ViewGroup) imageHolder.getParent();
            if (container != null) {
                Context context = imageHolder.getContext();
                int indexOfChild = container.indexOfChild(imageHolder);
                ViewGroup.LayoutParams lp = imageHolder.getLayoutParams();

                container.removeView(imageHolder);

                RelativeLayout rl = new RelativeLayout(context);

                try {
                    spinner = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                } catch (Exception e) {
                    spinner = new ProgressBar(context);
                }

                RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                rl.addView(spinner, spinnerParams);

                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                rl.setLayoutParams(lp);

                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(lp.width, lp.height);
                imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                rl.addView(imageHolder, imageViewParams);

                container.addView(rl, indexOfChild);

                rl.requestLayout();
                // The wrapper takes no id, so findViewById with the image's id still finds the
                // ImageView while it loads.
            }
        }
        return spinner;
    }

    /**
     * Updates all ImageViews that are waiting for the specified url.
     *
     * @param url2load url of image to load
     * @param result   Bitmap to show in the waiting ImageViews
     */
    protected void updateAllImageViews(String url2load, Bitmap result) {
        if (mCurrentImageViews != null) {
            if (mCurrentImageViews.containsKey(url2load)) {
                Set<ImageView> imageHolders = mCurrentImageViews.get(url2load);

                Iterator<ImageView> iterator = imageHolders.iterator();
                ImageView target;

                while (iterator.hasNext()) {
                    target = iterator.next();
                    if (target != null) {
                        try {
                            // Skips views whose tag now names another url.
                            if (target.getTag() != null && TextUtils.equals((String) target.getTag(), url2load)) {
                                target.setImageBitmap(result);
                                updateImageViewByRemovingSpinner(target);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Removing the key marks the url as no longer in flight, so the next miss starts a
                // new task.
                mCurrentImageViews.remove(url2load);
            }
        }
    }

    /**
     * Updates all ImageLoadListener that are waiting for the specific url
     *
     * @param url2load url of image to load
     * @param result   Bitmap after loading
     */
    protected void updateAllLoadListener(String url2load, Bitmap result) {
        if (mCurrentImageLoaders != null) {
            // if hashmap contains the loaderListener for the specific url
            if (mCurrentImageLoaders.containsKey(url2load)) {

                // then keep the list in a temp list and iterate asserting all due listeners informed
                List<ImageLoadListener> tempLoadListeners = mCurrentImageLoaders.get(url2load);
                Iterator<ImageLoadListener> iterator = tempLoadListeners.iterator();
                ImageLoadListener listener = null;

                while (iterator.hasNext()) {
                    listener = iterator.next();
                    try {
                        if (result != null) {
                            listener.imageHasLoaded(url2load, result);
                        } else {
                            listener.imageFailedToLoad(url2load);
                        }
                    } catch (Exception e) {
                        BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR, "ImageLoadListener failed", e, "url", url2load);
                    }

                }

                // Listeners fire once; the next request for this url registers again.
                mCurrentImageLoaders.remove(url2load);
            }
        }
    }

    /**
     * Undoes replaceImageViewByAddingSpinner. It puts the ImageView back at the wrapper's index
     * with the wrapper's layout params. It does nothing unless the parent is a RelativeLayout
     * inside a ViewGroup.
     */
    public void updateImageViewByRemovingSpinner(ImageView imageHolder) {
        if (imageHolder != null) {
            ViewGroup container = (ViewGroup) imageHolder.getParent();

            if (container instanceof RelativeLayout) {

                RelativeLayout relativeLayout = (RelativeLayout) container;

                ViewParent parent = relativeLayout.getParent();

                if (parent instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) parent;

                    int indexOfChild = group.indexOfChild(relativeLayout);
                    ViewGroup.LayoutParams lp = relativeLayout.getLayoutParams();

                    group.removeView(relativeLayout);

                    relativeLayout.removeView(imageHolder);
                    group.addView(imageHolder, indexOfChild, lp);
                    group.requestLayout();
                }
            }
        }
    }

}
