package com.belbelix.es.androidsdk;

/**
 * Thresholds a view must meet to count as an impression: how much of it is visible and for how
 * long.
 */
public class VisibilityConditions {

  /**
   * These initial values are always overwritten by the constructor, which stores its arguments
   * unchecked.
   */
  private long minTimeOnDisplay = 1000;
  private long minVisibilityPercentage = 100;

  /**
   * Visibility Conditions constructor
   *
   * @param minVisibilityPercentage is the percentage of the view that should be on the screen to
   *                                trigger an impression
   * @param minTimeOnDisplay        is the time needed for the view to be on the screen
   */
  public VisibilityConditions(long minVisibilityPercentage, long minTimeOnDisplay) {
    this.minVisibilityPercentage = minVisibilityPercentage;
    this.minTimeOnDisplay = minTimeOnDisplay;
  }

  /**
   * @return the time needed for the view to be on the screen
   */
  public long getMinTimeOnScreen() {
    return minTimeOnDisplay;
  }

  /**
   * @return the percentage of the view that should be on the screen
   */
  public long getMinVisibilityPercentage() {
    return minVisibilityPercentage;
  }

  @Override
  public String toString() {
    return "MinTime: " + minTimeOnDisplay + ", MinVisibilityPercentage: " +
        minVisibilityPercentage;
  }
}
