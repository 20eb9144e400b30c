package com.quarevia.util;

import com.quarevia.model.Product;

/**
 * Holds the current state of a progress update.
 * Use {@link #isIndeterminate()} to check whether progressPercent represents
 * an actual percentage (0-100), or whether the progress bar should be shown
 * as indeterminate.
 */
public final class ProgressState {
    /**
     * Any negative percentage counts as indeterminate, not only this value.
     */
    public static final int INDETERMINATE = -1;

    private final Product product;
    private final String productName;
    private final String action;
    private final int progressPercent;
    private final long bytesDone;
    private final long bytesTotal;
    private final double speedBytesPerSec;
    private final int etaSeconds;

    /**
     * A percentage over 100, or bytesDone greater than bytesTotal, is kept unchanged.
     */
    public ProgressState(Product product, String productName, String action,
                        int progressPercent, long bytesDone, long bytesTotal,
                        double speedBytesPerSec, int etaSeconds) {
        this.product = product;
        this.productName = productName;
        this.action = action;
        this.progressPercent = progressPercent;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.speedBytesPerSec = speedBytesPerSec;
        this.etaSeconds = etaSeconds;
    }

    public Product getProduct() {
        return product;
    }

    public String getProductName() {
        return productName;
    }

    public String getAction() {
        return action;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public double getSpeedBytesPerSec() {
        return speedBytesPerSec;
    }

    public int getEtaSeconds() {
        return etaSeconds;
    }

    /**
     * Checks if this progress state should use indeterminate progress bar.
     * @return true if progressPercent is negative (e.g. INDETERMINATE)
     */
    public boolean isIndeterminate() {
        return progressPercent < 0;
    }
}
