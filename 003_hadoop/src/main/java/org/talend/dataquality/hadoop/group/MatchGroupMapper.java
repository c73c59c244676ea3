/*
 * Keys each input line by a blocking key built from the fields at the configured blocking indexes,
 * so the grouping job sends rows that share those values to one reduce call; the sort job reuses
 * it with a single index.
 */
package org.talend.dataquality.hadoop.group;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.talend.dataquality.hadoop.i18n.Messages;

public class MatchGroupMapper extends Mapper<Object, Text, Text, Text> {

    private static Logger log = Logger.getLogger(MatchGroupMapper.class);

    private static final String BLK_KEY_SEG = "_"; //$NON-NLS-1$

    /**
     * Emits each non-blank line keyed by its blocking key, which may be built from more than one column.
     */
    @Override
    public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
        if (value == null || StringUtils.isEmpty(value.toString().trim())) {
            return;
        }
        Text blockingKey = getBlockingKey(context, value);
        context.write(blockingKey, new Text(value.toString()));
    }

    /**
     * Each index adds "_" plus the field at that index, so indexes "0,2" on "a;b;c" give "_a_c".
     * An empty index adds a lone "_", and an index at or past the field count is logged and adds
     * nothing. With no indexes configured the key is empty, so all lines meet in one reduce call.
     */
    private Text getBlockingKey(Context context, Text lineText) {
        Text blockingKey = new Text();

        String[] blockKeys = context.getConfiguration().getStrings(MatchGroupHadoopMain.BLOCKING_INDEXES);

        StringBuffer bkBuffer = new StringBuffer();

        if (null != blockKeys && blockKeys.length > 0) {
            String columnDelimiter = context.getConfiguration().get(MatchGroupHadoopMain.COLUMN_DELIMITER);
            String[] fieldValues = StringUtils.splitPreserveAllTokens(lineText.toString(), columnDelimiter);
            for (String idx : blockKeys) {
                if (StringUtils.isEmpty(idx)) {
                    bkBuffer.append(BLK_KEY_SEG);
                } else if (Integer.valueOf(idx) < fieldValues.length) {
                    bkBuffer.append(BLK_KEY_SEG).append(fieldValues[Integer.valueOf(idx)]);
                } else {
                    log.error(Messages.getString("MatchGroupMapper.BLK_OUT_RANGE") + idx //$NON-NLS-1$
                            + Messages.getString("MatchGroupMapper.FIELDS") + fieldValues.length //$NON-NLS-1$
                            + Messages.getString("MatchGroupMapper.IN_LINE") + lineText); //$NON-NLS-1$
                }
            }
        }

        blockingKey.set(bkBuffer.toString());

        return blockingKey;
    }

}
