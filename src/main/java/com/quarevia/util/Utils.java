package com.quarevia.util;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;
import com.quarevia.model.Product;
import com.quarevia.service.InstallerService.InstallationType;

import java.io.Closeable;
import java.io.File;
import java.text.DecimalFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
  private static final Logger LOG = LogManager.getLogger(Utils.class.getName());

  /**
   * Safe way to close a stream
   * 
   * @param stream
   *            to be closed
   */
  public static void closeStream(Closeable stream) {
    // Null is ignored and any exception from close is swallowed.
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (Exception ignore) {}
  }

  /**
   * Gets a nicely formatted String representation of a file size in bytes.
   * 
   * @param size
   *            Size in bytes
   * @return Nice size representation
   */
  public static String readableFileSize(long size) {
    // Zero and negative sizes give "0" with no unit.
    if (size <= 0) return "0";
    final String[] units = new String[] {"B", "kB", "MB", "GB", "TB"};
    // digitGroups is floor(log1024(size)): 1536 gives 1, shown as "1.5 kB", and 1023 gives "1,023
    // B". Sizes of 1024^5 bytes or more have no unit entry.
    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
    return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " "
        + units[digitGroups];
  }

  /**
   * Parsing method to obtain long value from String
   * 
   * @param size
   *            size in bytes as String
   * @return long value of String, or 0 if it cannot be parsed
   */
  public static long parseLong(String size) {

    try {
      // Null, blank, non-numeric or out-of-range input returns 0, indistinguishable from a real 0.
      return Long.parseLong(size);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Strips the build number from the version string. A version string may contain a build number
   * after a space, e.g. "2.3.3 5986 Java". Only the part before the first space is kept.
   *
   * @param version the version string, may be null
   * @return the version without build number, or an empty string for null
   */
  public static String stripBuildNumber(String version) {

    if (version == null) return "";

    int spaceIndex = version.indexOf(' ');
    // A space at index 0 leaves the string unchanged, space included.
    if (spaceIndex > 0) {
      return version.substring(0, spaceIndex);
    } else {
      return version;
    }
  }

  /**
   * Get disk space information for a product and directory.
   * 
   * @param product The product to calculate requirements for
   * @param directory The directory to check space in
   * @param installationType Type of installation (required for calculating download size)
   * @param queueDownloadSize Additional download size for products in queue
   * @return DiskSpaceInfo containing all relevant information
   */
  public static DiskSpaceInfo getDiskSpaceInfo(Product product, File directory,
      InstallationType installationType, long queueDownloadSize) {
    long downloadSize = Services.installerService.calcTotalDownloadSize(product, installationType);
    long additionalDiskSpace = Config.getDiskSpaceBufferBytes();
    // File.getUsableSpace returns 0 when the directory does not name a partition, for example when
    // it does not exist yet.
    long availableDiskSpace = directory.getUsableSpace();
    
    return new DiskSpaceInfo(product.getTitle(), installationType, directory,
        downloadSize, queueDownloadSize, additionalDiskSpace, availableDiskSpace);
  }

  /**
   * Check if the given directory has enough disk space for the product.
   * The check is skipped in development mode.
   *
   * @param product to check
   * @param directory to install the product into
   * @param installationType the type of installation (used to calculate actual download size)
   * @return true if enough disk space for the product in this directory
   */
  public static boolean checkDiskSpace(Product product, File directory, InstallationType installationType) {
    // Skip disk space check in development mode
    if (Config.isDevelopment()) {
      LOG.debug("checkDiskSpace: Skipping check in development mode for product={}", product.getTitle());
      return true;
    }
    // A queue size of 0 means only this product is counted.
    DiskSpaceInfo info = getDiskSpaceInfo(product, directory, installationType, 0);
    info.log("checkDiskSpace");
    return info.isSufficient();
  }

  /**
   * Returns a user-friendly message about the disk space of the given directory for the product.
   *
   * @param product to check
   * @param directory to install the product into
   * @param installationType the type of installation (used to calculate actual download size)
   * @return the disk space status message
   */
  public static String getDiskSpaceErrorMessage(Product product, File directory, InstallationType installationType) {
    DiskSpaceInfo info = getDiskSpaceInfo(product, directory, installationType, 0);
    info.log("getDiskSpaceErrorMessage");
    return info.formatStatusMessage();
  }

  /**
   * Check the remaining disk space for the directory and
   * display the error messages if space is not sufficient.
   *
   * If buildType is question, the error message is displayed as question.
   * Otherwise, the error message is displayed as warning.
   *
   * @param product to check
   * @param directory to install the product into
   * @param buildType can be question or warning
   * @param additionalProductsDownloadSize size of products already in download queue
   * @param installationType the type of installation (used to calculate actual download size)
   * @return true if enough disk space for the product in this directory, or if the user chose
   *         to select another directory
   */
  public static boolean checkDiskSpaceWithDialogAndQueue(Product product, File directory,
      String buildType, long additionalProductsDownloadSize, InstallationType installationType) {
    DiskSpaceInfo info = getDiskSpaceInfo(product, directory, installationType, additionalProductsDownloadSize);
    info.log("checkDiskSpaceWithDialogAndQueue");
    if (info.isSufficient()) return true;

    String errMsg = info.formatErrorMessage();

    if ("question".equals(buildType)) {

      // Only a result of 2 counts as choosing another directory. Then true means the caller should
      // let the user pick a directory, not that space is sufficient.
      int choosed = AlertDialog.question(Translater.get("directorychooser.title"),
          errMsg + "\n\n" + Translater.get("disk-space.select-new-directory"),
          Translater.get("cancel"), Translater.get("select"));

      if (choosed == 2) {
        return true;
      } else {
        return false;
      }
    } else {
      // Any buildType other than "question", including null, shows a warning and returns false.
      AlertDialog.warning("", errMsg);
    }

    return false;
  }
}
