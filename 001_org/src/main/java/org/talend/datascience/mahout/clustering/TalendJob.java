/*
 * Base for the command-line clustering jobs. run registers the shared options and a subclass's own
 * options, then parses the arguments. It converts the delimited text input into vectors under
 * clustersDir/data and lets the subclass cluster them. It then writes each point with its cluster
 * id to the output as text and deletes clustersDir. The chosen distance measure is kept in a
 * static field that the dumper reads for evaluation, so one measure is shared across the JVM.
 */
package org.talend.datascience.mahout.clustering;

import java.io.IOException;

import org.apache.commons.cli2.builder.ArgumentBuilder;
import org.apache.commons.cli2.builder.DefaultOptionBuilder;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.mahout.clustering.conversion.InputDriverSpe;
import org.apache.mahout.common.AbstractJob;
import org.apache.mahout.common.ClassUtils;
import org.apache.mahout.common.commandline.DefaultOptionCreator;
import org.apache.mahout.common.distance.DistanceMeasure;
import org.apache.mahout.utils.clustering.ClusterDumperSpe;

public  abstract class  TalendJob extends AbstractJob{

                /**
                 * Subdirectory of clustersDir holding the converted input vectors; it is removed
                 * with clustersDir at the end.
                 */
                private static final String DIRECTORY_CONTAINING_CONVERTED_INPUT = "data";
                private static final String CLUSTERS_DIR_OPTION = "clustersDir";
                private static final String COLS_FORMAT_OPTION = "colsFormat";
                private static final String COLS_SEPARATOR_OPTION = "colsSeparator";

                /**
                 * Set by run before clustering and read by the dumper's evaluation, so it must be
                 * set before hdfsWriteClusters.
                 */
                public static DistanceMeasure distanceMeasure;

                public static DefaultOptionBuilder clustersDirOption() {
                                return new DefaultOptionBuilder().withLongName(CLUSTERS_DIR_OPTION).withRequired(true)
                                                                .withArgument(new ArgumentBuilder().withName(CLUSTERS_DIR_OPTION).withMinimum(1)
                                                                .                                              withMaximum(1).create()).withDescription("The clusters directory pathname.");
                }

                /**
                 * The dumper accepts only 'U' and 'N' letters in this string, one letter per
                 * output column, and throws on any other.
                 */
                public static DefaultOptionBuilder colsFormatOption() {
                                return new DefaultOptionBuilder().withLongName(COLS_FORMAT_OPTION).withRequired(true)
                                                                .withArgument(new ArgumentBuilder().withName(COLS_FORMAT_OPTION).withMinimum(1)
                                                                .                                              withMaximum(1).create()).withDescription("The columns format (eg : UUUK).");
                }

                /**
                 * This separator, taken literally, splits the input lines and vector names and
                 * joins output columns.
                 */
                public static DefaultOptionBuilder colsSeparatorOption() {
                                return new DefaultOptionBuilder().withLongName(COLS_SEPARATOR_OPTION).withRequired(true)
                                                                .withArgument(new ArgumentBuilder().withName(COLS_SEPARATOR_OPTION).withMinimum(1)
                                                                .                                              withMaximum(1).create()).withDescription("The char columns separator (eg : \",\").");
                }

                /**
                 * Must run before parseArguments, which only recognises options already added; run
                 * calls it first.
                 */
                private void setCommonOptions(){

                                addInputOption();
                                addOutputOption();
                                addOption(clustersDirOption().create());                                
                                addOption(colsFormatOption().create());
                                addOption(colsSeparatorOption().create());
                                addOption(DefaultOptionCreator.distanceMeasureOption().create());
                }

                /**
                 * Subclass hook that adds its own options; it runs after the common options and
                 * before parsing.
                 */
                abstract void clusteringOptions();

                /**
                 * The subclass must leave a clusters-N-final directory and a clusteredPoints
                 * directory under clustersDir, because dataDumper finds them by name.
                 */
                abstract void runClustering(Configuration conf,
                                Path directoryContainingConvertedInput,
                                Path clustersDir,
                                DistanceMeasure measure) throws Exception;


                private void dataDumper(Configuration conf, 
                                Path clustersDir, Path output, 
                                String colsSeparator, String colsFormat) throws Exception {

                                // This is the filesystem clustersDir lives on. The dumper opens the
                                // output through its own URI.
                                FileSystem fs = clustersDir.getFileSystem(conf);

                                // Takes the first directory matching in listing order;
                                // getMatchedSubDir throws IOException if none exists.
                                Path finalClustersDir = getMatchedSubDir(conf, clustersDir,"clusters-(\\d+)-final");
                                Path clusteredPointsDir = getMatchedSubDir(conf, clustersDir,"clusteredPoints");

                                ClusterDumperSpe clusterDumper = new ClusterDumperSpe(conf, finalClustersDir, clusteredPointsDir, output);

                                clusterDumper.hdfsWriteClusters(conf, colsSeparator, colsFormat);

                                // Deletes all of clustersDir, including the converted data and any
                                // seeds. An exception thrown earlier leaves it in place.
                                fs.delete(clustersDir, true);
                }

                public int run(String[] args) throws Exception {

                                setCommonOptions();
                                clusteringOptions();

                                // A null result from parsing stops the job with -1 before any
                                // directory is touched.
                                if (parseArguments(args) == null) {
                                                return -1;
                                }

                                Configuration conf = getConf();
                                Path input = getInputPath();
                                Path output = getOutputPath();                                
                                Path clustersDir = new Path(getOption(CLUSTERS_DIR_OPTION));
                                Path directoryContainingConvertedInput = new Path(clustersDir, DIRECTORY_CONTAINING_CONVERTED_INPUT);
                                String colsFormat = getOption(COLS_FORMAT_OPTION);								
                                String colsSeparator = getOption(COLS_SEPARATOR_OPTION);

                                String measureClass = getOption(DefaultOptionCreator.DISTANCE_MEASURE_OPTION);
                                // Creates the measure from its class name and stores it in the
                                // static field for the dumper.
                                distanceMeasure = ClassUtils.instantiateAs(measureClass, DistanceMeasure.class);

                                // Converts the input text lines into vectors, using the same
                                // format and separator that the dumper later uses to rebuild the
                                // output columns.
                                InputDriverSpe.runJob(conf, input, directoryContainingConvertedInput, colsFormat, colsSeparator);

                                runClustering(conf, directoryContainingConvertedInput, clustersDir, distanceMeasure);
                                dataDumper(conf, clustersDir, output, colsSeparator, colsFormat);

                                return 0;
                }

                /**
                 * Returns the first direct subdirectory whose whole name matches the regex, since
                 * String.matches needs a full match; e.g. "clusters-3-final" matches
                 * "clusters-(\\d+)-final" but "clusters-3" does not. If none matches, it throws
                 * IOException.
                 */
                private Path getMatchedSubDir(Configuration conf, Path path, String pattern) throws IOException {

                                FileSystem fs = path.getFileSystem(conf);

                                for (FileStatus status : fs.listStatus(path)) {

                                                if (status.isDirectory() && status.getPath().getName().matches(pattern)) {

                                                                return status.getPath();
                                                }
                                }

                                throw new IOException("Cannot find " + pattern + " dir in " + path.toUri().getPath());
                }
}
