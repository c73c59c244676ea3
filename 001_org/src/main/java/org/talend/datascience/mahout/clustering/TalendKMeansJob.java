/*
 * K-means job. It adds k, convergence delta and maximum iterations as options. It seeds k random
 * initial clusters from the converted vectors and runs the k-means driver from them, writing under
 * the clusters directory. The base job converts the input first and dumps and deletes the clusters
 * directory afterwards.
 */
package org.talend.datascience.mahout.clustering;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.clustering.kmeans.KMeansDriverSpe;
import org.apache.mahout.clustering.kmeans.RandomSeedGenerator;
import org.apache.mahout.common.commandline.DefaultOptionCreator;
import org.apache.mahout.common.distance.DistanceMeasure;

public class TalendKMeansJob extends TalendJob{

	@Override
    void clusteringOptions(){
                    addOption(DefaultOptionCreator
                                    .numClustersOption()
                                    .withDescription(
                                                    "The k in k-Means.  If specified, then a random selection of k Vectors will be chosen as"
                                                                    + " the Centroid and written to the clusters input path.")
                                    .create());
                    addOption(DefaultOptionCreator.convergenceOption().create());
                    addOption(DefaultOptionCreator.maxIterationsOption().create());
    }
	
	@Override
    void runClustering(Configuration conf,
                    Path directoryContainingConvertedInput,
                    Path clustersDir,
                    DistanceMeasure measure) throws Exception{                                                
                            
                    // Each option is parsed with its own type; a missing or malformed value throws
                    // here, before seeding.
                    double convergenceDelta = Double.parseDouble(getOption(DefaultOptionCreator.CONVERGENCE_DELTA_OPTION));
                    int maxIterations = Integer.parseInt(getOption(DefaultOptionCreator.MAX_ITERATIONS_OPTION));
                    int numClusters = Integer.parseInt(getOption(DefaultOptionCreator.NUM_CLUSTERS_OPTION));
                                    
                    // The seeds are placed inside clustersDir, so they are deleted with it after
                    // the dump.
                    Path clustersInitDir = new Path(clustersDir, "clusters-init");
                    // The path buildRandom returns replaces the requested one and is what the
                    // driver reads the seeds from.
                    clustersInitDir = RandomSeedGenerator.buildRandom(conf,directoryContainingConvertedInput, 
                                    clustersInitDir, numClusters, measure);
                    
                    // The converted vectors serve both as training input and as the points to
                    // classify, and clustersDir receives the driver's output.
                    KMeansDriverSpe.runSpe(conf, directoryContainingConvertedInput, clustersInitDir, 
                                    clustersDir, measure, convergenceDelta, maxIterations, true, 0.0, false);
    }

	public static void main(String[] args) throws Exception {
		// The process exits with run's result: 0 after a full run, -1 when argument parsing fails.
		System.exit(ToolRunner.run(new TalendKMeansJob(), args));
	}
}
