package org.apache.mahout.clustering.fuzzykmeans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.clustering.classify.ClusterClassifier;
import org.apache.mahout.clustering.iterator.ClusterIteratorSpe;
import org.apache.mahout.clustering.iterator.FuzzyKMeansClusteringPolicy;
import org.apache.mahout.common.distance.DistanceMeasure;

/**
 * Mahout's fuzzy k-means driver, iterating with CIMapperSpe.
 */
public class FuzzyKMeansDriverSpe extends FuzzyKMeansDriver {

  /**
   * Writes the seeds in clustersIn as output/clusters-0, iterates to output/clusters-N-final and,
   * when runClustering, classifies the input into output/clusteredPoints. The seeds already hold
   * the distance measure, so measure is not read here.
   */
  public static void runSpe(Configuration conf, Path input, Path clustersIn, Path output, DistanceMeasure measure,
    double convergenceDelta, int maxIterations, float m, boolean runClustering, boolean emitMostLikely,
    double threshold, boolean runSequential) throws IOException, ClassNotFoundException, InterruptedException {
    List<Cluster> clusters = new ArrayList<Cluster>();
    FuzzyKMeansUtil.configureWithClusterInfo(conf, clustersIn, clusters);
    if (clusters.isEmpty()) {
      throw new IllegalStateException("No input clusters found in " + clustersIn);
    }
    Path priorClustersPath = new Path(output, Cluster.INITIAL_CLUSTERS_DIR);
    new ClusterClassifier(clusters, new FuzzyKMeansClusteringPolicy(m, convergenceDelta))
        .writeToSeqFiles(priorClustersPath);
    ClusterIteratorSpe.iterateMR(conf, input, priorClustersPath, output, maxIterations);
    if (runClustering) {
      clusterData(conf, input, output, output, convergenceDelta, m, emitMostLikely, threshold, runSequential);
    }
  }
}
