/*
 * Configures and runs a single MapReduce job that appends a generated key to each delimited text
 * line. Callers pass the delimiter, the link flag, the schema and the key-algorithm rows through
 * the setters. fillConfigureParams then copies these into the Hadoop configuration under names
 * that GeneratorKeyMapper reads back, so the setters must run first. submitJob clears the output
 * directory and starts the job: its mapper builds the key for each line and its reducer writes the
 * line and the key together.
 */
package org.talend.dataquality.hadoop.generatorkey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.log4j.Logger;
import org.talend.dataquality.hadoop.AbsHadoopMRJobHandler;

/**
 * <p>
 * GeneratorKeyHadoopMain is an implement for executing a MapReduce job specific logic for tGenKey component
 * </p>
 * 
 */
public class GeneratorKeyHadoopMain extends AbsHadoopMRJobHandler {

    private static Logger log = Logger.getLogger(GeneratorKeyHadoopMain.class);

    /**
     * One map per input column; only its "name" entry is read, and the list order fixes the
     * position the mapper uses to match each name to a field.
     */
    List<Map<String, String>> schemaList = null;

    /**
     * One map per key-building rule, read through its PRECOLUMN, PRE_*, KEY_* and POST_* entries;
     * two rules for the same column write the same configuration names, so the last one wins.
     */
    List<Map<String, String>> listKeyAlgo = null;

    private String columnDelimiter = ";";

    private boolean linkToPreviouseComponent = false;

    public static final String COLUMN_DELIMITER = "COLUMN_DELIMITER"; //$NON-NLS-1$

    public static final String LINK_TO_PREVIOUS = "LINK_TO_PREVIOUS"; //$NON-NLS-1$

    /**
     * fillSortColumn and fillListKeyAlgo write through getConf(), while fillConfigureParams writes
     * through getConfiguration(), so the mapper sees all of these values only as long as both
     * return this same object.
     */
    public GeneratorKeyHadoopMain() {
        // get the configuration from the singleton and save it to a Configuration object.
        super.setConf(AbsHadoopMRJobHandler.getConfiguration());
    }

    @Override
    protected void fillConfigureParams() {
        getConfiguration().set(COLUMN_DELIMITER, columnDelimiter);
        getConfiguration().setBoolean(LINK_TO_PREVIOUS, linkToPreviouseComponent);
        // Both lists are required: if either is null, no column names and no rules reach the
        // configuration, and the mapper then has no column list to read.
        if (schemaList != null && listKeyAlgo != null) {
            fillListKeyAlgo();
            fillSortColumn();
        }

    }

    private void fillSortColumn() {
        Configuration conf = getConf();
        List<String> columNames = new ArrayList<String>();
        for (Map<String, String> columns : schemaList) {
            columNames.add(columns.get("name"));
        }
        // Configuration.setStrings joins the names with commas and getStrings splits them again,
        // so a column name containing a comma would shift every later position.
        conf.setStrings(GeneratorKeyMapper.TGENKEY_ALL_COLUMN_NAMES, columNames.toArray(new String[columNames.size()]));

    }

    private void fillListKeyAlgo() {
        String algoKey = null;
        for (Map<String, String> key : listKeyAlgo) {
            String colName = key.get("PRECOLUMN"); //$NON-NLS-1$
            String preAlgoName = key.get("PRE_ALGO"); //$NON-NLS-1$
            String preAlgoPara = key.get("PRE_VALUE"); //$NON-NLS-1$
            String keyAlgoName = key.get("KEY_ALGO"); //$NON-NLS-1$
            String keyAlgoPara = key.get("KEY_VALUE"); //$NON-NLS-1$
            String postAlgoName = key.get("POST_ALGO"); //$NON-NLS-1$
            String postAlgoPara = key.get("POST_VALUE"); //$NON-NLS-1$
            // For a rule on column "city" the prefix is "algocity", giving names such as
            // "algocityKEY_ALGO" that the mapper rebuilds from the same column name.
            algoKey = GeneratorKeyMapper.ALGO_KEY_PREFIX + colName;
            Configuration conf = getConf();
            conf.set(algoKey + "PRECOLUMN", colName); //$NON-NLS-1$
            conf.set(algoKey + "PRE_ALGO", preAlgoName); //$NON-NLS-1$
            conf.set(algoKey + "PRE_VALUE", preAlgoPara); //$NON-NLS-1$
            conf.set(algoKey + "KEY_ALGO", keyAlgoName); //$NON-NLS-1$
            conf.set(algoKey + "KEY_VALUE", keyAlgoPara); //$NON-NLS-1$
            conf.set(algoKey + "POST_ALGO", postAlgoName); //$NON-NLS-1$
            conf.set(algoKey + "POST_VALUE", postAlgoPara); //$NON-NLS-1$
        }
    }

    @Override
    protected Integer submitJob(Configuration conf, String inputPath, String outputPath) throws IOException,
            InterruptedException, ClassNotFoundException {
        Job job = new Job(conf, "generate key"); //$NON-NLS-1$
        job.setJarByClass(this.getClass());
        job.setMapperClass(GeneratorKeyMapper.class);
        job.setReducerClass(GeneratorKeyReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        TextInputFormat.addInputPath(job, new Path(inputPath));

        job.setOutputFormatClass(TextOutputFormat.class);
        String[] outputPathArr = { outputPath };

        // delete the outpath if it exist.
        this.cleanHDFS(outputPathArr);
        // FileOutputFormat rejects a job whose output directory already exists, which is why the
        // directory has to be cleared before this point.
        FileOutputFormat.setOutputPath(job, new Path(outputPath));
        // runStatus is 1 when the job succeeds and 0 otherwise; passing true prints job progress
        // while waiting.
        this.runStatus = job.waitForCompletion(true) ? 1 : 0;
        return this.runStatus;
    }

    /**
     * set the schemaList which has got from tGenKey component.
     * 
     * @param schemaList
     */
    public void setSchemaList(List<Map<String, String>> schemaList) {
        this.schemaList = schemaList;
    }

    /**
     * set the listKeyAlgo(the selected algorithmns) which has got from tGenKey component.
     * 
     * @param listKeyAlgo
     */
    public void setListKeyAlgo(List<Map<String, String>> listKeyAlgo) {
        this.listKeyAlgo = listKeyAlgo;
    }

    /**
     * Blanks the PRECOLUMN entry of every configured rule, which makes the mapper skip those
     * columns in any job started later from this configuration; the other six entries per column
     * stay set. Does nothing if no rules were given.
     */
    public void cleanConfig() {
        if (listKeyAlgo == null) {
            return;
        }
        for (Map<String, String> key : listKeyAlgo) {
            String colName = key.get("PRECOLUMN"); //$NON-NLS-1$
            String algoKey = GeneratorKeyMapper.ALGO_KEY_PREFIX + colName;
            Configuration conf = getConf();
            conf.set(algoKey + "PRECOLUMN", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * get the column delimiter which has got from tGenKey component.
     * 
     * @return
     */
    public String getColumnDelimiter() {
        return columnDelimiter;
    }

    /**
     * set the column delimiter value
     * 
     * @param colDeli
     */
    public void setColumnDelimiter(String colDeli) {
        columnDelimiter = colDeli;
    }

    /**
     * Writes any key straight into the shared configuration; to override a value that
     * fillConfigureParams also sets, such as COLUMN_DELIMITER, this must be called after that
     * method, or it is overwritten.
     */
    public void put(String key, String value) {
        getConfiguration().set(key, value);
    }

    public void setLinkToPreviouseComponent(boolean linkToPreviouseComponent) {
        this.linkToPreviouseComponent = linkToPreviouseComponent;
    }
}
