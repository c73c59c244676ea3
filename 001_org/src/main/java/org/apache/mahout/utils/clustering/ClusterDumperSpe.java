/*
 * Reads the clustered points into a map from cluster id to points when a path-taking constructor
 * runs. hdfsWriteClusters then writes the points of each final cluster as delimited text lines to
 * the output path. While runEvaluation is set, it also logs density and CDbw scores computed from
 * representative points. Each point's vector name holds its original text fields. The column
 * format string decides which output columns come from the vector values and which come from those
 * name fields, and the cluster id is appended last. run does no work.
 */
package org.apache.mahout.utils.clustering;

import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.clustering.cdbw.CDbwEvaluator;
import org.apache.mahout.clustering.classify.WeightedPropertyVectorWritable;
import org.apache.mahout.clustering.evaluation.ClusterEvaluator;
import org.apache.mahout.clustering.evaluation.RepresentativePointsDriver;
import org.apache.mahout.clustering.evaluation.RepresentativePointsMapper;
import org.apache.mahout.clustering.iterator.ClusterWritable;
import org.apache.mahout.common.AbstractJob;
import org.apache.mahout.common.Pair;
import org.apache.mahout.common.distance.DistanceMeasure;
import org.apache.mahout.common.iterator.sequencefile.PathFilters;
import org.apache.mahout.common.iterator.sequencefile.PathType;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirIterable;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirValueIterable;
import org.apache.mahout.math.NamedVector;
import org.apache.mahout.math.Vector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.datascience.mahout.clustering.TalendJob;

public class ClusterDumperSpe extends AbstractJob {
  
  /**
   * 
   * The output format  
   *
   */
  public enum OUTPUT_FORMAT {
    TEXT, CSV, GRAPH_ML, JSON 
  }
  
  /**
   * Collects every cluster read by hdfsWriteClusters, and evaluation runs over this list. It is
   * never cleared, so a second call adds the clusters again.
   */
  List<Cluster> clusters = Lists.newArrayList();
  
  public static final String OUTPUT_OPTION = "output";
  
  public static final String DICTIONARY_TYPE_OPTION = "dictionaryType";
  
  public static final String DICTIONARY_OPTION = "dictionary";
  
  public static final String POINTS_DIR_OPTION = "pointsDir";
  
  public static final String NUM_WORDS_OPTION = "numWords";
  
  public static final String SUBSTRING_OPTION = "substring";
  
  public static final String SEQ_FILE_DIR_OPTION = "seqFileDir";
  
  public static final String EVALUATE_CLUSTERS = "evaluate";
  
  public static final String SAMPLE_POINTS = "samplePoints";
  
  public static final String OUTPUT_FORMAT_OPT = "outputFormat";
  
  private static final Logger log = LoggerFactory.getLogger(ClusterDumperSpe.class);
  
  private Path seqFileDir;

  private Path pointsDir;
  
  /**
   * Caps how many points per cluster readPoints keeps. It is read only when a constructor calls
   * init, so setting it afterwards does not change the map already loaded.
   */
  private long maxPointsPerCluster = Long.MAX_VALUE;
  
  private String termDictionary;

  private int subString = Integer.MAX_VALUE;

  private int numTopFeatures = 10;
  
  /**
   * Filled once by init. It is empty when pointsDir is null, and then no lines are written.
   */
  private Map<Integer,List<WeightedPropertyVectorWritable>> clusterIdToPoints;
  
  private boolean runEvaluation = true;
  
  public ClusterDumperSpe(Path seqFileDir, Path pointsDir) {
    this.seqFileDir = seqFileDir;
    this.pointsDir = pointsDir;
    init();
  }
  
  /**
   * Only this constructor sets outputPath, which hdfsWriteClusters opens; the other constructors
   * leave it to the base job.
   */
  public ClusterDumperSpe(Configuration conf, Path seqFileDir, Path pointsDir, Path outPath) {
    this.seqFileDir = seqFileDir;
    this.pointsDir = pointsDir;
    this.outputPath = outPath;
    init(conf);
  }
  
  /**
   * Loads no points and leaves clusterIdToPoints unset; main uses this form, and its run does
   * nothing.
   */
  public ClusterDumperSpe() {
    setConf(new Configuration());
  }

  public static void main(String[] args) throws Exception {
    ClusterDumperSpe clusterDumper = new ClusterDumperSpe();
    clusterDumper.run(args);
  }
  
  /** Does nothing; the dump is done through {@link #hdfsWriteClusters}. */
  @Override
  public int run(String[] args) throws Exception {
    return 0;
  }
  
  public void hdfsWriteClusters(Configuration conf, String colsSeparator, String colsFormat) throws Exception {
    
    // The filesystem comes from the output path's own URI, so it can differ from the default one.
    FileSystem fileSystem = FileSystem.get(outputPath.toUri(), conf);

    // Any existing file or directory at the output path is removed recursively before the new file
    // is created.
    if(fileSystem.exists(outputPath)) {
    	fileSystem.delete(getOutputPath(), true); 
    }

    FSDataOutputStream out = fileSystem.create(outputPath, true);
    try {
    
      // Reads cluster values from every file matching the part-* glob in seqFileDir.
      SequenceFileDirValueIterable<ClusterWritable> clustersWritable = new SequenceFileDirValueIterable<ClusterWritable>(new Path(seqFileDir,
          "part-*"), PathType.GLOB, conf);
    
      for (ClusterWritable cluster : clustersWritable) {
      
        clusters.add(cluster.getValue());
      
        int clusterId = cluster.getValue().getId();
      
      
        List<WeightedPropertyVectorWritable> points = clusterIdToPoints.get(clusterId);

        // A cluster with no clustered points is still added to clusters for evaluation, but it
        // writes no lines.
        if(points != null){
    	  
    	  for(WeightedPropertyVectorWritable p : points){
    	    	
			  // Each point's vector must be a NamedVector whose name joins the original text
			  // fields with colsSeparator; any other vector type makes this cast throw
			  // ClassCastException.
			  NamedVector v = (NamedVector) p.getVector();

			  StringBuilder sb = new StringBuilder();

			  Vector uVec = p.getVector();
			  // colsSeparator is taken literally, as append writes it, and empty fields are kept.
			  String[] nVec = v.getName().split(Pattern.quote(colsSeparator), -1);

			  // building output according columns format
			  int idU = 0, idN = 0;
			  // Each 'U' takes the next vector element and each 'N' takes the next name field.
			  // E.g. colsFormat "UNU", separator ",", vector [1.5, 2.0], name "red" and cluster 3
			  // give "1.5,red,2.0,3".
			  for (int i = 0; i < colsFormat.length(); i++) {

				  char colF = colsFormat.charAt(i);

				  if (colF == 'U') {
					  sb.append(uVec.get(idU));
					  sb.append(colsSeparator);
					  idU++;
				  } else if (colF == 'N') {
					  // If the name has fewer fields than the format has 'N' letters, this index
					  // throws ArrayIndexOutOfBoundsException.
					  sb.append(nVec[idN]);
					  sb.append(colsSeparator);
					  idN++;
				  } else
					  throw new IllegalStateException("Unknown format!!!");
			  }
			  // The cluster id is the last column and follows the separator written after the
			  // final field.
			  sb.append(clusterId).append("\n");

			  // Encoded in UTF-8, as the input text was read.
			  out.write(sb.toString().getBytes(StandardCharsets.UTF_8));

		  }
        }
      }
    
    } finally {
      // Closing in finally releases the stream even when reading or formatting fails; evaluation
      // starts only after the file is closed.
      out.close();
    }
    
    if(runEvaluation) {    
	    // The measure comes from the base job's static field, which is set in its run; it is null
	    // unless that ran first.
	    DistanceMeasure measure = TalendJob.distanceMeasure;
	    
	    Path pathRepresentative = new Path(seqFileDir,"tmp/representative");
	    // The stateIn path below must name the same iteration count, e.g.
	    // "tmp/representative/representativePoints-5" for 5.
	    int numIters = 5;	    
	    
		RepresentativePointsDriver.run(conf, seqFileDir, pointsDir, pathRepresentative, measure, numIters,  true);
	    
	    // These two keys tell RepresentativePointsMapper.getRepresentativePoints which measure to
	    // use and which representative points directory to read.
	    conf.set("org.apache.mahout.clustering.measure", measure.getClass().getName());
	    conf.set("org.apache.mahout.clustering.stateIn", pathRepresentative + "/representativePoints-" + numIters);
	
	    // Both evaluators read the representative points separately and share the same clusters
	    // list and measure.
	    ClusterEvaluator ce = new ClusterEvaluator(RepresentativePointsMapper.getRepresentativePoints(conf), clusters, measure);
	    CDbwEvaluator cdbw = new CDbwEvaluator(RepresentativePointsMapper.getRepresentativePoints(conf), clusters, measure);

	    StringBuilder strEvaBuilder = evaluationStrBuilder(ce, cdbw);	    

	    log.info(strEvaBuilder.toString());	    
    }
  }

  /**
   * Builds a bordered report with one label, a tab and one score per line.
   */
  private StringBuilder evaluationStrBuilder(ClusterEvaluator ce, CDbwEvaluator cdbw) {
	  
	StringBuilder strEvaBuilder = new StringBuilder();
	strEvaBuilder.append("\n");
	strEvaBuilder.append(" -------------------------- Evaluation -------------------------- \n");
	strEvaBuilder.append(" Inter-Cluster Density: \t");
	strEvaBuilder.append(ce.interClusterDensity()).append("\n");
	strEvaBuilder.append(" Intra-Cluster Density: \t");
	strEvaBuilder.append(ce.intraClusterDensity()).append("\n");
	strEvaBuilder.append(" CDbw Inter-Cluster Density: \t");
	strEvaBuilder.append(cdbw.interClusterDensity()).append("\n");
	strEvaBuilder.append(" CDbw Intra-Cluster Density: \t");
	strEvaBuilder.append(cdbw.intraClusterDensity()).append("\n");
	strEvaBuilder.append(" CDbw Separation: \t");
	strEvaBuilder.append(cdbw.separation()).append("\n");
	strEvaBuilder.append(" ------------------------------------------------------------------ \n");
	 
	return strEvaBuilder;
  }

  private void init() {
    init(new Configuration()) ;
  }
    
  /**
   * A null pointsDir yields an empty map instead of reading files.
   */
  private void init(Configuration conf) {
	if(pointsDir != null) 
		this.clusterIdToPoints = readPoints(this.pointsDir, this.maxPointsPerCluster, conf);
	else
		this.clusterIdToPoints = Collections.emptyMap();
  }

  public int getSubString() {
    return subString;
  }
  
  public void setSubString(int subString) {
    this.subString = subString;
  }
  
  public Map<Integer,List<WeightedPropertyVectorWritable>> getClusterIdToPoints() {
    return clusterIdToPoints;
  }
  
  public String getTermDictionary() {
    return termDictionary;
  }
  
  public void setTermDictionary(String termDictionary, String dictionaryType) {
    this.termDictionary = termDictionary;
  }
  
  public void setNumTopFeatures(int num) {
    this.numTopFeatures = num;
  }
  
  public int getNumTopFeatures() {
    return this.numTopFeatures;
  }
  
  public long getMaxPointsPerCluster() {
    return maxPointsPerCluster;
  }
  
  public void setMaxPointsPerCluster(long maxPointsPerCluster) {
    this.maxPointsPerCluster = maxPointsPerCluster;
  }
  
  /**
   * Groups records by their IntWritable cluster id in a TreeMap, so ids iterate in ascending
   * order. Each id keeps at most maxPointsPerCluster points, in read order. logsCRCFilter drops
   * log and CRC entries from the listed directory.
   */
  public static Map<Integer,List<WeightedPropertyVectorWritable>> readPoints(
	      Path pointsPathDir, long maxPointsPerCluster, Configuration conf) {
	    
	    Map<Integer,List<WeightedPropertyVectorWritable>> result = new TreeMap<Integer,List<WeightedPropertyVectorWritable>>();
	    Iterator<Pair<IntWritable,WeightedPropertyVectorWritable>> iterator = 
	    		new SequenceFileDirIterable<IntWritable,WeightedPropertyVectorWritable>(
	      	        pointsPathDir, PathType.LIST, PathFilters.logsCRCFilter(), conf).iterator();
	    
	    while (iterator.hasNext()) {
	    	
	      Pair<IntWritable,WeightedPropertyVectorWritable> record = iterator.next();	      
	      int keyValue = record.getFirst().get();
	      
	      List<WeightedPropertyVectorWritable> pointList = result.get(keyValue);
	      
	      // The list is created on an id's first record, so with maxPointsPerCluster 0 each id
	      // seen still maps to an empty list.
	      if (pointList == null) {
	        pointList = Lists.newArrayList();
	        result.put(keyValue, pointList);
	      }
	      // Records past the cap are read but dropped; e.g. a cap of 2 with five records for id 4
	      // keeps the first two.
	      if (pointList.size() < maxPointsPerCluster) {
	        pointList.add(record.getSecond());
	      }
	    }
	    return result;
  }
}
