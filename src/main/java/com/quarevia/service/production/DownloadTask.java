/*
 * Downloads a product's content archives and unpacks them as a JavaFX Task, with a download thread
 * and an unpack thread running at the same time and handing finished archives over through a
 * bounded queue. call() checks disk space and prepares totals and directories through
 * prepareDownload and prepareUnpack. It then runs both workers through
 * downloadAndUnpackInterleaved, lets the installation handler finish, and posts a result message
 * to the parent service. Progress is kept in totalLength and totalDone: downloaded bytes and
 * unpacked compressed bytes each count for half, and addProfile turns byte counts into a smoothed
 * rate and time remaining. Each content's status is saved through the parent so a paused task can
 * resume, and the finished latch lets other threads wait until the task has stopped.
 */
package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Content;
import com.quarevia.model.Product;
import com.quarevia.service.DownloadService;
import com.quarevia.service.InstallationHandler;
import com.quarevia.service.InstallerService;
import com.quarevia.util.MD5Checksum;
import com.quarevia.util.ProgressMessageFormatter;
import com.quarevia.util.ProgressState;
import com.quarevia.util.RingFilter;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Its Boolean result comes from the two workers and then, unless the task is cancelled or the
 * parent terminated, from the handler's postUnpack.
 */
public class DownloadTask extends Task<Boolean> {

    private static final Logger LOG = LogManager.getLogger(DownloadTask.class.getName());
    private DownloadService downloadService;
    private final InstallerService.InstallationType installationType;
    private static final int UNPACK_BUFFER_SIZE = 1024 * 1024;
    
    // Retry configuration for stream downloads
    private static final int RETRIES = Integer.MAX_VALUE;  // Keep retrying indefinitely
    /**
     * Multiplied by 1000 and by the retry index in downloadWorker, so waits grow in 5 second steps
     * until MAX_RETRY_DELAY caps them at 60 seconds.
     */
    private static final int WAIT_BEFORE_RETRY = 5; // 5 seconds
    private static final int MAX_RETRY_DELAY = 60000; // 60 seconds
    private static final int METER_THRESHOLD = 1000000;
    private static final double NANOS_PER_SECOND = 1e9;
    /**
     * addProfile computes no rate until this many nanoseconds have passed since the last reset, so
     * short bursts are pooled into a longer sample.
     */
    private static final long MIN_ELAPSED_TIME_NANOS = 500_000_000; // 0.5 seconds - ensures stable metering
    
    private final InstallerServiceImpl parent;
    /**
     * Static, so rates from every DownloadTask in the process pass through this one shared
     * RingFilter instance.
     */
    static final RingFilter filter = new RingFilter(20);
    /**
     * The listener currently attached to progressProperty, kept so setListener can detach it
     * before attaching another.
     */
    private ChangeListener listener;
    private final Product product;
    private final File directory;
    private final InstallationHandler handler;
    /**
     * Set by prepareUnpack; it is the target for extracted entries and the base that symbolic
     * links must stay inside.
     */
    private File unpackDirectory;
    /**
     * Becomes true in call once the parent-termination check has passed; cancelled() uses it to
     * tell whether call got that far.
     */
    private boolean started;
    /**
     * totalLength is the sum of unfiltered content lengths; totalDone counts downloaded bytes at
     * half weight plus unpacked compressed bytes at half weight, so a fully processed content adds
     * roughly its whole length.
     */
    private long totalLength;
    private long totalDone;
    /**
     * Bytes counted by addProfile since profileStartTime; both are reset each time a rate is
     * computed.
     */
    private long profileCounter = 0L;
    private long profileStartTime = System.nanoTime();
    
    // Interleaved mode fields
    private BlockingQueue<Content> readyForUnpack;
    /**
     * Each executor has one daemon thread; both are created in downloadAndUnpackInterleaved and
     * ended in its finally block.
     */
    private ExecutorService downloadExecutor;
    private ExecutorService unpackExecutor;
    /**
     * Volatile because the download thread sets it and the unpack thread reads it to know when an
     * empty queue means no more work will arrive.
     */
    private volatile boolean downloadComplete;
    private volatile boolean unpackComplete;
    private long downloadDone;
    private long unpackDone;
    
    /**
     * Counted down when call ends, or in cancelled() when call never set started, releasing
     * awaitFinished callers.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * When true, the task is being thrown away: cancelled() skips saving state, and call reports
     * cancelled instead of paused.
     */
    private volatile boolean discarding = false;
    /**
     * When true, call leaves the disk-space message in place instead of replacing it with the
     * paused text.
     */
    private volatile boolean pausedForDiskSpace = false;

    
    /**
     * Only stores its inputs and looks up the product's handler; totals are recomputed later by
     * prepareDownload.
     */
    public DownloadTask(InstallerServiceImpl parent, Product product, File directory, InstallerService.InstallationType installationType) {

        this.parent = parent;
        this.product = product;
        this.directory = directory;

        totalDone = 0;
        totalLength = 0;
        started = false;
        this.installationType = installationType;
        
        this.handler = parent.lookupHandler(product);
    }
    
    public InstallerServiceImpl getParent() { return parent; }
    public Product getProduct() { return product; }
    public InstallerService.InstallationType getInstallationType() { return installationType; }
    
    public long getTotalLength() { return totalLength; }
    public void setTotalLength(long totalLength) { this.totalLength = totalLength; }
    public long getTotalDone() { return totalDone; }
    public void setTotalDone(long totalDone) { this.totalDone = totalDone; }
    public void addTotal(long contentLength) { totalLength += contentLength; }
    /**
     * Counts only half the length because the other half is credited as the archive's entries are
     * unpacked in addTotalDone; for example, 200 MB downloaded moves totalDone by 100 MB.
     */
    public void addDone(long contentLength) { totalDone += contentLength / 2; }
    
    /**
     * Persists the product's state through the parent; called after each download attempt and when
     * a task is paused.
     */
    public void saveState() { parent.saveState(directory, product); }
    public void setDiscarding(boolean discarding) { this.discarding = discarding; }
    public void setPausedForDiskSpace(boolean pausedForDiskSpace) { this.pausedForDiskSpace = pausedForDiskSpace; }
    /**
     * Waits up to the timeout for the finished latch; returns false on timeout or interrupt, and
     * restores the interrupt flag in the latter case.
     */
    public boolean awaitFinished(long timeout, TimeUnit unit) {
        try {
            return finished.await(timeout, unit);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
    
    /**
     * Detaches the previous listener before attaching the new one, so at most one listener from
     * this method is on progressProperty at a time.
     */
    public void setListener(ChangeListener listener) {
        if (this.listener != null) progressProperty().removeListener(this.listener);
        progressProperty().addListener(listener);
        this.listener = listener;
    }
    
    /**
     * Restarts the rate window; bytes counted before this call no longer feed the next rate.
     */
    public void startProfiling() {
        this.profileCounter = 0L;
        this.profileStartTime = System.nanoTime();
    }
    
    /**
     * Called with byte increments as data arrives and with -1 to force a rate at end of file. For
     * example, 2,000,000 bytes counted over 1,000,000,000 ns give a raw rate of 2,000,000 bytes
     * per second, which the shared filter then smooths.
     */
    public void addProfile(long inc) {
        if (inc != -1) {
            profileCounter += inc;
            
            // Update progress immediately so UI consumers (such as LocationChoice)
            // receive the latest totals even if no files complete soon.
            synchronized (this) {
                // Synchronized on the task, the same lock used by addTotalDone and setProgress,
                // because the unpack thread updates totalDone concurrently.
                totalDone += inc / 2;
            }
        }
        // Calculate the rate:
        // - after roughly 1 MB of data has been counted, OR
        // - when called with -1 (end of file) for final rate calculation
        // But only calculate if enough time has elapsed (MIN_ELAPSED_TIME_NANOS) to ensure stable metering
        boolean shouldCalculate = (inc == -1 || profileCounter > 990000L);
        // The 990000-byte trigger fires roughly every megabyte; a -1 call triggers even when
        // little data was counted.
        if (shouldCalculate) {
            long thisTime = System.nanoTime();
            long elapsedTime = thisTime - profileStartTime;
            
            // Only calculate rate if enough time has elapsed for stable metering
            if (elapsedTime >= MIN_ELAPSED_TIME_NANOS) {
                // Elapsed time is at least 0.5 s here, so the division is never by zero.
                double rate = (NANOS_PER_SECOND * profileCounter) / elapsedTime;
                rate = filter.filter(rate);
                
                // Recalculate remaining time based on current bytes remaining and bytes remaining to write
                // This ensures the time remaining is always accurate based on current progress
                double seconds = (getTotalLength() - getTotalDone() + getParent().getLengthScheduled()) / rate;
                // Bytes still to do on this task plus bytes the parent has scheduled, divided by
                // the rate; for example, 300,000,000 bytes left at 2,000,000 bytes/s give 150 s.
                if (seconds < 0.0) seconds = 0.0;  // Prevent negative time remaining
                // The cast truncates to whole seconds; 3725 seconds format as 1:02 h, since hours
                // are secs/3600 and minutes are (secs % 3600)/60.
                long secs = (long)seconds;
                
                getParent().setRemaining(String.format("%d:%02d h, %s/s", 
                        secs/3600, (secs % 3600)/60, Utils.readableFileSize((long)rate)));
                
                // Update progress and message immediately so UI refreshes while idle.
                setProgress(getTotalDone(), getTotalLength());
                updateProgressMessage(rate);
                
                // Reset counters for next calculation period
                profileStartTime = thisTime;
                // Resetting only inside the elapsed-time branch keeps bytes accumulating across
                // calls that came too soon.
                profileCounter = 0L;
            }
            // If elapsed time is too short, keep accumulating bytes for a more accurate rate calculation
        }
    }
    
    /**
     * Update the progress message with download percentage, speed, and ETA.
     */
    private void updateProgressMessage(double speedBytesPerSecond) {
        // Builds a ProgressState for the global Services holder instead of a text message. The
        // percentage is rounded, so 250 of 1000 bytes gives 25, and a zero total gives 0.
        long done = getTotalDone();
        long total = getTotalLength();
        
        // Calculate percentage
        int progressPercent = total > 0 ? (int) Math.round((done * 100.0) / total) : 0;
        
        // Convert speed to MB/s for formatting
        double speedMBps = speedBytesPerSecond / (1024.0 * 1024.0);
        
        // Calculate remaining bytes and ETA
        long remaining = total - done;
        // The speed goes to the formatter in MiB per second (bytes divided by 1,048,576), together
        // with the remaining byte count.
        int etaSeconds = ProgressMessageFormatter.calculateETA(remaining, speedMBps);
        
        // Emit progress state instead of formatted message
        com.quarevia.installer.Services.setProgressState(new ProgressState(
            product,
            product.getTitle(),
            "download.installing",
            progressPercent,
            done,
            total,
            speedBytesPerSecond,
            etaSeconds
        ));
    }
    
    /**
     * If call never reached started, this makes the addRemaining adjustment call would have made
     * and releases the latch itself, because call's finally block is not guaranteed to have run.
     */
    @Override
    protected void cancelled() {
        super.cancelled();
        if (!started) {
            parent.addRemaining(-product.getTotalSize());
            finished.countDown();
        }

        // Only save state if we're pausing (not discarding)
        if (!discarding) {
            try {
                // Saving records each content's status, so a later run skips contents at status 3,
                // queues those at status 2 for unpacking and downloads the rest.
                saveState();
                LOG.debug("Saved download state for paused task: " + product.getTitle());
            } catch (Exception ex) {
                LOG.error("Error saving state when pausing download: " + product.getTitle(), ex);
            }
        }
    }
    
    @Override
    protected Boolean call() throws Exception {
        try {
            // Use StreamDownloadService for the downloads
            downloadService = new StreamDownloadService(this);

            // Returning here leaves started false, so a later cancelled() still adjusts the
            // parent's remaining size.
            if (parent.isTerminated()) {
                return false;
            }

            started = true;
            
            // Check disk space before starting download
            if (!Utils.checkDiskSpace(product, directory, installationType)) {
                // This check fails before any files are touched; the message goes to the parent,
                // and the task ends false without subtracting the product's size from the parent's
                // remaining total.
                String errorMessage = Utils.getDiskSpaceErrorMessage(product, directory, installationType);
                parent.setMessage(errorMessage);
                LOG.error("Insufficient disk space to start download: " + product.getTitle());
                return false;
            }

            // Set initial progress message
            com.quarevia.installer.Services.setProgressState(new ProgressState(product, product.getTitle(),
                    "download.installing", 0, 0, getTotalLength(), 0.0, 0));
            
            // Subtracts this product's total size from the parent's remaining figure once the task
            // is committed to run.
            parent.addRemaining(-product.getTotalSize());
            
            Thread current = Thread.currentThread();
            // Renames the pool thread for logs; the worker threads carry their own names.
            current.setName("Download-"+product.getTitle());
            
            // Prepare for interleaved download and unpack
            prepareDownload();
            // prepareDownload must run first because it may reset contents and set statuses, and
            // prepareUnpack's space check sums only contents still below status 3.
            prepareUnpack();
            
            // Start both workers in parallel
            boolean result = downloadAndUnpackInterleaved();
            
            // postUnpack is skipped on failure, cancellation or termination, so a paused product
            // is not finalized.
            if (result && !isCancelled() && !parent.isTerminated())
                result = handler.postUnpack(product, directory, unpackDirectory, installationType);

            // Removes the unpack directory only when nothing was extracted into it.
            if (unpackDirectory != null && unpackDirectory.exists() && unpackDirectory.list().length == 0)
                unpackDirectory.delete();

            if (isCancelled()) {
                // Don't overwrite disk space message if it was set during unpack
                if (!pausedForDiskSpace) {
                    parent.setMessage(Translater.get(discarding ? "download.cancelled" : "download.paused", product.getTitle()));
                }
            } 
            else if (!result) {
                // Failure and success both remove the product's log file through the parent; a
                // cancelled task keeps it.
                parent.setMessage(Translater.get("download.failed", product.getTitle()));
                parent.removeLogFile(product);
            }
            else {
                // Products with an installer get the download-complete message; others get
                // installation-complete.
                if (product.getInstaller() != null)
                    parent.setMessage(Translater.get("download.complete", product.getTitle()));
                else
                    parent.setMessage(Translater.get("download.installation-complete", product.getTitle()));

                parent.removeLogFile(product);
            }

            // Clear progress state when task completes
            com.quarevia.installer.Services.setProgressState(null);
            return result;
        } catch (InterruptedException e) {
            // An interrupt ends the task with false and restores the interrupt flag for the pool
            // thread.
            LOG.info("Download task interrupted: " + product.getTitle());
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            // Other exceptions are logged and rethrown, so the Task ends in the failed state.
            LOG.error("Handled unexpected exception", e);
            throw e;
        } finally {
            // Runs on every exit from call, releasing awaitFinished callers.
            finished.countDown();
        }
    }
    
    /**
     * Synchronized with addTotalDone and with addProfile's totalDone update, so progress values
     * change under one lock.
     */
    public synchronized void setProgress(double progress, double total) {
        updateProgress(progress, total);
    }

    public synchronized void setMessage(String message) {
            updateMessage(message);
    }
    
    /**
     * Matches the extensions anywhere in the absolute path, not only at the end, so every file
     * inside a directory named x.app counts, as does a name like setup.exe.txt.
     */
    private boolean isExecutable(File destinationFile) {
        return destinationFile.getAbsolutePath().contains(".exe") ||
                destinationFile.getAbsolutePath().contains(".msi") ||
                destinationFile.getAbsolutePath().contains(".pkg") ||
                destinationFile.getAbsolutePath().contains(".mpkg") ||
                destinationFile.getAbsolutePath().contains(".app");
    }
    /**
     * Example: with exclude ".pdf,README.txt", a path containing .pdf anywhere is excluded, and a
     * file named readme.TXT is excluded because plain tokens compare the file name ignoring case.
     */
    private boolean isExcluded(Content content, File destinationFile) {
        if (content.getExclude() == null) return false;
        // Tokens are split on commas and not trimmed, so a space after a comma becomes part of the
        // next token and keeps it from matching.
        StringTokenizer st = new StringTokenizer(content.getExclude(), ",");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            if (e.startsWith(".")) {
                if (destinationFile.getAbsolutePath().contains(e))
                    return true;
            }
            else if (destinationFile.getName().equalsIgnoreCase(e)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Download and unpack phases run in parallel as a producer-consumer pattern.
     * Downloads complete files and adds them to a queue for immediate unpacking.
     */
    private boolean downloadAndUnpackInterleaved() throws Exception {
        // Blocks the task thread until both workers return. The result is the AND of both worker
        // results; an exception from either future, or an interrupt of this thread, gives false.
        LOG.info("Starting interleaved download and unpack for " + product.getTitle());
        
        // Initialize queue and executors
        readyForUnpack = new LinkedBlockingQueue<>(Config.interleavedQueueCapacity);
        // Daemon threads, so neither worker keeps the JVM alive.
        downloadExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Download-" + product.getTitle());
            t.setDaemon(true);
            return t;
        });
        unpackExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Unpack-" + product.getTitle());
            t.setDaemon(true);
            return t;
        });
        
        // Flags and counters are cleared before either worker is submitted, because the unpack
        // loop's exit depends on downloadComplete.
        downloadComplete = false;
        unpackComplete = false;
        downloadDone = 0;
        unpackDone = 0;
        
        try {
            // Start download and unpack workers in parallel
            Future<Boolean> downloadFuture = downloadExecutor.submit(this::downloadWorker);
            Future<Boolean> unpackFuture = unpackExecutor.submit(this::unpackWorker);
            
            // Wait for both to complete
            boolean downloadResult = downloadFuture.get();
            // The download future is awaited first. The unpack loop ends only after
            // downloadComplete is set and the queue is drained, or on cancellation.
            boolean unpackResult = unpackFuture.get();
            
            return downloadResult && unpackResult;
        } catch (InterruptedException ex) {
            LOG.info("Download cancelled by user");
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception ex) {
            LOG.error("Error in interleaved download/unpack", ex);
            return false;
        } finally {
            // The executors are shut down on every path, including errors.
            shutdownExecutors();
        }
    }
    
    /**
     * Each executor gets an orderly shutdown and up to 30 seconds to finish, after which
     * shutdownNow interrupts its thread. An interrupt while waiting also forces shutdownNow and
     * re-sets the flag. The waits run one after the other, so this can take up to 60 seconds.
     */
    private void shutdownExecutors() {
        if (downloadExecutor != null) {
            downloadExecutor.shutdown();
            try {
                if (!downloadExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                    downloadExecutor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                downloadExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        if (unpackExecutor != null) {
            unpackExecutor.shutdown();
            try {
                if (!unpackExecutor.awaitTermination(30, TimeUnit.SECONDS)) {
                    unpackExecutor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                unpackExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Download worker - downloads files and adds them to queue for unpacking.
     */
    private Boolean downloadWorker() {
        try {
            LOG.info("Download worker started for " + product.getTitle());
            boolean result = true;
            
            // Walks the contents in order: status below 2 is downloaded, status 2 is queued for
            // unpacking as it is, and higher statuses are skipped.
            for (Content content : product.getContents()) {
                if (isCancelled() || parent.isTerminated()) {
                    LOG.info("Download worker cancelled");
                    break;
                }
                
                // Download content if not already complete
                if (content.getStatus() < 2) {
                    // RETRIES is Integer.MAX_VALUE, so attempts stop only on COMPLETE, on a
                    // CANCELLED or ERROR result, on an interrupted wait, or when the task is
                    // cancelled or the parent terminated.
                    boolean contentDownloaded = false;
                    
                    // Retry loop for this content
                    for (int retry = 0; retry < RETRIES && !contentDownloaded && !isCancelled() && !parent.isTerminated(); retry++) {
                        // Set retry attempt if using StreamDownloadService
                        if (downloadService instanceof StreamDownloadService) {
                            ((StreamDownloadService) downloadService).setRetryAttempt(retry + 1);
                        }
                        
                        // A URLSigner is passed only when URLSigner.privateKey is set; otherwise
                        // the service gets null.
                        DownloadService.DownloadResult r = downloadService.download(directory, content, URLSigner.privateKey != null ? new URLSigner() : null);
                        
                        // COMPLETE queues the content; CANCELLED and ERROR end this content and
                        // the whole worker; any other result waits and tries again.
                        if (r == DownloadService.DownloadResult.COMPLETE) {
                            contentDownloaded = true;
                            
                            // Mark as ready for unpacking and add to queue for consumer thread
                            try {
                                // Use a timeout to prevent indefinite blocking if unpack worker is stuck
                                boolean added = readyForUnpack.offer(content, 10, TimeUnit.MINUTES);
                                // offer blocks while the queue holds
                                // Config.interleavedQueueCapacity items. The loop repeats
                                // ten-minute waits until space appears or the task is stopped, and
                                // in that case the content is not queued.
                                while (!added && !isCancelled() && !parent.isTerminated()) {
                                    LOG.warn("Queue full after 10 minutes - unpack worker may be stuck for: " + content.getFileName());
                                    // Keep waiting: a stopped task leaves the content downloaded, to be unpacked on resume
                                    added = readyForUnpack.offer(content, 10, TimeUnit.MINUTES);
                                }
                                LOG.debug("Queued content for unpacking: " + content.getFileName());
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                LOG.warn("Interrupted while queuing content", ex);
                                result = false;
                                break;
                            }
                        } else if (r == DownloadService.DownloadResult.CANCELLED || 
                                   r == DownloadService.DownloadResult.ERROR) {
                            result = false;
                            break;
                        } else {
                            // Partial or failed - retry with a linearly growing, capped delay
                            int retryWait = Math.min(WAIT_BEFORE_RETRY * 1000 * retry, MAX_RETRY_DELAY);
                            // retry starts at 0, so the first retry follows at once; waits are
                            // then 0, 5000 and 10000 ms and so on, reaching the 60000 ms cap at
                            // retry 12.
                            try {
                                Thread.sleep(retryWait);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                // An interrupted wait leaves contentDownloaded false, so the
                                // content is reported as failed below.
                                break;
                            }
                        }
                        
                        // State is saved after every attempt, including the successful one, so
                        // progress survives a pause.
                        saveState();
                    }
                    
                    if (!contentDownloaded) {
                        LOG.error("Failed to download content after retries: " + content.getFileName());
                        result = false;
                    }
                }
                else if (content.getStatus() == 2) {
                    // Downloaded before but not unpacked yet (paused during the unpack)
                    readyForUnpack.put(content);
                }
                
                // The worker stops after the first failed content, and the remaining contents are
                // not attempted.
                if (!result || parent.isTerminated() || isCancelled()) {
                    break;
                }
            }
            
            // Signal that download is complete
            downloadComplete = true;
            LOG.info("Download worker completed, result: " + result);
            return result;
        } catch (Exception ex) {
            LOG.error("Error in download worker", ex);
            // The flag is set on the error path too, so the unpack loop can still end.
            downloadComplete = true;
            return false;
        }
    }
    
    /**
     * Unpack worker - unpacks files as they become available from the download queue.
     */
    private Boolean unpackWorker() {
        try {
            LOG.info("Unpack worker started for " + product.getTitle());
            boolean result = true;
            
            // Keeps running while downloads may still arrive or items remain queued;
            // downloadComplete is set only after the last put, so nothing queued is missed.
            while (!downloadComplete || !readyForUnpack.isEmpty()) {
                if (isCancelled() || parent.isTerminated()) {
                    LOG.info("Unpack worker cancelled");
                    break;
                }
                
                try {
                    // Poll for content with timeout to allow checking downloadComplete flag
                    Content content = readyForUnpack.poll(1, TimeUnit.SECONDS);
                    // A null from the one-second poll just loops, so the exit condition and
                    // cancellation are checked again.
                    if (content == null) {
                        continue; // Timeout - check if download is complete
                    }
                    
                    LOG.debug("Unpacking content: " + content.getFileName());
                    boolean unpackResult = unpack(content);
                    // A failed unpack marks the worker's result false, but the loop goes on to the
                    // next queued content.
                    if (!unpackResult) {
                        LOG.error("Failed to unpack content: " + content.getFileName());
                        result = false;
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LOG.warn("Unpack worker interrupted", ex);
                    break;
                } catch (DiskFullException ex) {
                    // A disk-full error stops the worker and leaves later queued contents
                    // unprocessed.
                    LOG.error("Disk full in unpack worker, stopping unpack", ex);
                    result = false;
                    break;
                } catch (Exception ex) {
                    // Any other exception is logged and counted as a failure without ending the
                    // loop.
                    LOG.error("Error unpacking content", ex);
                    result = false;
                    // Continue with next file
                }
            }
            
            unpackComplete = true;
            LOG.info("Unpack worker completed, result: " + result);
            return result;
        } catch (Exception ex) {
            LOG.error("Error in unpack worker", ex);
            unpackComplete = true;
            return false;
        }
    }
    
    /**
     * Prepares the download directory and handler, then recomputes totalLength and totalDone from
     * the content statuses. Example: contents of 100, 200 and 300 MB with statuses 0, 2 and 3 give
     * totalLength 600 MB and totalDone 0 + 100 + 300 = 400 MB.
     */
    private void prepareDownload() {
        directory.mkdirs();
        
        // A null installation type skips handler preparation entirely. REINSTALL and RELOCATE
        // first reset the download through the installer service, UPDATE keeps prior state, and
        // other types only call prepareInstall without saving.
        if (null != installationType) switch (installationType) {
            case REINSTALL:
                Services.installerService.resetDownload(product);
                handler.prepareInstall(product, directory);
                parent.saveState(directory, product);
                break;
            case RELOCATE:
                Services.installerService.resetDownload(product);
                handler.prepareRelocate(product, directory);
                parent.saveState(directory, product);
                break;
            case UPDATE:
                handler.prepareUpdate(product, directory);
                parent.saveState(directory, product);
                break;
            default:
                handler.prepareInstall(product, directory);
                break;
        }

        // Totals restart from zero here, discarding anything accumulated earlier.
        totalLength = 0L;
        totalDone = 0L;

        for (Content content : product.getContents()) {
            // Clears any earlier per-content cancel flag, which unpack checks before and during
            // extraction.
            content.setCancelled(false);
            
            // Content the handler filters out for this installation type is marked status 3 and
            // left out of both totals, so the download worker skips it.
            if (handler.filterContent(product, content, installationType)) {
                content.setStatus(3);
            }
            else {
                addTotal(content.getLength());
                if (content.getStatus() == 2) 
                    addDone(content.getLength());
                else if (content.getStatus() >= 3)
                    totalDone += content.getLength();
            }

        }

    }
    
    /**
     * Chooses and creates the unpack directory: the product's existing location if it has one,
     * otherwise a product-named folder under the download directory.
     */
    private void prepareUnpack() {

        // note that in case of updates there may already be a directory on disk
        unpackDirectory = product.getLocation().getDirectory();

        if (unpackDirectory == null) {
            unpackDirectory = new File(directory, product.getProductDirName());
        }
        unpackDirectory.mkdirs();

        // Clears the remaining-time text before work begins.
        parent.setRemaining("");

        // check against the size of what is still to be unpacked
        long lengthToUnpack = 0L;
        // Sums the archive lengths of contents not yet at status 3, which is the compressed size,
        // not the unpacked size.
        for (Content content : product.getContents())
            if (content.getStatus() < 3) lengthToUnpack += content.getLength();

        // A shortfall only posts a message; the task continues, and unpack makes its own check for
        // each archive.
        if (lengthToUnpack > unpackDirectory.getUsableSpace()) {
            String message = Translater.get("disk-space.insufficient.short", 
                    product.getTitle(), 
                    Utils.readableFileSize(lengthToUnpack),
                    Utils.readableFileSize(unpackDirectory.getUsableSpace()), 
                    unpackDirectory.getAbsolutePath());
            parent.setMessage(message);
        }

    }
    
    /**
     * Extracts one downloaded archive into unpackDirectory, crediting progress per file and
     * setting the content's status. Success sets 3 and deletes the archive; running out of disk
     * keeps the archive at 2 and pauses all downloads; other failures set -2 and delete the
     * archive; a file that cannot be created may leave -1. Returns true only when neither the task
     * nor the content is cancelled and the status is not -1.
     */
    protected boolean unpack(Content content) throws Exception {

        // A cancelled content is not touched and counts as failed.
        if (content.isCancelled()) return Boolean.FALSE;

        long start = System.currentTimeMillis();
        Thread current = Thread.currentThread();
        // The unpack thread is renamed per content for logs.
        current.setName("Unpack-"+content.getTitle());
        File downloadFile;
        
        // Unzip/unpack all files that we downloaded.
        downloadFile = new File(directory, content.getFileName());
        LOG.info(String.format("Unpacking %s", downloadFile.getName()));
        // The archive's size on disk, used only for the speed figure logged at the end.
        long length = downloadFile.length();
        
        // Check available disk space before starting unpack
        long estimatedUnpackedSize = estimateUnpackedSize(content);
        long availableSpace = unpackDirectory.getUsableSpace();
        // Required space is the estimated uncompressed size plus Config's disk-space buffer; for
        // example, a 2 GB estimate with a 1 GB buffer needs 3 GB free.
        long requiredSpace = estimatedUnpackedSize + Config.getDiskSpaceBufferBytes();
        
        if (availableSpace < requiredSpace) {
            LOG.warn("Insufficient disk space for unpack: need " + Utils.readableFileSize(requiredSpace) + 
                    ", have " + Utils.readableFileSize(availableSpace));
            
            String message = Translater.get("disk-space.insufficient-for-unpack",
                    content.getFileName(),
                    Utils.readableFileSize(estimatedUnpackedSize),
                    Utils.readableFileSize(availableSpace),
                    unpackDirectory.getAbsolutePath());
            
            parent.setMessage(message);
            content.setStatus(2); // Mark as downloaded so it can be unpacked later
            parent.saveState(directory, product);
            
            // Pause all downloads
            parent.pauseAllForDiskSpace();
            
            return false; // Fail gracefully
        }
        
        ZipFile zipFile = null;
        try {
            // If the archive cannot be opened, the general catch below sets -2, deletes the
            // archive and rethrows.
            zipFile = new ZipFile(downloadFile);

            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            // Extraction stops between entries when the parent terminates, the task is cancelled,
            // or this content is cancelled.
            while (entries.hasMoreElements() && !parent.isTerminated() && !isCancelled() && !content.isCancelled()) {
                ZipArchiveEntry ze = entries.nextElement();
                long compressedSize = ze.getCompressedSize();
                String name = ze.getName();
                // macOS metadata entries are never extracted.
                if (name.contains(".DS_Store") || name.contains("__MACOSX")) continue;
                // The handler maps the entry name to a target file, and null means skip;
                // exclusions are then checked against the resolved target.
                File destinationFile = handler.resolveDestination(product, content, unpackDirectory, name);
                if (destinationFile == null) continue;

                if (isExcluded(content, destinationFile)) {
                    continue;
                }

                // A trailing slash also marks a directory entry.
                if (ze.isDirectory() || name.endsWith("/")) {
                    destinationFile.mkdirs();
                }                    
                else if (ze.isUnixSymlink()) {
                    try {
                        // Get target path
                        byte[] rawTarget = new byte[2048];
                        // The link target is the entry's content, read with a single read of up to
                        // 2048 bytes and decoded with the platform default charset.
                        InputStream is = zipFile.getInputStream(ze);
                        int n = is.read(rawTarget);
                        is.close();
                        byte[] realTarget = Arrays.copyOf(rawTarget, n);
                        Path linkTarget = Paths.get(new String(realTarget));
                        // Links whose resolved target leaves the unpack directory are skipped, so
                        // extraction never creates a link pointing outside it.
                        if (!isLinkInsideUnpackDirectory(destinationFile, linkTarget)) {
                            LOG.warn("Skipping symbolic link " + name + " pointing outside " + unpackDirectory.getAbsolutePath());
                            continue;
                        }
                        Files.createSymbolicLink(Paths.get(destinationFile.getPath()), linkTarget);
                        if (isExecutable(destinationFile)) {
                            destinationFile.setExecutable(true);
                            destinationFile.setWritable(true);
                        }
                            
                        continue;
                    } catch (FileAlreadyExistsException ex) {
                        // An existing link is left as it is.
                        continue;
                    } catch (Exception ex) {
                        // Other link failures are only logged and extraction moves on; symlink
                        // entries never add to totalDone.
                        LOG.error("", ex);
                    }                    
                }
                else {
                    // Create destination directory if necessary
                    if (!destinationFile.getParentFile().exists()) {
                        destinationFile.getParentFile().mkdirs();
                    }

                    // The old file is made writable and deleted first because the channel below
                    // opens with WRITE and CREATE but not TRUNCATE_EXISTING, so a longer old file
                    // would otherwise keep its trailing bytes.
                    if (destinationFile.exists()) {
                        destinationFile.setWritable(true);
                        destinationFile.delete();
                    }

                    InputStream is = null;
                    FileChannel out = null;
                    try {
                        // Transfer extracted entry to file.
                        LOG.trace("Unpack "+ze.getName()+" to "+destinationFile.getAbsolutePath());
                        is = zipFile.getInputStream(ze);
                        out = FileChannel.open(destinationFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                        // One transferFrom call copies from position 0, with Long.MAX_VALUE as the
                        // upper bound on the byte count.
                        out.transferFrom(Channels.newChannel(is), 0, Long.MAX_VALUE);
                    } catch (FileNotFoundException ex) {
                        // For doc content a missing path is ignored. For other types it is logged
                        // and, except for a file named Catalog.txt, sets the whole content to -1
                        // so it is not finalized; extraction continues with the next entry.
                        if (!content.getType().equals("doc")) {
                            LOG.error("Failed to create destination file " + destinationFile.getAbsolutePath(), ex);
                            if (!destinationFile.getName().equals("Catalog.txt"))
                                content.setStatus(-1);
                        }
                    } catch (NoSuchFileException ex) {
                        if (!content.getType().equals("doc")) {
                            LOG.error("Failed to create destination file " + destinationFile.getAbsolutePath(), ex);
                            if (!destinationFile.getName().equals("Catalog.txt"))
                                content.setStatus(-1);
                        }
                    } catch (ClosedByInterruptException ex) {
                        // Ignore
                    } catch (Exception ex) {
                        // Check for disk full error
                        if (checkIfDiskFull(ex, destinationFile.getParentFile())) {
                            // Disk-full errors become a DiskFullException, handled by the outer
                            // catch, which keeps the archive at status 2. Anything else sets -1
                            // and rethrows into the general catch, which then sets -2 and deletes
                            // the archive.
                            LOG.error("Disk full while unpacking file: " + destinationFile.getAbsolutePath(), ex);
                            throw new DiskFullException("Disk full during unpack", ex);
                        }
                        content.setStatus(-1);
                        LOG.error("Failed to unpack destination file " + destinationFile.getAbsolutePath(), ex);
                        throw ex;
                    } finally {
                        // Streams are closed before the clean-up. Outside development mode, the
                        // file is deleted when the content is cancelled or at status -2; otherwise
                        // names matching isExecutable get execute and write permission.
                        if (out != null) out.close();
                        if (is != null) is.close();
                        if ((content.isCancelled() || content.getStatus() == -2) && !Config.isDevelopment()) {
                            destinationFile.delete();
                        }
                        else if (isExecutable(destinationFile)) {
                            destinationFile.setExecutable(true);
                            destinationFile.setWritable(true);
                        }
                    }

                    // Credits half the entry's compressed size; the other half was credited while
                    // downloading.
                    addTotalDone(compressedSize);
                }
            }

        } catch (DiskFullException ex) {
            // Disk full in mid-archive: the archive stays at status 2 so a later run can unpack it
            // again, all downloads are paused, and files already written stay on disk.
            LOG.error("Disk full during unpack", ex);
            String message = Translater.get("disk-space.full-during-unpack",
                    content.getFileName(), unpackDirectory.getAbsolutePath());
            parent.setMessage(message);
            parent.setRemaining("");
            content.setStatus(2); // Mark as downloaded
            parent.saveState(directory, product);
            
            // Pause all downloads
            parent.pauseAllForDiskSpace();
            
            return false; // Fail gracefully
        } catch (Exception ex) {
            // Any other failure sets -2 and deletes the archive, so the download worker will
            // download it again on a later run, then rethrows to the unpack worker.
            LOG.error("Unpack failed", ex);
            parent.setMessage(Translater.get("download.unpack-failed", content.getFileName(), ex.getMessage()));
            parent.setRemaining("");
            content.setStatus(-2);
            parent.saveState(directory, product);
            Files.deleteIfExists(downloadFile.toPath());
            throw ex;
        } finally {
            // Closes the archive on every path, before it may be deleted below.
            Utils.closeStream(zipFile);
        }

        // Reached after a complete pass or an early stop. The archive is deleted and the content
        // set to 3 only when neither the task nor the content was cancelled and no file failed
        // with -1.
        if (!isCancelled() && !content.isCancelled() && content.getStatus() != -1) {
            try {
                Files.deleteIfExists(downloadFile.toPath());
            } catch (Exception ex) {
                LOG.error("Download file could not be deleted", ex);
            }
            content.setStatus(3);
            parent.saveState(directory, product);
        }

        long diff = System.currentTimeMillis() - start;
        // Speed in bytes per second, with integer division first; for example, 50,000,000 bytes in
        // 2000 ms give 25,000 × 1000 = 25,000,000, and a zero duration gives 0.
        long speed = diff > 0 ? (length / diff) * 1000 : 0;
        LOG.info(String.format("Unpack of %s took %dms, length %d, %s/s", content.getTitle(), (int)diff, 
                length, Utils.readableFileSize(speed)));

        return (!isCancelled() && !content.isCancelled() && content.getStatus() != -1);
    }

    /**
     * Compares the stored MD5 with one computed from the downloaded file. An empty stored value,
     * an empty computed value or an exception while computing leaves the result true; only a
     * differing checksum gives false.
     */
    private boolean verifyChecksum(File directory, Content content) {
        boolean result = true;
        if (!content.getMd5().isEmpty()) {
            try {
                String md5 = MD5Checksum.getMD5Checksum(new File(directory, content.getFileName()));
                if (!md5.isEmpty()) result = (content.getMd5().equals(md5));
            } catch (Exception ex) {}
        }
        
        return result;
    }
    
    /**
     * Resolves the target against the link's own directory, as the filesystem follows relative
     * links, and normalizes away ".." segments before a path-element prefix test. With base B, a
     * link B/a/l pointing to ../x resolves to B/x and passes, while ../../x resolves above B and
     * fails. Element-wise matching means B2/x is not under B.
     */
    private boolean isLinkInsideUnpackDirectory(File link, Path target) {
        Path base = unpackDirectory.getAbsoluteFile().toPath().normalize();
        Path parentDir = link.getAbsoluteFile().toPath().getParent();
        if (parentDir == null) return false;
        Path resolved = parentDir.resolve(target).normalize();
        return resolved.startsWith(base);
    }
    
    /**
     * Adds half of an entry's compressed size and pushes the new totals to the Task progress,
     * under the task lock.
     */
    private synchronized void addTotalDone(long length) {
        totalDone += length / 2;
        updateProgress(totalDone, totalLength);
    }
    
    /**
     * Check if an exception or file system state indicates disk full condition.
     * @param ex the exception that occurred
     * @param directory the directory being written to (to check available space)
     * @return true if disk is full, false otherwise
     */
    private boolean checkIfDiskFull(Exception ex, File directory) {
        // Check exception message for common disk full indicators
        String errorMsg = ex.getMessage();
        // Message matching is case-insensitive because the text is lowercased first.
        if (errorMsg != null) {
            errorMsg = errorMsg.toLowerCase();
            if (errorMsg.contains("no space left") || 
                errorMsg.contains("disk full") ||
                errorMsg.contains("not enough space") ||
                errorMsg.contains("insufficient disk space") ||
                errorMsg.contains("no space available")) {
                return true;
            }
        }
        
        // Also check available space directly
        if (directory != null && directory.exists()) {
            // If no message text matched, any exception counts as disk full when the directory has
            // under 100 MiB (104,857,600 bytes) usable. A missing directory, or an error reading
            // the space, gives false.
            try {
                long availableSpace = directory.getUsableSpace();
                // If less than 100MB available, consider it disk full
                return availableSpace < (100 * 1024 * 1024);
            } catch (Exception e) {
                LOG.warn("Could not check available disk space", e);
            }
        }
        
        return false;
    }
    
    /**
     * Estimate the uncompressed size of a zip file.
     * This is a rough estimate - actual uncompressed size could be larger.
     * @param content the content to estimate
     * @return estimated uncompressed size in bytes
     */
    private long estimateUnpackedSize(Content content) {
        // Without the archive on disk, the estimate is twice the content length; for example, 300
        // MB gives 600 MB.
        File downloadFile = new File(directory, content.getFileName());
        if (!downloadFile.exists()) {
            // If file doesn't exist, use a conservative estimate (compressed size * 2)
            return content.getLength() * 2;
        }
        
        // Try to read zip file to get actual uncompressed size
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(downloadFile);
            long totalUncompressedSize = 0;
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            // Sums the uncompressed sizes recorded for file entries; directory entries are left
            // out.
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    totalUncompressedSize += entry.getSize();
                }
            }
            return totalUncompressedSize;
        } catch (Exception ex) {
            // An unreadable archive falls back to the same twice-length estimate.
            LOG.warn("Could not read zip file to estimate size: " + downloadFile.getAbsolutePath(), ex);
            // Fall back to compressed size * 2 as a conservative estimate
            return content.getLength() * 2;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                    // Ignore close errors
                }
            }
        }
    }

    /**
     * The disk filled up while unpacking; the archive stays downloaded and is unpacked later.
     */
    static class DiskFullException extends java.io.IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Carries the underlying I/O failure as its cause; unpack throws it from a file write and
         * catches it in its own disk-full handler.
         */
        DiskFullException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
