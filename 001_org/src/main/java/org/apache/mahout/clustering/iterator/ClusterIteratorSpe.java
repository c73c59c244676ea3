/*
 * Drives iterative clustering as one MapReduce job per round. Each job maps the input vectors
 * against the clusters named by PRIOR_PATH_KEY and writes new clusters, and that output becomes
 * the next round's prior. The clustering policy is read once from the initial prior and copied
 * into every round's output so the next round can find it. The loop stops when every written
 * cluster reports convergence or the iteration budget is spent. The last output directory is then
 * renamed with the final suffix.
 */
package org.apache.mahout.clustering.iterator;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.clustering.classify.ClusterClassifier;
import org.apache.mahout.common.iterator.sequencefile.PathFilters;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileValueIterable;

/**
 * Mahout's MapReduce cluster iteration, with CIMapperSpe as the mapper.
 */
public final class ClusterIteratorSpe {

  private ClusterIteratorSpe() {
  }

  /**
   * Runs one job per iteration from the prior clusters in priorPath, writing outPath/clusters-N,
   * until every cluster has converged or numIterations is reached; the last one is renamed
   * clusters-N-final.
   */
  public static void iterateMR(Configuration conf, Path inPath, Path priorPath, Path outPath, int numIterations)
    throws IOException, InterruptedException, ClassNotFoundException {
    // The policy is read only from the initial prior and is never re-read, so every round uses the
    // same policy.
    ClusteringPolicy policy = ClusterClassifier.readPolicy(priorPath);
    Path clustersOut = null;
    int iteration = 1;
    while (iteration <= numIterations) {
      // This is set before the Job is constructed because Job takes its own copy of the
      // configuration.
      conf.set(ClusterIterator.PRIOR_PATH_KEY, priorPath.toString());
      Job job = new Job(conf, "Cluster Iterator running iteration " + iteration + " over priorPath: " + priorPath);
      job.setMapOutputKeyClass(IntWritable.class);
      job.setMapOutputValueClass(ClusterWritable.class);
      job.setOutputKeyClass(IntWritable.class);
      job.setOutputValueClass(ClusterWritable.class);
      job.setInputFormatClass(SequenceFileInputFormat.class);
      job.setOutputFormatClass(SequenceFileOutputFormat.class);
      job.setMapperClass(CIMapperSpe.class);
      job.setReducerClass(CIReducer.class);
      FileInputFormat.addInputPath(job, inPath);
      // Round N writes to outPath under CLUSTERS_DIR followed by N, and that path becomes the
      // prior for round N+1.
      clustersOut = new Path(outPath, Cluster.CLUSTERS_DIR + iteration);
      priorPath = clustersOut;
      FileOutputFormat.setOutputPath(job, clustersOut);
      job.setJarByClass(ClusterIteratorSpe.class);
      if (!job.waitForCompletion(true)) {
        throw new InterruptedException("Cluster Iteration " + iteration + " failed processing " + priorPath);
      }
      // Copying the policy into the new clusters directory lets the next round's mapper and later
      // classification read it from there.
      ClusterClassifier.writePolicy(policy, clustersOut);
      // The counter advances before the convergence check, so iteration-1 is always the last round
      // run. For example, with a budget of 10 and convergence in round 3, the break leaves
      // iteration at 4 and the final directory is built from 3. Without convergence, the loop ends
      // at 11 and the final directory is built from 10.
      iteration++;
      if (isConverged(clustersOut, conf, FileSystem.get(outPath.toUri(), conf))) {
        break;
      }
    }
    Path finalClustersIn = new Path(outPath, Cluster.CLUSTERS_DIR + (iteration - 1) + Cluster.FINAL_ITERATION_SUFFIX);
    FileSystem.get(clustersOut.toUri(), conf).rename(clustersOut, finalClustersIn);
  }

  /**
   * Returns true only if every cluster in every part file is converged; a directory with no part
   * files counts as converged.
   */
  private static boolean isConverged(Path filePath, Configuration conf, FileSystem fs) throws IOException {
    boolean converged = true;
    // Each file is read to its end, which closes it.
    for (FileStatus part : fs.listStatus(filePath, PathFilters.partFilter())) {
      for (ClusterWritable value : new SequenceFileValueIterable<ClusterWritable>(part.getPath(), true, conf)) {
        // The &= keeps iterating after the first false, so every file is read to its end.
        converged &= value.getValue().isConverged();
      }
    }
    return converged;
  }
}
