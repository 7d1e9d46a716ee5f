/*
 * Watches ad views until each has been on screen enough for long enough, then sends the ad's
 * impression URLs and tells its controller. observeView queues one ImpressionModel per model and
 * view in trackingBuffer and starts the periodic pass. VisibilityTracker walks the buffer on each
 * pass, removes entries that fired or expired, and stops the schedule once the buffer is empty.
 * trackedModels records fired models, so observeView ignores them until clear() runs. Both the
 * pass and observeView's start call lock trackingBuffer, so a start cannot fall between the
 * emptiness check and the stop.
 */
package com.belbelix.es.androidsdk;

import android.text.TextUtils;
import android.view.View;

import com.belbelix.es.androidsdk.logging.BelbelixLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ImpressionManager {

    /**
     * Impression URL requests run here, off the tracker thread, with up to three running at once.
     */
    ExecutorService impressionExecutor = Executors.newFixedThreadPool(3);

    /**
     * Entries still waiting to fire. observeView keeps at most one entry per model id and one per
     * view object. This queue is also the lock shared by the pass and observeView.
     */
    ConcurrentLinkedQueue<ImpressionModel> trackingBuffer = new ConcurrentLinkedQueue<>();
    /**
     * Models whose impression already fired. observeView skips these until clear() empties the
     * list. The tracker thread adds to it while the UI thread reads it, so it is synchronized.
     */
    List<BaseModel> trackedModels = Collections.synchronizedList(new ArrayList<BaseModel>());

    /**
     * Delay in milliseconds between the end of one tracker pass and the start of the next. It is
     * read once from dynamic configuration when the class loads.
     */
    private static final Integer impressionManagerInterval = DynamicConfiguration.
            getIntFallbackToDefault("general", DynamicConfiguration.Settings.impressionManagerInterval);

    /**
     * Starts and stops the periodic pass. The constructor picks ScheduleExecutor.
     */
    IScheduleExecutor scheduleExecutor;

    public ImpressionManager() {
        scheduleExecutor = new ScheduleExecutor();
    }

    protected final Runnable VisibilityTracker = new Runnable() {
        @Override
        public void run() {
            synchronized (trackingBuffer) {
                for (Iterator<ImpressionModel> iterator = trackingBuffer.iterator(); iterator.hasNext(); ) {
                    boolean shouldRemove = false;
                    final ImpressionModel impressionModel = iterator.next();
                    // conditionsMet also starts or resets the entry's on-screen timer, so each
                    // pass moves that timer forward.
                    if (impressionModel.conditionsMet()) {
                        BaseModel baseModel = impressionModel.getModel();
                        if (baseModel == null) {
                            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not track impression for null baseModel");
                        } else if (baseModel.getImpressionUrls() != null && baseModel.getImpressionUrls().size() > 0) {
                            // impressionModel.model is the same object as baseModel here.
                            impressionExecutor.execute(new UrlTrackerThread(impressionModel.model.getImpressionUrls()));
                        } else if (!baseModel.hasVastTag()) {
                            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "Impression Urls Not Found ");
                        }
                        // The controller is held weakly and is null once collected. Exceptions are
                        // caught so that one failing controller does not end the pass for the
                        // remaining entries.
                        try {
                            BaseController controller = impressionModel.getController();
                            if (controller != null) {
                                controller.impressionRegistered(impressionModel.getView(), baseModel);
                            }
                        } catch (Exception e) {
                            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.WARN, "Cannot inform Controller for Impression ", e);
                        }
                        // The model is added even when no URL was sent, so a model without URLs
                        // still counts as visible and is not observed again.
                        trackedModels.add(baseModel);
                        shouldRemove = true;
                    }
                    // Expiry is checked after firing, so an entry that both fires and expires is
                    // removed only once.
                    if (impressionModel.isExpired()) {
                        shouldRemove = true;
                    }
                    if (shouldRemove) {
                        iterator.remove();
                    }
                }
                if (trackingBuffer.isEmpty()) {
                    // This cancels the schedule from inside a running pass. No further passes are
                    // scheduled until the next observeView starts it again.
                    scheduleExecutor.stop();
                }
            }
        }
    };


    /**
     * Stops the schedule, forgets fired models and drops pending entries, so any model can fire
     * again after this. Each step has its own try, so a failure in one does not skip the others.
     */
    void clear() {
        try {
            if (scheduleExecutor != null) {
                scheduleExecutor.stop();
            }
        } catch (Exception e) {
            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear scheduleExecutor", e);
        }
        try {
            if (trackedModels != null) {
                trackedModels.clear();
            }
        } catch (Exception e) {
            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear trackedModels", e);
        }
        try {
            if (trackingBuffer != null) {
                trackingBuffer.clear();
            }
        } catch (Exception e) {
            BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear trackingBuffer", e);
        }
    }

    /**
     * Matches by BaseModel.equals and only against models that fired since the last clear().
     */
    boolean isModelConsideredVisible(BaseModel baseModel) {
        return trackedModels.contains(baseModel);
    }


    /**
     * Returns early for a null model or view, an invalid model, or a model that already fired. It
     * then scans the buffer for an entry whose model id matches and an entry holding the same view
     * object. TextUtils.equals makes two null ids match.
     */
    public void observeView(BaseController controller, BaseModel baseModel, View adView, VisibilityConditions visibilityConditions) throws Exception {

        if (baseModel == null || adView == null || !baseModel.isValid() || trackedModels.contains(baseModel)) {
            return;
        }

        ImpressionModel sameModelContent = null;
        ImpressionModel sameView = null;

        for (ImpressionModel existingEntry : trackingBuffer) {
            if (TextUtils.equals(existingEntry.model.getId(), baseModel.getId())) {
                sameModelContent = existingEntry;
            }
            if (existingEntry.getView() == adView) {
                sameView = existingEntry;
            }
        }
        // If neither an id match nor a view match is found, a new entry is added. If one entry
        // matches both the id and the view, it is kept with its running timer and its old
        // conditions and controller. Otherwise both matches are replaced by one new entry, which
        // restarts its timer and expiry. Example: (A, V1) is queued and A is observed on V2; the
        // id match is (A, V1), there is no view match, so the queue ends with (A, V2).
        if (sameModelContent == null && sameView == null) {
            //new entry for both model and view
            trackingBuffer.add(new ImpressionModel(controller, baseModel, adView, visibilityConditions));
        } else if (sameModelContent == null || sameView == null || sameModelContent != sameView) {
            //there is an entry and it requires update
            // for one of the two objects model or view
            trackingBuffer.remove(sameModelContent);
            trackingBuffer.remove(sameView);
            trackingBuffer.add(new ImpressionModel(controller, baseModel, adView, visibilityConditions));
        }
        // Runs on every observation. start does nothing while the schedule is already running. It
        // waits for a tracker pass that is about to stop on an empty buffer, then starts again.
        synchronized (trackingBuffer) {
            scheduleExecutor.start();
        }
        BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.INFO, "Added Native Ad in Impression Manager queue");

    }

    /**
     * start begins repeated VisibilityTracker passes and stop ends them. Both are called many
     * times, so each must do nothing when it is already in the wanted state.
     */
    interface IScheduleExecutor {
        void start();

        void stop();
    }

    /**
     * Uses a one-thread scheduled pool. The first pass runs at once, and each later pass runs
     * impressionManagerInterval ms after the previous one ends.
     */
    class ScheduleExecutor implements IScheduleExecutor {

        ScheduledExecutorService scheduledService = Executors.newScheduledThreadPool(1);

        /**
         * Guards against a double start or a double stop. compareAndSet lets only one of two
         * racing callers act.
         */
        AtomicBoolean serviceStarted = new AtomicBoolean(false);

        ScheduledFuture<?> scheduledServiceFuture = null;

        @Override
        public void start() {
            if (!serviceStarted.get() && serviceStarted.compareAndSet(false, true)) {
                try {
                    scheduledServiceFuture = scheduledService.scheduleWithFixedDelay(VisibilityTracker
                            , 0, impressionManagerInterval, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    BelbelixLogger. BelbelixLog(BelbelixLogger.Levels.ERROR, "Could not start Impression Service", e);
                }
            }
        }

        @Override
        public void stop() {
            if (serviceStarted.get() && serviceStarted.compareAndSet(true, false)) {
                if (scheduledServiceFuture != null) {
                    // cancel(true) interrupts the pass if it is running on the pool thread. The
                    // pool itself stays alive for a later start.
                    scheduledServiceFuture.cancel(true);
                }
            }
        }
    }

    /**
     * Alternative to ScheduleExecutor. Each start launches a plain thread that runs a pass, then
     * sleeps 100 ms, and repeats until stop clears the flag.
     */
    class ScheduleExecutorAsyncTask implements IScheduleExecutor {
        Thread thread;

        boolean serviceStarted = false;

        @Override
        public void start() {
            if (!serviceStarted) {
                serviceStarted = true;
                thread = new Thread(runnableExecutor);
                thread.start();
            }
        }

        @Override
        public void stop() {
            if (serviceStarted) {
                serviceStarted = false;
                thread.interrupt();
            }
        }

        Runnable runnableExecutor = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    VisibilityTracker.run();
                    // After stop, the interrupt wakes the sleep and the exception is ignored. The
                    // loop then runs one more pass before this check ends it.
                    if (!serviceStarted) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
            }
        };
    }
}
