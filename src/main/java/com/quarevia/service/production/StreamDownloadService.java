/*
 * Downloads one content file over HTTP into a folder, resuming from bytes already on disk, while a
 * separate writer thread stores the data. The calling thread reads the stream into fixed-size
 * buffers taken from an empty queue and puts them on a filled queue; the inner Writer writes them
 * to the file in queue order and hands them back, so one buffer pool circulates between the
 * threads. Progress, totals and messages go to the owning task and its parent, and each outcome
 * maps to COMPLETE, RETRY, ERROR or CANCELLED, with failures routed through the two handler
 * methods.
 */
package com.quarevia.service.production;

import com.quarevia.installer.Config;
import com.quarevia.model.Content;
import com.quarevia.service.DownloadService;
import com.quarevia.util.NetworkConnectionChecker;
import com.quarevia.util.NetworkErrorClassifier;
import com.quarevia.util.Translater;
import com.quarevia.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamDownloadService implements DownloadService {

    private static final Logger LOG = LogManager.getLogger(StreamDownloadService.class.getName());

    /**
     * The owning task, used for progress, cancellation checks, saving state and reaching the
     * parent for user messages.
     */
    DownloadTask task;

    // Streaming properties
    private Buffer[] buffers;
    /**
     * Both queues live as long as the service and together hold every buffer that neither thread
     * is using right now.
     */
    private final BlockingQueue<Buffer> filledBuffers = new LinkedBlockingQueue<>();
    private final BlockingQueue<Buffer> emptyBuffers = new LinkedBlockingQueue<>();

    // Configuring sizes for downloading
    private static final int BUFFER_SIZE = 100_000;     // about 100kb
    /**
     * 300 × 100,000 bytes = 30,000,000 bytes, allocated once; when all of them wait to be written
     * the reader blocks until the writer frees one.
     */
    private static final int BUFFER_COUNT = 300;        // about 30MB of ram usage

    // Current retry attempt for error classification
    private int currentRetryAttempt = 0;
    /**
     * Passed only into the retry message; no code here stops retrying when it is reached.
     */
    private static final int MAX_RETRY_ATTEMPTS = Integer.MAX_VALUE; // unlimited

    /**
     * Download service with data streaming and async writes.
     *
     * @param task
     */
    public StreamDownloadService(DownloadTask task) {
        this.task = task;
        // Buffers are allocated eagerly, so each instance holds about 30 MB before any download
        // starts.
        initBuffers();
    }

    /**
     * Set the current retry attempt number for error classification
     * @param attemptNumber The attempt number (1 for first retry, 2 for second, etc.)
     */
    public void setRetryAttempt(int attemptNumber) {
        // Read by handleNetworkError: above 0 it picks the retry wording, and above 3 it also
        // triggers a connectivity check.
        this.currentRetryAttempt = attemptNumber;
    }

    @Override
    public DownloadResult download(File directory, Content content, URLSigner urlSigner) throws Exception {
        RandomAccessFile outputFile = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        Writer writer = null;
        Thread writerThread = null;

        long contentLength = 0;
        long downloaded = 0;

        String fileName = null;
        // An empty-path placeholder lets the IOException handler call getParentFile before the
        // real path is known; for this path that returns null, so the disk check is skipped.
        File downloadFile = new File("");

        try {

            long start = System.currentTimeMillis();

            // Rewrites the default content host in the URL to the configured one, which sign-in or
            // validation may have changed.
            URL hostUrl = new URL(content.getUrl().replace(Config.contentHostDefault, Config.contentHost));

            fileName = content.getFileName();

            LOG.info(String.format("Downloading %s to %s", hostUrl.toExternalForm(), directory.getAbsolutePath()));

            downloadFile = new File(directory, fileName);

            // Status -2 forces a fresh start: the partial file is removed so its length no longer
            // counts as already downloaded.
            if (content.getStatus() == -2) {
                downloadFile.delete();
            }

            // Checked after the delete but before file creation, so a missing folder yields ERROR
            // instead of an IOException.
            if (!directory.isDirectory()) {
                return handleDiskUnavailable(directory, fileName);
            }

            if (!downloadFile.exists()) {
                downloadFile.createNewFile();
            }

            // The existing file length is the resume point; for example, 40,000 bytes on disk
            // leads to a Range header of bytes=40000-.
            downloaded = downloadFile.length();
            // Remembers where this session started so the speed log counts only newly fetched
            // bytes.
            long downloadStart = downloaded;

            // Progress adds this file's existing bytes to what the task has already finished from
            // other files.
            task.setProgress(task.getTotalDone() + downloaded, task.getTotalLength());
            task.setMessage(fileName.replace(".zip", "").replace("_", ""));

            int responseCode;

            // Open connection and follow redirects
            while (true) {
                LOG.info("Connecting to " + hostUrl.toExternalForm());

                // Each pass opens a new connection; a redirect loops back here with the new URL
                // and the same Range and cookie headers.
                connection = (HttpURLConnection) hostUrl.openConnection();

                // A read stall past 5 s or a connect past 20 s surfaces as an IOException and goes
                // through handleNetworkError.
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(20000);
                connection.setDefaultUseCaches(true);
                connection.setRequestProperty("Cache-Control", "public, max-age=2629000"); // 1 month caching
                connection.setRequestProperty("User-Agent", Config.getUserAgent());
                connection.setRequestProperty("Referer", "https://ic.vendor.example");

                // Add signed cookies for protected content
                if (urlSigner != null) {
                    // The signer's result must hold at least three cookie strings, each sent as
                    // its own Cookie header, and it is signed again for every redirected URL.
                    String[] result = urlSigner.signCookie(hostUrl.toExternalForm());
                    connection.addRequestProperty("Cookie", result[0]);
                    connection.addRequestProperty("Cookie", result[1]);
                    connection.addRequestProperty("Cookie", result[2]);
                }

                if (downloaded > 0) {
                    connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }

                connection.connect();

                responseCode = connection.getResponseCode();

                if (responseCode == 416) {
                    // file already complete
                    content.setStatus(2);
                    // Completion is saved right away because this path returns before the
                    // completion marking further down.
                    task.saveState();

                    return DownloadResult.COMPLETE;
                } else if (responseCode == 404) {
                    // content does not exist
                    content.setStatus(-1);
                    return DownloadResult.ERROR;
                } else if (responseCode / 100 == 3) {
                    // follow redirects
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        return DownloadResult.ERROR;
                    }
                    // The Location value replaces the URL as given; a value that new URL cannot
                    // parse throws MalformedURLException, an IOException handled below.
                    hostUrl = new URL(location);
                    connection.disconnect();
                } else {
                    break;
                }
            }

            // Any non-2xx code left after the loop, such as 500 or 403, goes to the classifier
            // together with that code.
            if (responseCode / 100 != 2) {
                LOG.warn("Connection failed " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return handleNetworkError(new IOException("HTTP " + responseCode), responseCode, fileName, downloadFile);
            }

            String cacheInfo = connection.getHeaderField("X-Cache");
            LOG.info("  " + (cacheInfo != null ? cacheInfo : "Not cached"));

            outputFile = new RandomAccessFile(downloadFile.getAbsolutePath(), "rw");
            if (responseCode != 206) {
                // not a partial answer: the whole file comes again
                downloaded = 0;
                downloadStart = 0;
            }
            // Seeks to the resume point, or to 0 when the server ignored the range, so new bytes
            // overwrite from there.
            outputFile.seek(downloaded);

            // For a 206 this is the length of the remaining part only, not of the whole file.
            contentLength = connection.getContentLengthLong();

            // An unknown length (-1) or zero is an error because the read loop's end test depends
            // on it.
            if (contentLength < 1) {
                task.getParent().setMessage(Translater.get("download.content-length-wrong"));
                connection.disconnect();
                return DownloadResult.ERROR;
            } else if (contentLength < 4294967295L && connection.getHeaderField("ETag") != null) {
                // The md5 is replaced only when both conditions hold; otherwise the earlier value
                // stays.
                content.setMd5(connection.getHeaderField("ETag").replaceAll("\"", ""));
            }

            // Turns this into the full file size: 40,000 bytes on disk plus a 206 Content-Length
            // of 60,000 gives 100,000.
            contentLength += downloaded;

            // If the stored length was 90,000, the difference of 10,000 is added to the task total
            // so overall progress stays consistent; a smaller size adds a negative difference.
            if (contentLength != content.getLength()) {
                LOG.info("Updating content length from {} to {} for {}", content.getLength(), contentLength, content.getFileName());
                long lengthDifference = contentLength - content.getLength();
                content.setLength(contentLength);
                task.addTotal(lengthDifference);
            }

            inputStream = new BufferedInputStream(connection.getInputStream());

            // The writer shares this instance's queues and writes in sequence from the position
            // set by the seek above.
            writer = new Writer(task, outputFile, emptyBuffers, filledBuffers);
            writer.setDownloadFile(downloadFile);
            writerThread = new Thread(writer);
            writerThread.setName("Writer for " + content.getFileName());
            writerThread.setPriority(Thread.MAX_PRIORITY);
            // The writer must run before reading begins, otherwise the reader would block once all
            // 300 buffers were filled.
            writerThread.start();

            task.startProfiling();

            while (true) {

                // Stops when the content or task is cancelled, the parent is terminated, or the
                // expected length has been reached.
                if (content.isCancelled() || task.isCancelled() || task.getParent().isTerminated() || downloaded >= contentLength) {
                    break;
                }

                Buffer buffer = null;
                try {
                    // is buffer full or not read?
                    if (emptyBuffers.isEmpty()) {
                        LOG.debug("Drained");
                    }
                    // Blocks while every buffer waits to be written, which holds network reading
                    // to the pace of the disk.
                    buffer = emptyBuffers.take();
                } catch (InterruptedException ex) {
                    LOG.info("Interupted while taking buffer for download: " + ex.getMessage());
                }

                // After an interrupted take the buffer is null, and the loop rechecks its exit
                // conditions.
                if (buffer == null) {
                    continue;
                }

                // Reads up to 100,000 bytes; fewer is normal, and filled records how many the
                // writer must store.
                int length = inputStream.read(buffer.data);

                if (length != -1) {

                    buffer.filled = length;
                    try {
                        filledBuffers.put(buffer);
                    } catch (InterruptedException ex) {
                        LOG.info("Interupted while taking buffer for download: " + ex.getMessage());
                    }

                    // Counted once queued, not once written; the writer may still be behind.
                    downloaded += length;

                    task.addProfile(length);
                }

                if (length == -1) {
                    break;
                }
            }


            // A short stream, such as 95,000 of 100,000 bytes, returns RETRY so the next attempt
            // resumes with a Range request; the finally block still writes the queued data first.
            if (downloaded < contentLength) {

                LOG.warn(String.format("Stream ended unexpectetly for %s, %d bytes missing", downloadFile.getAbsolutePath(), (int) (contentLength - downloaded)));

                if (!task.isCancelled()) {
                    task.getParent().setRemaining("");
                    return DownloadResult.RETRY;
                }

            } else if (!task.isCancelled()) {
                content.setStatus(2);
            }

            // Both times are cut to whole seconds before subtracting, so a sub-second download
            // logs 0 s and a speed of 0; 50,000,000 new bytes over 10 s logs
            // readableFileSize(5,000,000) per second.
            long end = System.currentTimeMillis() / 1000;
            start = start / 1000;
            long elapsedSeconds = end - start;

            LOG.info(String.format("Download of %s took %ds %s/s", downloadFile.getAbsolutePath(), (int) (end - start), elapsedSeconds == 0 ? "0" : Utils.readableFileSize((downloaded - downloadStart) / elapsedSeconds)));

        } catch (IOException ex) {
            // Check if the error is due to the download directory being deleted
            if (downloadFile.getParentFile() != null && !downloadFile.getParentFile().isDirectory()) {
                // A parent folder that vanished during the download is reported as an unavailable
                // disk instead of a network problem.
                return handleDiskUnavailable(downloadFile.getParentFile(), fileName);
            }
            // Code 0 tells the classifier there was no HTTP status.
            return handleNetworkError(ex, 0, fileName, downloadFile);
        } finally {

            // The writer is stopped and joined before the file is closed: it exits only once the
            // filled queue is empty, so every queued buffer reaches disk first.
            try {
                if (writer != null) {
                    writer.terminate();
                    writerThread.join();
                }
            } catch (Exception ex) {
                LOG.error("Exception while terminating writer: ", ex);
            }

            try {
                if (outputFile != null) {
                    outputFile.close();
                }
            } catch (Exception ex) {
                LOG.error("Exception while closing file: ", ex);
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                LOG.error("Exception while closing input stream: ", ex);
            }

            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception ex) {
                LOG.error("Exception while disconnecting: ", ex);
            }
        }

        // Only task cancellation yields CANCELLED; any return inside the try has already left the
        // method.
        if (task.isCancelled()) {
            return DownloadResult.CANCELLED;
        } else {
            return DownloadResult.COMPLETE;
        }
    }

    /**
     * Handles network-specific errors with user-friendly messages and
     * retry logic.
     */
    private DownloadResult handleNetworkError(Exception exception, int httpResponseCode, String fileName, File downloadFile) {
        // The classifier decides whether the error may be retried and supplies the user and
        // technical texts.
        NetworkErrorClassifier.NetworkError networkError =
            NetworkErrorClassifier.classify(exception, httpResponseCode);

        LOG.warn(String.format("Download error [%s] for %s: %s",
            networkError.getType(), downloadFile.getAbsolutePath(), networkError.getTechnicalDetails()), exception);

        // After a few retries, check if the issue is actually no internet
        // If so, tell the user to check the network
        if (networkError.shouldRetry() && currentRetryAttempt > 3) {
            // Runs only for errors that may be retried and only from the fourth retry attempt on.
            try {
                // Extract base URL for connectivity check
                URL url = new URL(Config.contentHost);
                // The probe uses only the scheme and host of the content host, dropping port and
                // path.
                String baseUrl = url.getProtocol() + "://" + url.getHost();

                NetworkConnectionChecker.ConnectionResult connectionResult =
                    NetworkConnectionChecker.checkConnectivity(baseUrl, 5);

                // Only a NO_INTERNET verdict ends early here; any other verdict falls through to
                // the classified message.
                if (connectionResult.getStatus() == NetworkConnectionChecker.ConnectionStatus.NO_INTERNET) {
                    // No internet detected - notify user and retry
                    task.getParent().setMessage("No internet connection detected. Please check your network.");
                    task.getParent().setRemaining("");
                    return DownloadResult.RETRY;
                }
            } catch (Exception e) {
                LOG.debug("Failed to check connectivity", e);
                // If check fails, continue with normal retry logic
            }
        }

        // Set user-friendly message
        String userMessage;
        // The first attempt (0) or an error that may not be retried shows the plain message; later
        // retries show the retry wording with the attempt count and the unlimited maximum.
        if (networkError.shouldRetry() && currentRetryAttempt > 0) {
            userMessage = NetworkErrorClassifier.getRetryMessage(networkError, currentRetryAttempt, MAX_RETRY_ATTEMPTS);
        } else {
            userMessage = networkError.getUserMessage();
        }
        task.getParent().setMessage(userMessage);
        task.getParent().setRemaining("");

        // Return appropriate result based on error type
        if (!networkError.shouldRetry()) {
            return DownloadResult.ERROR;
        } else {
            return DownloadResult.RETRY;
        }
    }

    /**
     * Handles the case where the download target directory no longer exists
     * (drive disconnected, unmounted, or device sleeping). Logs a distinct
     * message so the log clearly shows the root cause, sets a user-visible error,
     * and returns ERROR so the task stops trying to access the missing path.
     */
    private DownloadResult handleDiskUnavailable(File directory, String fileName) {
        // A null folder is allowed so the log line and message can still be built.
        String path = directory != null ? directory.getAbsolutePath() : "(unknown)";
        LOG.error("Download target folder is not available for {}: {} — drive may be disconnected, unmounted, or asleep",
                  fileName, path);
        // Falls back to the file name when the task has no product.
        String title = task.getProduct() != null ? task.getProduct().getTitle() : fileName;
        String userMessage = Translater.get("download.disk-unavailable", title, path);
        task.getParent().setMessage(userMessage);
        task.getParent().setRemaining("");
        return DownloadResult.ERROR;
    }

    /**
     * Initiating the memory buffers for downloading.
     */
    private void initBuffers() {
        buffers = new Buffer[BUFFER_COUNT];
        for (int i = 0; i < BUFFER_COUNT; i++) {
            try {
                buffers[i] = new Buffer();
                // Every buffer starts in the empty queue, ready for the reader.
                emptyBuffers.put(buffers[i]);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Runs on its own thread, moving buffers from the filled queue to disk and back to the empty
     * queue until told to stop.
     */
    private class Writer implements Runnable {

        Task parentTask;

        BlockingQueue<Buffer> filledBuffers, emptyBuffers;
        RandomAccessFile outputFile;
        long writePosition = 0;
        /**
         * Volatile because the download thread sets it while the writer thread reads it.
         */
        volatile boolean terminated = false;

        File downloadFile;

        /**
         * Writing data from memory buffers to file.
         *
         * @param parentTask
         * @param outputFile
         * @param emptyBuffers
         * @param filledBuffers
         */
        public Writer(Task parentTask, RandomAccessFile outputFile, BlockingQueue<Buffer> emptyBuffers, BlockingQueue<Buffer> filledBuffers) {
            this.parentTask = parentTask;
            this.emptyBuffers = emptyBuffers;
            this.filledBuffers = filledBuffers;
            this.outputFile = outputFile;
        }

        public void setDownloadFile(File downloadFile) {
            this.downloadFile = downloadFile;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // The timed poll lets the loop notice termination; a buffer that arrives is
                    // written before the flag is checked, so stopping does not drop queued data.
                    Buffer buffer = filledBuffers.poll(200, TimeUnit.MILLISECONDS);

                    if (buffer == null) {
                        if (terminated) {
                            return;
                        }
                        continue;
                    }
                    // Writes only the bytes from the last read, at the file's current position, so
                    // buffers land in queue order.
                    outputFile.write(buffer.data, 0, buffer.filled);
                    // Handing the buffer back unblocks a reader waiting in take.
                    emptyBuffers.put(buffer);
                }
            } catch (InterruptedException ex) {
                LOG.error("Interrupted while writing data to disk: " + ex.getMessage(), ex);
                // An interruption cancels the whole task.
                parentTask.cancel(true);
                return;
            } catch (IOException ex) {
                LOG.error("IOException while writing data to disk: " + ex.getMessage(), ex);

                // Check if this is a disk space error
                boolean isDiskFull = false;
                // Disk-full is first judged from the lower-cased exception message.
                String errorMsg = ex.getMessage();
                if (errorMsg != null) {
                    errorMsg = errorMsg.toLowerCase();
                    isDiskFull = errorMsg.contains("no space left") ||
                                errorMsg.contains("disk full") ||
                                errorMsg.contains("not enough space") ||
                                errorMsg.contains("insufficient disk space");
                }

                // Also check available space just in case
                if (!isDiskFull && downloadFile != null) {
                    // Falls back to free space: less than 100 × 1024 × 1024 = 104,857,600 usable
                    // bytes in the target folder counts as full.
                    long availableSpace = downloadFile.getParentFile().getUsableSpace();
                    // If less than 100MB available, consider it disk full
                    isDiskFull = availableSpace < 100 * 1024 * 1024;
                }

                // A full disk pauses every download of the parent and saves their positions; any
                // other write error cancels this task.
                if (isDiskFull && parentTask instanceof DownloadTask) {
                    DownloadTask dt = (DownloadTask) parentTask;
                    String diskFullMsg = Translater.get("disk-space.full-during-download",
                        dt.getProduct().getTitle(), downloadFile != null ? downloadFile.getParentFile().getAbsolutePath() : "unknown");
                    dt.getParent().setMessage(diskFullMsg);

                    // Pause ALL downloads and save current positions
                    LOG.info("Disk full detected - pausing all downloads and saving state");
                    dt.getParent().pauseAllForDiskSpace();
                } else {
                    parentTask.cancel(true);
                }
                return;
            }
        }

        void terminate() {
            // This only sets a flag: run exits on its next empty poll, about 200 ms at most after
            // the filled queue drains.
            terminated = true;
        }
    }

    /**
     * One reusable chunk of the pool; filled is overwritten on each read.
     */
    private class Buffer {

        byte[] data = new byte[BUFFER_SIZE];
        int filled = 0;
    }
}
