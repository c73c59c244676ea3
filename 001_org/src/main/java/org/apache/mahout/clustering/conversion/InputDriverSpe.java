/*
 * Converts delimited text into Mahout vectors with a map-only Hadoop job. runJob stores the column
 * format and separator in the configuration before it builds the job, and each mapper's setup
 * reads them back. Each non-empty line is split on the literal separator. Its fields are routed by
 * position into a dense vector or a name, and the result is written to a sequence file as a Text
 * name key with a NamedVector value.
 */
package org.apache.mahout.clustering.conversion;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.mahout.math.DenseVector;
import org.apache.mahout.math.NamedVector;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.VectorWritable;

/**
 * Turns delimited text lines into named vectors, the inverse of ClusterDumperSpe.hdfsWriteClusters.
 */
public final class InputDriverSpe {

  /**
   * Configuration key that runJob sets and InputMapperSpe.setup reads; the two sides must agree on
   * the name.
   */
  private static final String COLS_FORMAT = "colsFormat";

  private static final String COLS_SEPARATOR = "colsSeparator";

  private InputDriverSpe() {
  }

  /**
   * The i-th character of colsFormat says what the i-th field is: 'U' the next vector value, 'N'
   * the next part of the name. Line "a,1.5,2.0" with format "NUU" gives (1.5, 2.0) named "a".
   */
  public static class InputMapperSpe extends Mapper<LongWritable, Text, Text, VectorWritable> {

    private String colsFormat;

    private String colsSeparator;

    private int vectorSize;

    @Override
    protected void setup(Context context) {
      // These are read once per task; map relies on them being set, so a job that bypasses runJob
      // has a null format and fails in setup.
      colsFormat = context.getConfiguration().get(COLS_FORMAT);
      colsSeparator = context.getConfiguration().get(COLS_SEPARATOR);
      // The vector gets one slot per non-'N' character, so "NUU" gives 2 and "UNUN" gives 2.
      vectorSize = colsFormat.replace("N", "").length();
    }

    @Override
    protected void map(LongWritable key, Text line, Context context) throws IOException, InterruptedException {
      // Blank lines, such as a trailing empty line, produce no record at all.
      if (line.toString().isEmpty()) {
        return;
      }
      // Pattern.quote makes "|" a literal bar rather than a regex alternation, and the -1 limit
      // keeps trailing empty fields, so "a|1.0|1.0|" yields four fields with the last one "".
      // Extra fields beyond the format are ignored, and too few fields throw
      // ArrayIndexOutOfBoundsException.
      String[] fields = line.toString().split(Pattern.quote(colsSeparator), -1);
      Vector vector = new DenseVector(vectorSize);
      StringBuilder name = new StringBuilder();
      int idU = 0, idN = 0;
      for (int i = 0; i < colsFormat.length(); i++) {
        char colF = colsFormat.charAt(i);
        if (colF == 'U') {
          // A non-numeric field throws NumberFormatException and fails the task.
          vector.set(idU++, Double.parseDouble(fields[i]));
        } else if (colF == 'N') {
          // Name parts are joined with the separator itself, so format "UNUN" on "1.0,a,1.0,x"
          // gives name "a,x".
          name.append(idN++ == 0 ? "" : colsSeparator).append(fields[i]);
        } else {
          throw new IllegalStateException("Unknown format: " + colF);
        }
      }
      // The same name is both the key and the vector's name; rows with duplicate names are all
      // kept because nothing reduces them.
      context.write(new Text(name.toString()), new VectorWritable(new NamedVector(vector, name.toString())));
    }
  }

  public static void runJob(Configuration conf, Path input, Path output, String colsFormat, String colsSeparator)
    throws IOException, InterruptedException, ClassNotFoundException {
    conf.set(COLS_FORMAT, colsFormat);
    conf.set(COLS_SEPARATOR, colsSeparator);
    Job job = new Job(conf, "Input Driver running over input: " + input);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(VectorWritable.class);
    job.setOutputFormatClass(SequenceFileOutputFormat.class);
    job.setMapperClass(InputMapperSpe.class);
    // With no reducers, the mapper output goes straight to part-m files in the output directory.
    job.setNumReduceTasks(0);
    job.setJarByClass(InputDriverSpe.class);
    FileInputFormat.addInputPath(job, input);
    FileOutputFormat.setOutputPath(job, output);
    // This blocks until the job ends and prints progress; a failed job becomes an
    // IllegalStateException.
    if (!job.waitForCompletion(true)) {
      throw new IllegalStateException("Job failed!");
    }
  }
}
