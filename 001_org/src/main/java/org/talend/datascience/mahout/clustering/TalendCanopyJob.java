/*
 * Canopy clustering job. It adds the T1 and T2 distance thresholds as options and runs the canopy
 * driver on the converted vectors, writing its results under the clusters directory. The base job
 * handles conversion and dumping.
 */
package org.talend.datascience.mahout.clustering;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.clustering.canopy.CanopyDriverSpe;
import org.apache.mahout.common.commandline.DefaultOptionCreator;
import org.apache.mahout.common.distance.DistanceMeasure;

public class TalendCanopyJob extends TalendJob{

	@Override
    void clusteringOptions(){
        addOption(DefaultOptionCreator.t1Option().create());
        addOption(DefaultOptionCreator.t2Option().create());
    }
	
	@Override
    void runClustering(Configuration conf,
                    Path directoryContainingConvertedInput,
                    Path clustersDir,
                    DistanceMeasure measure) throws Exception{    	
                    
                    // Both thresholds are parsed as doubles; a missing or non-numeric value throws
                    // here, before any clustering starts.
                    double t1 = Double.parseDouble(getOption(DefaultOptionCreator.T1_OPTION));
                    double t2 = Double.parseDouble(getOption(DefaultOptionCreator.T2_OPTION));
                    
                    CanopyDriverSpe.run(conf, directoryContainingConvertedInput, clustersDir, measure, t1, t2,
                                    true, 0.0, false);
    }

	public static void main(String[] args) throws Exception {
		// The process exits with run's result: 0 after a full run, -1 when argument parsing fails.
		System.exit(ToolRunner.run(new TalendCanopyJob(), args));
	}
}
