package com.quarevia.util;

import java.util.StringTokenizer;

/**
 * Class helps with version numbers
 */
public class VersionIdentifier {
  /**
   * Compares two version number strings
   * 
   * @param version1
   *            first version number string
   * @param version2
   *            second version number string
   * @return 1 if version1 > version2; -1 if version1 < version2; 0 if equal
   */
  public static int compare(String version1, String version2) {

    // Text after the first space is dropped, as in Utils.stripBuildNumber. A null argument throws.
    int index = version1.indexOf(" ");

    if (index > 0) {
      version1 = version1.substring(0, index);
    }

    index = version2.indexOf(" ");

    if (index > 0) {
      version2 = version2.substring(0, index);
    }


    StringTokenizer t1 = new StringTokenizer(version1, ".");
    StringTokenizer t2 = new StringTokenizer(version2, ".");

    // Compares only as many parts as the shorter version has, so "1.2" and "1.2.5" compare equal.
    // Non-numeric parts parse as 0, so "1.beta" equals "1.0".
    while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
      String v1 = t1.nextToken();
      String v2 = t2.nextToken();

      if (Utils.parseLong(v1) < Utils.parseLong(v2)) {
        return -1;
      }

      if (Utils.parseLong(v1) > Utils.parseLong(v2)) {
        return 1;
      }
    }

    return 0;
  }

}
