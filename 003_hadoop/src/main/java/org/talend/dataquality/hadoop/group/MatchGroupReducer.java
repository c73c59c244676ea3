/*
 * Groups the rows of one blocking key with a fresh RecordGroupingImplDefault in each reduce call,
 * so groups never span two blocking keys. It configures that instance from the match rules,
 * threshold, delimiter, link flag and column count that MatchGroupHadoopMain stored. Each row is
 * split into fields and passed to doGroup in arrival order, and end() is called once the key's
 * rows are exhausted.
 */
package org.talend.dataquality.hadoop.group;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.Logger;
import org.talend.dataquality.hadoop.AbsHadoopConfigured;
import org.talend.dataquality.record.linkage.grouping.IRecordGrouping;

public class MatchGroupReducer extends Reducer<Text, Text, NullWritable, Text> {

    private static Logger log = Logger.getLogger(MatchGroupReducer.class);

    private IRecordGrouping recordGrouping = null;

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        recordGrouping = new RecordGroupingImplDefault();
        AbsHadoopConfigured.initRecordGroupingWithConfParams(MatchGroupHadoopMain.MATCHING_KEYS,
                MatchGroupHadoopMain.ACCEPT_THRESHOLD, recordGrouping, context.getConfiguration());
        ((RecordGroupingImplDefault) recordGrouping).setConext(context);
        recordGrouping.setColumnDelimiter(context.getConfiguration().get(MatchGroupHadoopMain.COLUMN_DELIMITER));
        // set the linkToPreviousComponent flag:
        recordGrouping.setIsLinkToPrevious(context.getConfiguration().getBoolean(MatchGroupHadoopMain.LINK_TO_PREVIOUS,
                Boolean.FALSE));

        ((RecordGroupingImplDefault) recordGrouping).setOrginalInputColumnSize(context.getConfiguration().getInt(
                MatchGroupHadoopMain.TOTAL_COLUMNCOUNT, 0));

        // If initialization fails, the error is logged and the task fails, so the job reports
        // the failure instead of dropping the block's rows.
        try {
            // Called after every setter above and before the first doGroup call.
            recordGrouping.initialize();
        } catch (InstantiationException e) {
            log.error(e, e);
            throw new IOException(e);
        } catch (IllegalAccessException e) {
            log.error(e, e);
            throw new IOException(e);
        } catch (ClassNotFoundException e) {
            log.error(e, e);
            throw new IOException(e);
        }
        String columnDelimiter = context.getConfiguration().get(MatchGroupHadoopMain.COLUMN_DELIMITER);
        for (Text inputRow : values) {
            // Empty fields are kept, so with ";" the row "a;;" yields three fields; each character
            // of a longer delimiter counts as a separator on its own.
            recordGrouping.doGroup(StringUtils.splitPreserveAllTokens(inputRow.toString(), columnDelimiter));
        }
        recordGrouping.end();
    }
}
