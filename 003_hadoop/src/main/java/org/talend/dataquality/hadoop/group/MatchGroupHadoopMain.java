/*
 * Configures and runs record grouping as MapReduce. MatchGroupMapper keys each delimited line by
 * the values of its blocking columns. MatchGroupReducer then groups the rows that share a key,
 * using the match rules, threshold and other settings that fillConfigureParams writes into the
 * configuration. Callers provide the rules, blocking indexes and options through the setters and
 * add methods before that method runs. When sorting by GID is on, submitJob chains a second job
 * that reuses MatchGroupMapper with SortGroupReducer to write the grouped rows, keyed on a single
 * field, into the output path.
 */
package org.talend.dataquality.hadoop.group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.talend.dataquality.hadoop.AbsHadoopMRJobHandler;

public class MatchGroupHadoopMain extends AbsHadoopMRJobHandler {

    // one map of matching parameters per matching column
    private List<Map<String, String>> matchingColumnsMetadata = new ArrayList<Map<String, String>>();

    // blocking columns
    private StringBuffer blockingKeyIndexes = new StringBuffer(); // comma separated

    public static final String LINE_BREAKER = "\n"; //$NON-NLS-1$

    /**
     * Kept as a double here but stored as a float under ACCEPT_THRESHOLD by fillConfigureParams.
     */
    private double acceptableThreshold = 0.95f;

    private boolean isOutputDistanceDetails = false;

    private String columnDelimiter = ";"; //$NON-NLS-1$

    /**
     * Column count of the original input. It is passed to the reducer as the original column size
     * and serves as the sort job's blocking index; it stays 0 if never set.
     */
    private int totalColumnCount;

    private boolean linkToPreviouseComponent = false;

    private boolean sortByGID = false;

    public static final String MATCHING_KEYS = "MATCHING_KEYS"; //$NON-NLS-1$

    public static final String HEAD_MATCHING_KEYS = "HEAD_MATCHING_KEYS"; //$NON-NLS-1$

    public static final String BLOCKING_INDEXES = "BLOCK_INDEXES"; //$NON-NLS-1$

    public static final String ACCEPT_THRESHOLD = "ACCEPT_THRESHOLD"; //$NON-NLS-1$

    public static final String HEAD_ACCEPT_THRESHOLD = "HEAD_ACCEPT_THRESHOLD"; //$NON-NLS-1$

    public static final String COLUMN_DELIMITER = "COLUMN_DELIMITER"; //$NON-NLS-1$

    public static final String IS_OUTPUT_DISTANCE_DETAILS = "OUTPUT_DIS_DETAILS"; //$NON-NLS-1$

    public static final String TOTAL_COLUMNCOUNT = "TOTAL_COLUMNCOUNT"; //$NON-NLS-1$

    public static final String LINK_TO_PREVIOUS = "LINK_TO_PREVIOUS"; //$NON-NLS-1$

    public static final String PARAM_KEY_VALUE_SEP = "="; //$NON-NLS-1$

    public static final String PARAMETERS_SEP = "|"; //$NON-NLS-1$

    public static final String PARAM_LIST_SEP = ","; //$NON-NLS-1$

    public static final String HADOOP_WORKING_DIR = "HADOOP_WORKING_DIR"; //$NON-NLS-1$

    @Override
    protected Integer submitJob(Configuration conf, String inputPath, String outputPath) throws IOException,
            InterruptedException, ClassNotFoundException {
        Job job = new Job(conf, "match grouping"); //$NON-NLS-1$
        job.setJarByClass(MatchGroupHadoopMain.class);
        job.setMapperClass(MatchGroupMapper.class);
        job.setReducerClass(MatchGroupReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        TextInputFormat.addInputPath(job, new Path(inputPath));

        String tempPath = outputPath;
        // With sorting on, the grouping job writes to the output path plus a random non-negative
        // number, and the sort job then reads from there. That intermediate directory is deleted
        // once the sort job has succeeded.
        if (sortByGID) {
            // For outputPath "/data/out" this gives a sibling directory such as "/data/out48213",
            // not a subdirectory, because no separator is added.
            tempPath = outputPath + Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
        } else {
            // Only the direct case sets the output format explicitly; the intermediate output of
            // the sorted case uses the job's default, which is also TextOutputFormat.
            job.setOutputFormatClass(TextOutputFormat.class);
        }

        FileOutputFormat.setOutputPath(job, new Path(tempPath));
        // When sorting, the sort job runs only if this job succeeded, and then its status is
        // returned.
        this.runStatus = job.waitForCompletion(true) ? 1 : 0;

        if (sortByGID && this.runStatus == 1) {
            // Must run before the sort Job is built, because a Job copies its Configuration when
            // constructed. It replaces the blocking indexes with the single index
            // totalColumnCount. If getConfiguration() is this same conf, the sort mapper then keys
            // each row by the field just past the original columns: with 5 input columns that is
            // index 5, the sixth field.
            getConfiguration().setStrings(BLOCKING_INDEXES, String.valueOf(totalColumnCount));

            Job sortJob = new Job(conf, "sort by gid"); //$NON-NLS-1$
            sortJob.setJobName("sort");

            // Reads the grouping job's part files back from the intermediate directory.
            FileInputFormat.setInputPaths(sortJob, tempPath);

            sortJob.setMapperClass(MatchGroupMapper.class);
            // The shuffle sorts rows by their key text, so SortGroupReducer receives them already
            // ordered and only writes them out. The order is by text, not by number, so "_10"
            // comes before "_9".
            sortJob.setReducerClass(SortGroupReducer.class);
            sortJob.setOutputKeyClass(Text.class);
            sortJob.setOutputValueClass(Text.class);

            FileOutputFormat.setOutputPath(sortJob, new Path(outputPath));
            this.runStatus = sortJob.waitForCompletion(true) ? 1 : 0;
            if (this.runStatus == 1) {
                new Path(tempPath).getFileSystem(conf).delete(new Path(tempPath), true);
            }
        }

        return this.runStatus;
    }

    @Override
    protected void fillConfigureParams() {
        getConfiguration().setStrings(MATCHING_KEYS, getMatchingKeys());
        if (blockingKeyIndexes != null) {
            // Stored as one comma-joined string that getStrings on the mapper side splits at the
            // commas, so "2,5" comes back as the indexes 2 and 5.
            getConfiguration().setStrings(BLOCKING_INDEXES, blockingKeyIndexes.toString());
        }
        getConfiguration().setFloat(ACCEPT_THRESHOLD, (float) acceptableThreshold);
        getConfiguration().set(COLUMN_DELIMITER, columnDelimiter);
        getConfiguration().setBoolean(IS_OUTPUT_DISTANCE_DETAILS, isOutputDistanceDetails);
        getConfiguration().setInt(TOTAL_COLUMNCOUNT, totalColumnCount);
        getConfiguration().setBoolean(LINK_TO_PREVIOUS, linkToPreviouseComponent);
    }

    /**
     * Maps are separated by ";" and entries "key=value" by "|", so {a=1,b=2},{c=3} gives "a=1|b=2;c=3":
     * one match rule whose keys are the matching columns. Entry order follows each map's iteration
     * order, and a null value throws NullPointerException.
     */
    private String getMatchingKeys() {
        StringBuffer sb = new StringBuffer();
        for (Map<String, String> matchColumnMap : matchingColumnsMetadata) {
            Set<String> keySet = matchColumnMap.keySet();
            Iterator<String> it = keySet.iterator();
            String key = null;
            String value = null;

            // The check looks at the whole buffer, so a leading empty map adds nothing, while an
            // empty map after a non-empty one leaves an empty segment: {a=1},{},{c=3} gives
            // "a=1;;c=3".
            if (!StringUtils.isEmpty(sb.toString())) {
                sb.append(";"); //$NON-NLS-1$
            }
            String entrySep = ""; //$NON-NLS-1$
            while (it.hasNext()) {
                key = it.next().toString();
                value = matchColumnMap.get(key).toString();

                sb.append(entrySep).append(key).append(PARAM_KEY_VALUE_SEP).append(value);
                entrySep = PARAMETERS_SEP;
            }
        }
        return sb.toString();
    }

    public void addMatchingColumnsMetadata(Map<String, String> matchingColumn) {
        matchingColumnsMetadata.add(matchingColumn);
    }

    public void setAcceptableThreshold(double acceptableThreshold) {
        this.acceptableThreshold = acceptableThreshold;
    }

    public void setOutputDistanceDetails(boolean isOutputDistanceDetails) {
        this.isOutputDistanceDetails = isOutputDistanceDetails;
    }

    public void setColumnDelimiter(String columnDelimiter) {
        this.columnDelimiter = columnDelimiter;
    }

    /**
     * Appends in call order and keeps duplicates: adding 2, then 5, then 2 gives "2,5,2", so the
     * mapper uses field 2 twice in the key.
     */
    public void addBlockingKeyIndexes(int indexes) {
        if (!StringUtils.isEmpty(blockingKeyIndexes.toString())) {
            blockingKeyIndexes.append(PARAM_LIST_SEP).append(String.valueOf(indexes));
        } else {
            blockingKeyIndexes.append(String.valueOf(indexes));
        }

    }

    public void setTotalColumnCount(int tc) {
        totalColumnCount = tc;
    }

    public void setLinkToPreviouseComponent(boolean linkToPreviouseComponent) {
        this.linkToPreviouseComponent = linkToPreviouseComponent;
    }

    public void setSortByGID(boolean sortByGID) {
        this.sortByGID = sortByGID;
    }
}
