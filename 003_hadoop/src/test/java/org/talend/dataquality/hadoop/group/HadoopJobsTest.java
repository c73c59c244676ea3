/*
 * Runs the key-generation and match-group jobs through ToolRunner on files in a temporary folder
 * and reads their part-* outputs back. It also covers the file helper classes and
 * AbsHadoopConfigured.groupRecords. Job runs are asserted to return 1 on success and 0 when the
 * job fails. Outputs are compared as sets or through per-id GID maps because the order of part
 * files and lines is not fixed.
 */
package org.talend.dataquality.hadoop.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.dataquality.hadoop.AbsHadoopConfigured;
import org.talend.dataquality.hadoop.MatchGroupHDFSReader;
import org.talend.dataquality.hadoop.MatchGroupHDFSWriter;
import org.talend.dataquality.hadoop.generatorkey.GeneratorKeyHadoopMain;

public class HadoopJobsTest {

    /**
     * Row 7 has no city field, so the key job is expected to pass it through without a key.
     */
    private static final String[] PEOPLE = { "1;John Smith;Paris", "2;Jon Smith;paris", "3;Jane Doe;Paris",
            "4;John Smith;London", "5;Mary Brown;London", "6;Peter Pan;London", "7;Bob" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(String name, String... rows) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), Arrays.asList(rows), StandardCharsets.UTF_8);
        return file.getPath();
    }

    private List<String> readParts(String dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        // Only the part-* files are read, so any other files in the output folder are skipped.
        try (DirectoryStream<Path> parts = Files.newDirectoryStream(new File(dir).toPath(), "part-*")) {
            for (Path part : parts) {
                lines.addAll(Files.readAllLines(part, StandardCharsets.UTF_8));
            }
        }
        return lines;
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Key on the city: uppercase, then its first 3 characters. */
    private List<String> generateKeys(String proxyUser) throws Exception {
        GeneratorKeyHadoopMain genKey = new GeneratorKeyHadoopMain();
        List<Map<String, String>> schema = new ArrayList<Map<String, String>>();
        for (String name : new String[] { "id", "name", "city", "key" }) {
            schema.add(map("name", name));
        }
        genKey.setSchemaList(schema);
        // Upper-casing before taking 3 characters lets "paris" and "Paris" both key to PAR; the
        // "-" post-algorithm leaves the key unchanged.
        genKey.setListKeyAlgo(Arrays.asList(map("PRECOLUMN", "city", "PRE_ALGO", "uppercase", "PRE_VALUE", "",
                "KEY_ALGO", "first_n_chars", "KEY_VALUE", "3", "POST_ALGO", "-", "POST_VALUE", "")));
        genKey.setInputPath(write("people.csv", PEOPLE));
        String out = tmp.getRoot() + "/keyed";
        genKey.setOutputPath(out);
        genKey.setProxyUser(proxyUser);
        assertEquals(1, ToolRunner.run(genKey, new String[0]));
        return readParts(out);
    }

    @Test
    public void generatesBlockingKeys() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList("1;John Smith;Paris;PAR", "2;Jon Smith;paris;PAR",
                "3;Jane Doe;Paris;PAR", "4;John Smith;London;LON", "5;Mary Brown;London;LON",
                "6;Peter Pan;London;LON", "7;Bob")), new HashSet<String>(generateKeys(null)));
    }

    @Test
    public void runsAsProxyUser() throws Exception {
        // Running under a proxy user must still produce one line per input row.
        List<String> lines = generateKeys("someone");
        assertEquals(PEOPLE.length, lines.size());
        assertTrue(lines.contains("2;Jon Smith;paris;PAR"));
    }

    /** The GID (field 4) of each row id (field 0). */
    private static Map<String, String> gids(List<String> lines) {
        Map<String, String> gids = new HashMap<String, String>();
        for (String line : lines) {
            String[] fields = line.split(";");
            // put returns null only for a new id, so a row id written twice fails here.
            assertEquals(null, gids.put(fields[0], fields[4]));
        }
        return gids;
    }

    @Test
    public void groupsNearDuplicatesWithinABlockSortedByGid() throws Exception {
        MatchGroupHadoopMain matchGroup = new MatchGroupHadoopMain();
        // Row 2's "Jon Smith" must reach the 0.9 Jaro-Winkler threshold against row 1's "John
        // Smith", while "Jane Doe" must stay apart.
        matchGroup.addMatchingColumnsMetadata(map("COLUMN_IDX", "1", "MATCHING_TYPE", "jaro_winkler"));
        matchGroup.addBlockingKeyIndexes(3);
        matchGroup.setAcceptableThreshold(0.9);
        matchGroup.setTotalColumnCount(4);
        matchGroup.setSortByGID(true);
        matchGroup.setInputPath(write("keyed.csv", "1;John Smith;Paris;PAR", "2;Jon Smith;paris;PAR",
                "3;Jane Doe;Paris;PAR", "4;John Smith;London;LON", "5;Jon Smith;London;LON"));
        String out = tmp.getRoot() + "/groups";
        matchGroup.setOutputPath(out);
        assertEquals(1, ToolRunner.run(matchGroup, new String[0]));
        List<String> lines = readParts(out);
        Map<String, String> gids = gids(lines);
        assertEquals(5, gids.size());
        assertEquals(gids.get("1"), gids.get("2"));
        assertEquals(gids.get("4"), gids.get("5"));
        // The three groups are {1, 2}, {3} and {4, 5}; rows 1 and 4 share a name but sit in
        // different blocks.
        assertEquals(3, new HashSet<String>(gids.values()).size());
        // sorted by GID: the rows of a group stand together
        List<String> runs = new ArrayList<String>();
        for (String line : lines) {
            String gid = line.split(";")[4];
            // A new run starts whenever the GID changes from the previous line; three runs for
            // three GIDs means each group's rows are contiguous.
            if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(gid)) {
                runs.add(gid);
            }
        }
        assertEquals(3, runs.size());
        // the unsorted output in between is gone
        assertEquals(new HashSet<String>(Arrays.asList("keyed.csv", "groups")), new HashSet<String>(Arrays.asList(tmp
                .getRoot().list())));
    }

    /**
     * Two matching columns form one rule whose score is their weighted mean: name (weight 3) alone
     * gives 0.75, city (weight 1) alone 0.25, against the threshold 0.7. Rows only meet within their
     * block (field 3).
     */
    @Test
    public void twoMatchingColumnsMakeOneWeightedRule() throws Exception {
        MatchGroupHadoopMain matchGroup = new MatchGroupHadoopMain();
        matchGroup.addMatchingColumnsMetadata(map("COLUMN_IDX", "1", "MATCHING_TYPE", "exact", "CONFIDENCE_WEIGHT",
                "3"));
        matchGroup.addMatchingColumnsMetadata(map("COLUMN_IDX", "2", "MATCHING_TYPE", "exact_ignore_case"));
        matchGroup.addBlockingKeyIndexes(3);
        matchGroup.setAcceptableThreshold(0.7);
        matchGroup.setTotalColumnCount(4);
        matchGroup.setOutputDistanceDetails(true);
        // Row 2 against row 1 scores 0.75 ≥ 0.7 and joins it. Row 3 only matches row 1's city
        // ignoring case, 0.25, so it starts its own group. Row 4 equals row 1 but is alone in
        // block K2, which makes three groups.
        matchGroup.setInputPath(write("in.csv", "1;John;Paris;K1", "2;John;Rome;K1", "3;Mary;paris;K1",
                "4;John;Paris;K2"));
        String out = tmp.getRoot() + "/out";
        matchGroup.setOutputPath(out);
        assertEquals(1, ToolRunner.run(matchGroup, new String[0]));
        List<String> lines = readParts(out);
        Map<String, String> gids = gids(lines);
        assertEquals(4, gids.size());
        assertEquals(3, new HashSet<String>(gids.values()).size());
        assertEquals(gids.get("1"), gids.get("2"));
        // GRP_SIZE, MASTER, SCORE, GRP_QUALITY, MATCHING_DISTANCES of the pair, whichever came first
        Set<List<String>> pair = new HashSet<List<String>>();
        for (String line : lines) {
            if (line.startsWith("1;") || line.startsWith("2;")) {
                // Fields 5 to 9 are GRP_SIZE, MASTER, SCORE, GRP_QUALITY and MATCHING_DISTANCES.
                pair.add(Arrays.asList(line.split(";")).subList(5, 10));
            }
        }
        // Either row as master gives the same pair of lines, because row 1 against row 2 scores
        // the same 0.75 as the reverse; quality is the lower score, 0.75, on both.
        assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("2", "true", "1.0", "0.75", "1.0|1.0"),
                Arrays.asList("2", "false", "0.75", "0.75", "1.0|0.0"))), pair);
    }

    /**
     * Configures the job through Configuration keys and submitJob instead of setters; in the
     * matching-keys string, "|" separates a key's attributes and "=" joins each name to its value.
     */
    private List<String> groupWithConf(String matchingKeys) throws Exception {
        Configuration conf = new Configuration();
        conf.setStrings(MatchGroupHadoopMain.MATCHING_KEYS, matchingKeys);
        conf.set(MatchGroupHadoopMain.BLOCKING_INDEXES, "3");
        conf.set(MatchGroupHadoopMain.COLUMN_DELIMITER, ";");
        conf.setFloat(MatchGroupHadoopMain.ACCEPT_THRESHOLD, 0.9f);
        String out = tmp.getRoot() + "/out";
        new MatchGroupHadoopMain().submitJob(conf, write("in.csv", "1;John;Paris;K1", "2;John;Rome;K1",
                "3;Mary;Copenhagen;K2", "4;Anne;Kopenhagen;K2", "5;Anna;Oslo;K3", "6;Anne;Olso;K3"), out);
        return readParts(out);
    }

    /** Two rules: the same name, or cities at most one edit in ten apart. */
    @Test
    public void rowsMatchingAnyRuleShareAGroup() throws Exception {
        Map<String, String> gids = gids(groupWithConf(
                "COLUMN_IDX=1|MATCHING_TYPE=exact,COLUMN_IDX=2|MATCHING_TYPE=levenshtein"));
        // Rows 1 and 2 share the exact name "John".
        assertEquals(gids.get("1"), gids.get("2"));
        // "Copenhagen" and "Kopenhagen" are one edit apart in ten letters, 0.9, which meets the
        // threshold.
        assertEquals(gids.get("3"), gids.get("4"));
        // "Oslo" and "Olso" are two edits apart in four letters, 0.5, and "Anna" and "Anne"
        // differ, so neither rule matches.
        assertNotEquals(gids.get("5"), gids.get("6"));
    }

    @Test
    public void unknownMatchingTypeFailsTheJob() throws Exception {
        MatchGroupHadoopMain matchGroup = new MatchGroupHadoopMain();
        matchGroup.addMatchingColumnsMetadata(map("COLUMN_IDX", "1", "MATCHING_TYPE", "phonetic"));
        matchGroup.addBlockingKeyIndexes(3);
        matchGroup.setTotalColumnCount(4);
        matchGroup.setSortByGID(true);
        matchGroup.setInputPath(write("in.csv", "1;John;Paris;K1"));
        matchGroup.setOutputPath(tmp.getRoot() + "/out");
        // "phonetic" is no matching type, so initialize fails and the run returns 0.
        assertEquals(0, ToolRunner.run(matchGroup, new String[0]));
    }

    @Test
    public void fileHelpersWriteReadMoveCopyAndDelete() throws Exception {
        String dir = tmp.getRoot().getPath();
        MatchGroupHDFSWriter writer = new MatchGroupHDFSWriter();
        assertTrue(writer.init(dir + "/a.txt"));
        assertTrue(writer.writeln("x;y"));
        assertTrue(writer.write("z"));
        assertTrue(writer.closeStream());
        // Moving must remove the source file.
        assertTrue(writer.move(dir + "/a.txt", dir + "/b.txt"));
        assertFalse(new File(dir, "a.txt").exists());
        MatchGroupHDFSReader reader = new MatchGroupHDFSReader();
        assertTrue(reader.init(dir + "/b.txt"));
        BufferedReader in = new BufferedReader(new InputStreamReader(reader.getHDFSInputStream(), "UTF-8"));
        assertEquals("x;y", in.readLine());
        assertEquals("z", in.readLine());
        assertTrue(reader.closeStream());
        // A missing file makes init return false instead of throwing.
        assertFalse(reader.init(dir + "/missing.txt"));

        File local = new File(write("local.txt", "l"));
        assertTrue(writer.copyFromLocalToHDFS(local, dir + "/c.txt"));
        assertTrue(local.exists());
        assertEquals(Arrays.asList("l"), Files.readAllLines(new File(dir, "c.txt").toPath()));
        // The null entry in the list must be tolerated while c.txt is deleted.
        new GeneratorKeyHadoopMain().cleanHDFS(new String[] { dir + "/c.txt", null });
        assertFalse(new File(dir, "c.txt").exists());

        MatchGroupHDFSWriter ownWriter = new MatchGroupHDFSWriter("file:///", "someone");
        // The file is only marked here; it is gone once closeHDFS closes the file system.
        assertTrue(ownWriter.deleteOnExist(dir + "/b.txt"));
        assertTrue(ownWriter.closeHDFS());
        assertFalse(new File(dir, "b.txt").exists());
    }

    @Test
    public void fileHelpersWithoutAFileSystemReportFalse() throws Exception {
        String file = write("a.txt", "a");
        // A scheme with no file system behind it makes init and move report false.
        assertFalse(new MatchGroupHDFSReader("nosuch:///", "someone").init(file));
        MatchGroupHDFSWriter writer = new MatchGroupHDFSWriter("nosuch:///", "someone");
        assertFalse(writer.init(file));
        assertFalse(writer.move(file, file + ".moved"));
    }

    @Test
    public void groupRecordsPutsEachGroupTogetherMasterFirst() {
        // With a column count of 1, field 1 is the GID and field 3 is MASTER. Groups are separated
        // by a blank line, with the master row b placed before a within G1.
        String grouped = AbsHadoopConfigured.groupRecords(Arrays.asList("a;G1;2;false;0.9;0.9", "c;G2;1;true;1.0;1.0",
                "b;G1;2;true;1.0;0.9"), 1, ";");
        assertEquals(new HashSet<String>(Arrays.asList("b;G1;2;true;1.0;0.9\na;G1;2;false;0.9;0.9",
                "c;G2;1;true;1.0;1.0")), new HashSet<String>(Arrays.asList(grouped.split("\n\n"))));
    }
}
