/*
 * Runs the map side of one clustering iteration. setup loads the prior clusters named by
 * PRIOR_PATH_KEY into a classifier and lets the classifier's policy update from it. map classifies
 * each input vector and trains the models the policy selects. cleanup writes every trained model.
 * The classifier and policy fields are shared by the three phases, so setup must run before any
 * map call.
 */
package org.apache.mahout.clustering.iterator;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.clustering.classify.ClusterClassifierSpe;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.VectorWritable;

public class CIMapperSpe extends CIMapper {

  private ClusterClassifierSpe classifierSpe;
  private ClusteringPolicy policy;

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    Configuration conf = context.getConfiguration();
    // No default is given, so the job configuration must carry PRIOR_PATH_KEY.
    String priorClustersPath = conf.get(ClusterIterator.PRIOR_PATH_KEY);
    classifierSpe = new ClusterClassifierSpe();
    classifierSpe.readFromSeqFiles(conf, new Path(priorClustersPath));
    policy = classifierSpe.getPolicy();
    policy.update(classifierSpe);
    super.setup(context);
  }
  
  /**
   * Classify the point and train the models selected by the policy
   * 
   * @param key
   *          the input key
   * @param vector
   *          a point
   */
  @Override
  protected void map(WritableComparable<?> key, VectorWritable vector, Context context)
    throws IOException, InterruptedException {
    Vector probabilities = classifierSpe.classify(vector.get());
    Vector selections = policy.select(probabilities);
    // Only nonzero selections train, each using its selection value as the weight; e.g. selections
    // {0: 0.7, 2: 0.3} train model 0 with weight 0.7 and model 2 with weight 0.3.
    for (Vector.Element el : selections.nonZeroes()) {
      classifierSpe.train(el.index(), vector.get(), el.get());
    }
  }
  
  /**
   * Emit the models
   */
  @Override
  protected void cleanup(Context context) throws IOException, InterruptedException {
    List<Cluster> clusters = classifierSpe.getModels();
    ClusterWritable cw = new ClusterWritable();
    // The output key is the model's position in the list, not its id. One ClusterWritable is
    // reused for every write.
    for (int index = 0; index < clusters.size(); index++) {
      cw.setValue(clusters.get(index));
      context.write(new IntWritable(index), cw);
    }
    super.cleanup(context);
  }
  
}
