/*
 * Holds one disk space check for a product install and turns it into a verdict, translated
 * messages and a log entry. requiredSpace adds the product, the already queued downloads and a
 * safety buffer. isSufficient, both message formatters and log all build on that sum. Each
 * formatter and log switch to a queue-aware variant only when queuedSize is above zero, so a check
 * with no queue reports only the total.
 */
package com.quarevia.util;

import com.quarevia.service.InstallerService;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulates disk space requirement information for installation products.
 */
public record DiskSpaceInfo(
    String productTitle,
    InstallerService.InstallationType type,
    File directory,
    long productSize,
    long queuedSize,
    long bufferBytes,
    long availableSpace
) {
    /**
     * Shared by every instance; only log writes to it.
     */
    private static final Logger LOG = LogManager.getLogger(DiskSpaceInfo.class.getName());
    
    /**
     * Calculate total required space including product, queued items, and buffer.
     */
    public long requiredSpace() {
        // Example: productSize 1,000, queuedSize 500 and bufferBytes 100 give 1,600 bytes.
        return productSize + queuedSize + bufferBytes;
    }
    
    /**
     * Check if there is sufficient disk space for installation.
     */
    public boolean isSufficient() {
        // The comparison is inclusive, so with 1,600 bytes required and exactly 1,600 available
        // the check passes.
        return availableSpace >= requiredSpace();
    }
    
    /**
     * Format a detailed error message for insufficient disk space.
     */
    public String formatErrorMessage() {
        // Queued downloads need space in the same directory, so the message splits the need into
        // product and queue parts only when a queue exists.
        if (queuedSize > 0) {
            // Arguments go in this order: title, product size, queued size, required total,
            // available space, absolute directory path. The placeholders of the translation key
            // must follow it.
            return Translater.get("disk-space.insufficient-for-queue",
                productTitle,
                Utils.readableFileSize(productSize),
                Utils.readableFileSize(queuedSize),
                Utils.readableFileSize(requiredSpace()),
                Utils.readableFileSize(availableSpace),
                directory.getAbsolutePath());
        } else {
            // With no queue, only the title, required total, available space and path are passed.
            return Translater.get("disk-space.insufficient",
                productTitle,
                Utils.readableFileSize(requiredSpace()),
                Utils.readableFileSize(availableSpace),
                directory.getAbsolutePath());
        }
    }
    
    /**
     * Format a short error message suitable for status messages.
     */
    public String formatStatusMessage() {
        if (queuedSize > 0) {
            // Takes the same arguments in the same order as the long message, under the short
            // keys.
            return Translater.get("disk-space.insufficient-for-queue.short",
                productTitle,
                Utils.readableFileSize(productSize),
                Utils.readableFileSize(queuedSize),
                Utils.readableFileSize(requiredSpace()),
                Utils.readableFileSize(availableSpace),
                directory.getAbsolutePath());
        } else {
            return Translater.get("disk-space.insufficient.short",
                productTitle,
                Utils.readableFileSize(requiredSpace()),
                Utils.readableFileSize(availableSpace),
                directory.getAbsolutePath());
        }
    }
    
    /**
     * Log disk space analysis details.
     */
    public void log(String context) {
        if (queuedSize > 0) {
            // Each size is logged both raw and in readable form, and sufficient repeats
            // isSufficient so the entry states the verdict.
            LOG.info("{}:\n" +
                "  product={}\n" +
                "  type={}\n" +
                "  directory={}\n" +
                "  productSize={} ({})\n" +
                "  queuedSize={} ({})\n" +
                "  buffer={} ({})\n" +
                "  requiredSpace={} ({})\n" +
                "  availableSpace={} ({})\n" +
                "  sufficient={}",
                context,
                productTitle,
                type,
                directory.getAbsolutePath(),
                productSize, Utils.readableFileSize(productSize),
                queuedSize, Utils.readableFileSize(queuedSize),
                bufferBytes, Utils.readableFileSize(bufferBytes),
                requiredSpace(), Utils.readableFileSize(requiredSpace()),
                availableSpace, Utils.readableFileSize(availableSpace),
                isSufficient());
        } else {
            // Same layout without the queuedSize line, which would only show zero.
            LOG.info("{}:\n" +
                "  product={}\n" +
                "  type={}\n" +
                "  directory={}\n" +
                "  productSize={} ({})\n" +
                "  buffer={} ({})\n" +
                "  requiredSpace={} ({})\n" +
                "  availableSpace={} ({})\n" +
                "  sufficient={}",
                context,
                productTitle,
                type,
                directory.getAbsolutePath(),
                productSize, Utils.readableFileSize(productSize),
                bufferBytes, Utils.readableFileSize(bufferBytes),
                requiredSpace(), Utils.readableFileSize(requiredSpace()),
                availableSpace, Utils.readableFileSize(availableSpace),
                isSufficient());
        }
    }
}
