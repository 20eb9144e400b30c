package com.quarevia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceExtractor {

  private static final Logger LOG = LogManager.getLogger(ResourceExtractor.class.getName());

  /**
   * Extracts a resource from the java archive into the directory for temporary resources. A second
   * resource can be extracted by specifying a name as 3rd argument. The second resource needs to
   * reside next to the first.
   *
   * @param path to resource within the class path
   * @param fileName of the resource file to be extracted
   * @param secondaryFileName an additional, optional, resource file
   * @return path and file name of the extracted resource
   */
  public static String extractResource(String path, String fileName, String secondaryFileName)
      throws IOException {
    String outfilePath;
    // A fixed subdirectory of java.io.tmpdir shared by every run. Extracting a file with an
    // existing name overwrites it, because FileOutputStream truncates.
    File tmpDir = new File(System.getProperty("java.io.tmpdir"), "ew-resource");
    if (!tmpDir.exists() && !tmpDir.mkdirs()) {
      throw new IOException("Unable to create resource working directory " + tmpDir);
    }
    outfilePath = extract(tmpDir, path, fileName);

    // The secondary file goes into the same directory as the first, but only the first path is
    // returned.
    if (secondaryFileName != null) {
      extract(tmpDir, path, secondaryFileName);
    }

    return outfilePath;
  }

  static String extract(File tmpDir, String path, String fileName) throws IOException {
    // path and fileName are joined as given, so path needs a trailing "/". A leading "/" resolves
    // from the classpath root, otherwise relative to this class's package.
    InputStream in = ResourceExtractor.class.getResourceAsStream(path + fileName);
    if (in == null) {
      throw new IOException("Unable to find resource " + path + fileName + " on classpath");
    }
    File outfile = new File(tmpDir, fileName);
    LOG.debug(String.format("Extracting %s to %s", fileName, outfile.getAbsolutePath()));
    try (in; OutputStream out = new FileOutputStream(outfile)) {
      copy(in, out);
    }

    return outfile.getAbsolutePath();
  }

  /**
   * Copies in 8 KB chunks until read returns -1. Neither stream is closed here, so the caller
   * closes them.
   */
  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int len = 0;
    while (true) {
      len = in.read(buffer);
      if (len <= 0) {
        break;
      }
      out.write(buffer, 0, len);
    }
  }
}
