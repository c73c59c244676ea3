package org.talend.dataquality.hadoop.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.talend.dataquality.hadoop.AbsHadoopConfigured;
import org.talend.dataquality.hadoop.MatchGroupHDFSReader;
import org.talend.dataquality.hadoop.MatchGroupHDFSWriter;
import org.talend.dataquality.hadoop.generatorkey.GeneratorKeyHadoopMain;
import org.talend.dataquality.hadoop.group.MatchGroupHadoopMain;
import org.talend.dataquality.hadoop.group.RecordGroupingImplDefault;

/**
 * Does the calling program's part: copies a file of "id;name;city" rows in, generates a blocking key
 * on the city, groups the rows of each block that match on the name, and prints the groups.
 * <p>
 * Arguments: the input file, a working folder (it must not hold the job outputs yet), and optionally
 * a user to run the jobs as.
 */
public class MatchGroupExample {

    private static final int TOTAL_COLUMN_COUNT = 4;

    public static void main(String[] args) throws Exception {
        String workDir = new File(args[1]).getAbsolutePath();
        String proxyUser = args.length > 2 ? args[2] : null;
        String input = workDir + "/input.csv"; //$NON-NLS-1$
        String keyed = workDir + "/genkey"; //$NON-NLS-1$
        String grouped = workDir + "/groups"; //$NON-NLS-1$

        new MatchGroupHDFSWriter().copyFromLocalToHDFS(new File(args[0]), input);

        GeneratorKeyHadoopMain genKey = new GeneratorKeyHadoopMain();
        List<Map<String, String>> schema = new ArrayList<Map<String, String>>();
        for (String name : new String[] { "id", "name", "city", "key" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            schema.add(map("name", name)); //$NON-NLS-1$
        }
        genKey.setSchemaList(schema);
        genKey.setListKeyAlgo(Arrays.asList(map("PRECOLUMN", "city", "PRE_ALGO", "uppercase", "PRE_VALUE", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                "KEY_ALGO", "first_n_chars", "KEY_VALUE", "3", "POST_ALGO", "-", "POST_VALUE", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        genKey.setInputPath(input);
        genKey.setOutputPath(keyed);
        genKey.setProxyUser(proxyUser);
        ToolRunner.run(genKey, new String[0]);

        MatchGroupHadoopMain matchGroup = new MatchGroupHadoopMain();
        matchGroup.addMatchingColumnsMetadata(map(RecordGroupingImplDefault.COLUMN_IDX, "1", //$NON-NLS-1$
                RecordGroupingImplDefault.MATCHING_TYPE, "jaro_winkler")); //$NON-NLS-1$
        matchGroup.addBlockingKeyIndexes(3);
        matchGroup.setAcceptableThreshold(0.9);
        matchGroup.setTotalColumnCount(TOTAL_COLUMN_COUNT);
        matchGroup.setSortByGID(true);
        matchGroup.setInputPath(keyed);
        matchGroup.setOutputPath(grouped);
        matchGroup.setProxyUser(proxyUser);
        ToolRunner.run(matchGroup, new String[0]);

        List<String> lines = new ArrayList<String>();
        FileSystem fs = FileSystem.get(AbsHadoopConfigured.getConfiguration());
        for (FileStatus part : fs.globStatus(new Path(grouped, "part-*"))) { //$NON-NLS-1$
            MatchGroupHDFSReader reader = new MatchGroupHDFSReader();
            reader.init(part.getPath().toString());
            BufferedReader in = new BufferedReader(new InputStreamReader(reader.getHDFSInputStream(), "UTF-8")); //$NON-NLS-1$
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            reader.closeStream();
        }
        System.out.print(AbsHadoopConfigured.groupRecords(lines, TOTAL_COLUMN_COUNT, ";")); //$NON-NLS-1$
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
