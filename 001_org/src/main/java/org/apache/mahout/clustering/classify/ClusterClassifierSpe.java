package org.apache.mahout.clustering.classify;

/**
 * The classifier CIMapperSpe reads its prior clusters into; it is Mahout's ClusterClassifier.
 */
public class ClusterClassifierSpe extends ClusterClassifier {
}
