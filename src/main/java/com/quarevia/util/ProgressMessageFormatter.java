package com.quarevia.util;

/**
 * Utility for formatting progress messages with size, speed, and time information
 */
public class ProgressMessageFormatter {
    
    /**
     * Formats a progress message with size and speed information
     * 
     * @param productName Name of the product being processed
     * @param action Action being performed (e.g., "Downloading", "Extracting")
     * @param progress Progress percentage (0-100)
     * @param downloadedBytes Bytes downloaded/processed so far
     * @param totalBytes Total bytes to process
     * @param additionalInfo Any additional information (speed, ETA, status, etc.)
     * @return Formatted message in up to two lines
     */
    public static String formatProgressMessage(
        String productName,
        String action,
        int progress,
        long downloadedBytes,
        long totalBytes,
        String additionalInfo
    ) {
        // First line: Action + Product Name
        String firstLine = action + " " + productName + "...";
        // At 0% the percentage is left out, so it first appears at 1%.
        if (progress > 0) {
            firstLine += " (" + progress + "%)";
        }
        
        // Second line: Size info + speed / ETA
        String secondLine = "";
        // Sizes appear only when both counts are positive. additionalInfo must not be null.
        // Example: "Downloading X... (40%)\n40.0 MB / 100.0 MB | 2.5 MB/s".
        if (downloadedBytes > 0 && totalBytes > 0) {
            secondLine = formatBytes(downloadedBytes) + " / " + formatBytes(totalBytes);
            
            // Add additional info (speed, time, etc.)
            if (!additionalInfo.isEmpty()) {
                secondLine += " | " + additionalInfo;
            }
        } else if (!additionalInfo.isEmpty()) {
            // If no size info, just show additional info
            secondLine = additionalInfo;
        }
        
        // Combine both lines
        return secondLine.isEmpty() ? firstLine : firstLine + "\n" + secondLine;
    }
    
    /**
     * Formats bytes into human-readable format (KB, MB, GB) with one decimal
     */
    public static String formatBytes(long bytes) {
        // Uses binary steps: 1536 bytes gives "1.5 KB", and 100 bytes gives "0.1 KB".
        // String.format uses the default locale, so the decimal separator can be a comma.
        if (bytes < 1024L * 1024) {
            // Less than 1 MB: show in KB
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            // Less than 1 GB: show in MB
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            // Show in GB
            return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
    
    /**
     * Formats speed into human-readable format
     */
    public static String formatSpeed(double speedMBps) {
        // Below 1 MB/s the value is multiplied by 1000: 0.5 gives "500 KB/s", and 0.0004 gives "0
        // KB/s".
        if (speedMBps < 1.0) {
            return String.format("%.0f KB/s", speedMBps * 1000);
        } else {
            return String.format("%.1f MB/s", speedMBps);
        }
    }
    
    /**
     * Formats time into human-readable format
     */
    public static String formatTime(int seconds) {
        // For example, 45 gives "45s", 125 gives "2:05" and 3725 gives "1:02:05".
        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            return String.format("%d:%02d", minutes, remainingSeconds);
        } else {
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            int remainingSeconds = seconds % 60;
            return String.format("%d:%02d:%02d", hours, minutes, remainingSeconds);
        }
    }
    
    /**
     * Calculate speed from bytes and time
     * 
     * @param bytesTransferred Bytes transferred since last update
     * @param timeElapsedNanos Time elapsed in nanoseconds
     * @return Speed in MB/s
     */
    public static double calculateSpeed(long bytesTransferred, long timeElapsedNanos) {
        // A zero or negative elapsed time returns 0 instead of dividing by zero.
        if (timeElapsedNanos <= 0) {
            return 0;
        }
        
        double timeElapsedSeconds = timeElapsedNanos / 1_000_000_000.0;
        // For example, 5,242,880 bytes over 2,000,000,000 ns gives 2.5.
        return bytesTransferred / (1024.0 * 1024.0) / timeElapsedSeconds; // Convert to MB/s
    }
    
    /**
     * Calculate estimated time remaining
     * 
     * @param remainingBytes Bytes left to process
     * @param speedMBps Current speed in MB/s
     * @return Seconds remaining
     */
    public static int calculateETA(long remainingBytes, double speedMBps) {
        // A result of 0 also stands for an unknown ETA. MB/s is binary, as in calculateSpeed. The
        // cast truncates, so 10,485,760 bytes at 2.0 gives 5.
        if (speedMBps <= 0 || remainingBytes <= 0) {
            return 0;
        }
        
        return (int) (remainingBytes / (speedMBps * 1024.0 * 1024.0));
    }
}
