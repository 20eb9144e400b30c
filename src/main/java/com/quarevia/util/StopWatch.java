package com.quarevia.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Traces execution duration of a named code block
 */
public class StopWatch {
  private static final Logger LOG = LogManager.getLogger(StopWatch.class.getName());

  /**
   * Starts a new stopwatch
   * 
   * @param name
   *            Name of the stopwatch
   * @return the new stopwatch
   */
  public static StopWatch start(String name) {
    return new StopWatch(name);
  }

  private final String name;
  private final long startTime;

  /**
   * Create a new stopwatch with the specified name
   * 
   * @param name
   *            Name of the stopwatch
   */
  public StopWatch(String name) {
    this.name = name;
    // Wall-clock time in milliseconds.
    startTime = System.currentTimeMillis();
  }

  /**
   * Stop the stopwatch and write the duration to the log file
   */
  public void stop() {
    // Can be called more than once. Each call logs the time since construction at INFO, as "name
    // 123ms".
    long stopTime = System.currentTimeMillis();
    LOG.info(String.format("%s %dms", this.name, stopTime - startTime));
  }
}
