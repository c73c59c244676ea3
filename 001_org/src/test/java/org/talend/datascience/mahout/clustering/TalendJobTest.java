/*
 * Runs each Talend clustering job end to end through ToolRunner on a small CSV file. run writes
 * the input rows to a temporary file, records the out and clusters paths, and passes the format,
 * separator and job options. assertTwoGroups then checks that the output is each input row
 * followed by the separator and a cluster id. The rows form two well-separated groups, and the
 * remaining tests check a missing clusters directory option and an unknown format character.
 */
package org.talend.datascience.mahout.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TalendJobTest {

  /**
   * The first three points lie near (1,1) and the last three near (8,8), so any working clustering
   * puts them in two groups.
   */
  private static final String[] ROWS = { "a,1.0,1.0", "b,1.2,0.8", "c,0.9,1.1", "d,8.2,7.9", "e,8.0,8.1", "f,7.8,8.3" };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File out;

  private File clusters;

  /**
   * Shared by run and assertTwoGroups, so a test that changes it must do so before calling run.
   */
  private String separator = ",";

  /**
   * TemporaryFolder is fresh per test, so newFile("in.csv") cannot collide, and out and clusters
   * are kept for the later assertions.
   */
  private int run(TalendJob job, String[] rows, String format, String... options) throws Exception {
    File in = tmp.newFile("in.csv");
    Files.write(in.toPath(), Arrays.asList(rows), StandardCharsets.UTF_8);
    out = new File(tmp.getRoot(), "out.csv");
    clusters = new File(tmp.getRoot(), "clusters");
    List<String> args = new ArrayList<String>(Arrays.asList("--input", in.getPath(), "--output", out.getPath(),
        "--colsFormat", format, "--colsSeparator", separator));
    args.addAll(Arrays.asList(options));
    return ToolRunner.run(new Configuration(), job, args.toArray(new String[args.size()]));
  }

  /** Every row comes back once with its cluster id; the first three share one id, the last three another. */
  private void assertTwoGroups(String[] rows) throws Exception {
    // The job is expected to remove its working clusters directory once the output is written.
    assertFalse(clusters.exists());
    List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    assertEquals(rows.length, lines.size());
    String[] ids = new String[rows.length];
    for (String line : lines) {
      // lastIndexOf is used because the row itself contains separators; the text before the last
      // one must match an input row exactly, or indexOf gives -1 and the array access throws.
      int cut = line.lastIndexOf(separator);
      ids[Arrays.asList(rows).indexOf(line.substring(0, cut))] = line.substring(cut + separator.length());
    }
    // With i equal to 1 and 2, this compares rows 1 and 2 with row 0 and rows 4 and 5 with row 3.
    for (int i = 1; i < 3; i++) {
      assertEquals(ids[0], ids[i]);
      assertEquals(ids[3], ids[3 + i]);
    }
    assertNotEquals(ids[0], ids[3]);
  }

  @Test
  public void kMeansAppendsClusterIds() throws Exception {
    assertEquals(0, run(new TalendKMeansJob(), ROWS, "NUU", "--clustersDir", tmp.getRoot() + "/clusters", "-k", "2",
        "-cd", "0.001", "-x", "10"));
    assertTwoGroups(ROWS);
  }

  @Test
  public void fuzzyKMeansKeepsColumnOrderAndNameFields() throws Exception {
    String[] rows = { "1.0,a,1.0,x", "1.2,b,0.8,y", "0.9,c,1.1,z", "8.2,d,7.9,x", "8.0,e,8.1,y", "7.8,f,8.3,z" };
    assertEquals(0, run(new TalendFuzzyKMeansJob(), rows, "UNUN", "--clustersDir", tmp.getRoot() + "/clusters",
        "-k", "2", "-cd", "0.001", "-x", "10", "--m", "2"));
    assertTwoGroups(rows);
  }

  /** The separator is no regular expression, and an empty name field stays a field. */
  @Test
  public void separatorIsTakenLiterallyAndEmptyNameFieldsKept() throws Exception {
    separator = "|";
    String[] rows = { "a|1.0|1.0|", "b|1.2|0.8|y", "c|0.9|1.1|z", "d|8.2|7.9|x", "e|8.0|8.1|", "f|7.8|8.3|z" };
    assertEquals(0, run(new TalendKMeansJob(), rows, "NUUN", "--clustersDir", tmp.getRoot() + "/clusters", "-k", "2",
        "-cd", "0.001", "-x", "10"));
    assertTwoGroups(rows);
  }

  @Test
  public void canopyAppendsClusterIds() throws Exception {
    // Canopy is seeded by the thresholds t1=3 and t2=2 instead of k; these fall between the small
    // spread inside each group and the large gap between the groups.
    assertEquals(0, run(new TalendCanopyJob(), ROWS, "NUU", "--clustersDir", tmp.getRoot() + "/clusters", "--t1",
        "3", "--t2", "2"));
    assertTwoGroups(ROWS);
  }

  @Test
  public void missingClustersDirPrintsUsageAndWritesNothing() throws Exception {
    // Without --clustersDir the job returns -1 before any MapReduce work, so no output file
    // appears.
    assertEquals(-1, run(new TalendKMeansJob(), ROWS, "NUU", "-k", "2", "-cd", "0.001", "-x", "10"));
    assertFalse(out.exists());
  }

  @Test
  public void unknownFormatCharacterFailsTheJob() throws Exception {
    // The 'X' column makes the mapper throw; an IllegalStateException reaches the caller and no
    // output is written.
    assertThrows(IllegalStateException.class, () -> run(new TalendKMeansJob(), ROWS, "NXU", "--clustersDir",
        tmp.getRoot() + "/clusters", "-k", "2", "-cd", "0.001", "-x", "10"));
    assertFalse(out.exists());
  }
}
