package com.quarevia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file, in the form of the content host's ETags.
 */
public class MD5Checksum {

  private MD5Checksum() {}

  /**
   * @param file
   *            the file to read
   * @return the MD5 of the file as 32 lower-case hex digits
   */
  public static String getMD5Checksum(File file) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException(ex);
    }
    try (InputStream in = Files.newInputStream(file.toPath())) {
      byte[] buffer = new byte[65536];
      int n;
      while ((n = in.read(buffer)) > 0)
        digest.update(buffer, 0, n);
    }
    StringBuilder sb = new StringBuilder(32);
    for (byte b : digest.digest())
      sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
