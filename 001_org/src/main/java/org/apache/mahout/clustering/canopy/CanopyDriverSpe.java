package org.apache.mahout.clustering.canopy;

/**
 * The canopy driver TalendCanopyJob runs; it is Mahout's CanopyDriver.
 */
public class CanopyDriverSpe extends CanopyDriver {
}
