/*
 * Computes a key for each input line by running each configured column's pre, key and post
 * algorithms on that column's field and concatenating the results. It reads the column-name list,
 * the delimiter and the per-column rule entries that GeneratorKeyHadoopMain stored in the job
 * configuration. It emits the whole line as the map output key and the generated key as the value,
 * so GeneratorKeyReducer can join them again.
 */
package org.talend.dataquality.hadoop.generatorkey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.log4j.Logger;
import org.talend.dataquality.record.linkage.genkey.AbstractGenerateKey;

public class GeneratorKeyMapper extends Mapper<Object, Text, Text, Text> {

    private static Logger log = Logger.getLogger(GeneratorKeyMapper.class);

    public static String TGENKEY_ALL_COLUMN_NAMES = "tgenkey_all_column_names"; //$NON-NLS-1$

    public static final String ALGO_KEY_PREFIX = "algo"; //$NON-NLS-1$

    public static List<String> listNoParamAlgo = new ArrayList<String>();

    /**
     * Suffixes of the six per-column rule entries, in the order getParameterOfTheColumn passes
     * them to getAlgoForEachColumn.
     */
    private String[] parameters = { "PRE_ALGO", "PRE_VALUE", "KEY_ALGO", "KEY_VALUE", "POST_ALGO", "POST_VALUE" };//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

    private AbstractGenerateKey generateKeyAPI = new AbstractGenerateKey();

    @Override
    protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
        // add the preGenkey to the value
        Text genKey = getGenKey(value, context);
        // getGenKey leaves the key empty when a configured column's field cannot be found; the
        // line is still written, with an empty value.
        if (genKey.getLength() == 0) {
            log.warn("can not generate the key for the data: " + value + " and column: " + key); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // The line itself is the output key, so identical lines meet in one reduce call and the
        // shuffle orders the output by line text.
        context.write(value, genKey);
    }

    private Text getGenKey(Text value, Context context) {
        Text returnKey = new Text();
        String algoKey = ""; //$NON-NLS-1$
        StringBuffer winGenKey = new StringBuffer();
        String[] allColumnNames = context.getConfiguration().getStrings(TGENKEY_ALL_COLUMN_NAMES);
        String columnDelimiter = context.getConfiguration().get(GeneratorKeyHadoopMain.COLUMN_DELIMITER);

        for (String col : allColumnNames) {
            algoKey = ALGO_KEY_PREFIX + col;
            // Fetches every entry whose name matches the column's prefix; the rule values are then
            // read from this map by their full names.
            Map<String, String> listKeyAlgo = context.getConfiguration().getValByRegex(algoKey);
            String colName = listKeyAlgo.get(algoKey + "PRECOLUMN"); //$NON-NLS-1$
            // A missing or blanked PRECOLUMN entry (see cleanConfig) means there is no rule for
            // this column, so it adds nothing to the key.
            if (colName == null || colName.equals("")) //$NON-NLS-1$
                continue;
            // Empty fields are kept, so with ";" the line "a;;c" gives three fields and positions
            // still line up with the column names.
            String[] fieldValues = StringUtils.splitPreserveAllTokens(value.toString(), columnDelimiter);
            String colValue = getValue(col, allColumnNames, fieldValues);
            // A single unmatched configured column discards the whole key, including the parts
            // already built for earlier columns.
            if (colValue == null) {
                return returnKey;
            }
            String[] parameters = getParameterOfTheColumn(algoKey);
            winGenKey.append(generateKeyAPI.getAlgoForEachColumn(colValue, listKeyAlgo, parameters));
        }
        // With delimiter ";" and column results "AB" and "12" the value is ";AB12", which the
        // reducer appends to the line as one extra field.
        returnKey.set(columnDelimiter + winGenKey.toString());
        return returnKey;
    }

    /**
     * Builds the six full entry names for one column, from "algocityPRE_ALGO" through
     * "algocityPOST_VALUE" for column "city".
     */
    private String[] getParameterOfTheColumn(String algoKey) {
        String[] paraColumn = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            paraColumn[i] = algoKey + parameters[i];
        }
        return paraColumn;
    }

    /**
     * Returns the field at the position of col in the column-name list, but only when the list has
     * exactly one more name than the line has fields: four names require three fields. Otherwise,
     * or when col is absent, it returns null.
     */
    private String getValue(String col, String[] key, String[] value) {
        if (key.length - 1 != value.length || col == null) {
            return null;
        }
        for (int i = 0; i < key.length; i++) {
            if (col.equals(key[i])) {
                return value[i];
            }
        }
        return null;
    }

}
