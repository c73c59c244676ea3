/*
 * Writes each input line followed by its generated key, so "a;b" and ";AB12" become "a;b;AB12",
 * with a null key so TextOutputFormat writes only the joined text.
 */
package org.talend.dataquality.hadoop.generatorkey;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class GeneratorKeyReducer extends Reducer<Text, Text, NullWritable, Text> {

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        for (Text inputRow : values) {
            inputRow.set(key.toString() + inputRow.toString());
            context.write(null, inputRow);
        }
    }

}
