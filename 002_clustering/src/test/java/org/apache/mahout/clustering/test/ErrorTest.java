/*
 * Checks the squared-error report of Error.main on two part files that share a name prefix in a
 * temporary folder. The test redirects System.out to a buffer while main runs with the arguments
 * "2", "2" and the prefix, then restores it. It compares the printed lines against the per-cluster
 * and total figures worked out by hand.
 */
package org.apache.mahout.clustering.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ErrorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsSquaredErrorPerClusterAndTotal() throws Exception {
    String prefix = new File(tmp.getRoot(), "part").getPath();
    // the id on each line picks the cluster, whichever file holds it
    Files.write(new File(prefix + "0").toPath(), Arrays.asList("0 a 1.0 2.0", "0 b 3.0 2.0", "1 c 0.0 0.0"),
        StandardCharsets.UTF_8);
    // The doubled spaces in this line must not shift the fields, since the expected errors count
    // point d as (0, 4).
    Files.write(new File(prefix + "1").toPath(), Arrays.asList("1  d  0.0 4.0", "1 e 3.0 2.0"),
        StandardCharsets.UTF_8);
    // Keeping the real stream lets the finally block restore it even when main throws, so later
    // tests print normally again.
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush is on, so every println reaches the buffer before it is read, and the UTF-8
    // encoding matches the decode in the assertion.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      Error.main(new String[] { "2", "2", prefix });
    } finally {
      System.setOut(stdout);
    }
    // cluster 0: mean (2, 2), error 1 + 1; cluster 1: mean (1, 2), error 5 + 5 + 4
    assertEquals(Arrays.asList("Cluster 0 error = 2.0, average = 1.0", "Cluster 1 error = 14.0, average = "
        + 14.0 / 3, "Total error = 16.0 average = " + (1.0 + 14.0 / 3)),
        Arrays.asList(new String(printed.toByteArray(), StandardCharsets.UTF_8).split("\\R")));
  }
}
