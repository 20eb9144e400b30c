/*
 * The constructor accepts a Process but stores no fields and defines no behaviour.
 */
package com.quarevia.util;

public class ProcessWatcher {

  public ProcessWatcher(Process process) {
  }
}
