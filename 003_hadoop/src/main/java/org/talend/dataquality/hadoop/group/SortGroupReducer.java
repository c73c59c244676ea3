/*
 * Writes the rows of each key group in the order the shuffle delivers them, which follows the key
 * text. Any row whose text equals the key is skipped, and a null key means only the row is
 * written.
 */
package org.talend.dataquality.hadoop.group;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class SortGroupReducer extends Reducer<Text, Text, NullWritable, Text> {

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        for (Text inputRow : values) {
            if (!inputRow.equals(key)) {

                context.write(null, inputRow);
            }
        }
    }

}
