package org.apache.mahout.clustering.kmeans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.clustering.classify.ClusterClassifier;
import org.apache.mahout.clustering.iterator.ClusterIteratorSpe;
import org.apache.mahout.clustering.iterator.KMeansClusteringPolicy;
import org.apache.mahout.common.distance.DistanceMeasure;

/**
 * Mahout's k-means driver, iterating with CIMapperSpe.
 */
public class KMeansDriverSpe extends KMeansDriver {

  /**
   * Writes the seeds in clustersIn as output/clusters-0, iterates to output/clusters-N-final and,
   * when runClustering, classifies the input into output/clusteredPoints. The seeds already hold
   * the distance measure, so measure is not read here.
   */
  public static void runSpe(Configuration conf, Path input, Path clustersIn, Path output, DistanceMeasure measure,
    double convergenceDelta, int maxIterations, boolean runClustering, double clusterClassificationThreshold,
    boolean runSequential) throws IOException, InterruptedException, ClassNotFoundException {
    List<Cluster> clusters = new ArrayList<Cluster>();
    KMeansUtil.configureWithClusterInfo(conf, clustersIn, clusters);
    if (clusters.isEmpty()) {
      throw new IllegalStateException("No input clusters found in " + clustersIn);
    }
    Path priorClustersPath = new Path(output, Cluster.INITIAL_CLUSTERS_DIR);
    new ClusterClassifier(clusters, new KMeansClusteringPolicy(convergenceDelta)).writeToSeqFiles(priorClustersPath);
    ClusterIteratorSpe.iterateMR(conf, input, priorClustersPath, output, maxIterations);
    if (runClustering) {
      clusterData(conf, input, output, output, clusterClassificationThreshold, runSequential);
    }
  }
}
