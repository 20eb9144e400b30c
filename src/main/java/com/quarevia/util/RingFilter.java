/*
 * Computes a moving average over the last valueCount inputs, kept in a circular buffer with a
 * running total.
 */
package com.quarevia.util;

public class RingFilter {

  double[] values;

  double total;

  int write;
  boolean init;

  public RingFilter(int valueCount) {
    values = new double[valueCount];
    init = false;
    write = 0;
    total = 0;

  }


  /**
   * The first call fills every slot with its value; with 3 slots, filter(6) gives 6, then
   * filter(9) gives (18-6+9)/3 = 7.
   */
  public double filter(double value) {

    if (!init) {
      for (int i = 0; i < values.length; i++) {
        values[i] = value;
      }
      total = value * values.length;
      init = true;
    }

    double old = values[write];
    values[write++] = value;
    if (write == values.length) write = 0;

    total += value;
    total -= old;

    return total / values.length;
  }
}
