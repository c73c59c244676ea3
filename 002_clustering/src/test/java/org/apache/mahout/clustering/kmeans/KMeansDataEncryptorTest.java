/*
 * Runs KMeansDataEncryptor through ToolRunner on two sample vectors and one Kluster, both written
 * as sequence files before each test. run places the -D options before the four positional paths
 * in the order samples in, samples out, clusters in, clusters out. readOutput collects the
 * encrypted samples and then the encrypted centre. Each test decrypts the ciphertexts with a local
 * ElGamal or AES routine matching the keys it passed and compares them with the expected integers.
 * The last two tests check that a failure stops the work before any later output is written.
 */
package org.apache.mahout.clustering.kmeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.clustering.kmeans.encrypt.EncryptedKluster;
import org.apache.mahout.common.distance.SquaredEuclideanDistanceMeasure;
import org.apache.mahout.math.DenseVector;
import org.apache.mahout.math.VectorWritable;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tds.io.EncryptedDenseVector;
import tds.io.EncryptedVectorWritable;

public class KMeansDataEncryptorTest {

  /**
   * ElGamal group parameters used by the test; the job receives h as G^X mod P so that
   * elgamalDecrypt, using X, inverts its ciphertexts.
   */
  private static final BigInteger P = BigInteger.valueOf(2147483647L);
  private static final BigInteger G = BigInteger.valueOf(7);
  private static final BigInteger X = BigInteger.valueOf(12345);
  private static final String AES_KEY = "00112233445566778899aabbccddeeff";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Configuration conf = new Configuration();
  private FileSystem fs;
  private Path samplesIn, samplesOut, clustersIn, clustersOut;

  @Before
  public void writeInput() throws Exception {
    // Uses the local file system so that Hadoop paths map onto the temporary folder.
    fs = FileSystem.getLocal(conf);
    samplesIn = new Path(tmp.getRoot().getPath(), "samples.seq");
    samplesOut = new Path(tmp.getRoot().getPath(), "samples-out");
    clustersIn = new Path(tmp.getRoot().getPath(), "clusters.seq");
    clustersOut = new Path(tmp.getRoot().getPath(), "clusters-out");
    SequenceFile.Writer samples = SequenceFile.createWriter(fs, conf, samplesIn, LongWritable.class,
        VectorWritable.class);
    samples.append(new LongWritable(7), new VectorWritable(new DenseVector(new double[] { 1.9, 0, -2.7 })));
    samples.append(new LongWritable(9), new VectorWritable(new DenseVector(new double[] { 0, -0.4, 4 })));
    samples.close();
    // The cluster is stored under key "C-4" with id 4; readOutput reports it as "C-4/4".
    SequenceFile.Writer clusters = SequenceFile.createWriter(fs, conf, clustersIn, Text.class, Kluster.class);
    clusters.append(new Text("C-4"), new Kluster(new DenseVector(new double[] { 0.25, 0, -1.6 }), 4,
        new SquaredEuclideanDistanceMeasure()));
    clusters.close();
  }

  private int run(String... options) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList(options));
    // The options come first so that ToolRunner's generic parser consumes the -D pairs before the
    // positional paths.
    args.addAll(Arrays.asList(samplesIn.toString(), samplesOut.toString(), clustersIn.toString(),
        clustersOut.toString()));
    return ToolRunner.run(conf, new KMeansDataEncryptor(), args.toArray(new String[args.size()]));
  }

  /** The sample vectors, by key, then the cluster centre, keyed by its id. */
  private List<EncryptedDenseVector> readOutput(List<String> keys) throws Exception {
    List<EncryptedDenseVector> vectors = new ArrayList<EncryptedDenseVector>();
    // Only part-m-00000 is read, which assumes the sample job produced a single map output file
    // from its single input file.
    SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(samplesOut, "part-m-00000"), conf);
    LongWritable key = new LongWritable();
    EncryptedVectorWritable value = new EncryptedVectorWritable();
    while (reader.next(key, value)) {
      keys.add(key.toString());
      vectors.add(value.get());
    }
    reader.close();
    // The clusters output is opened as one sequence file, not as a directory of parts.
    reader = new SequenceFile.Reader(fs, clustersOut, conf);
    Text name = new Text();
    EncryptedKluster cluster = new EncryptedKluster();
    while (reader.next(name, cluster)) {
      keys.add(name + "/" + cluster.getId());
      vectors.add(cluster.getCenter());
    }
    reader.close();
    return vectors;
  }

  /** c2 * c1^-x, which is g^m. */
  private static BigInteger elgamalDecrypt(byte[] ct) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(ct));
    BigInteger[] c = new BigInteger[2];
    for (int i = 0; i < 2; i++) {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      c[i] = new BigInteger(b);
    }
    // c1^x equals g^(rx), which is h^r, so multiplying c2 by its inverse mod P leaves g^m.
    // Exponential ElGamal yields g^m rather than m, so callers compare against g^m.
    return c[1].multiply(c[0].modPow(X, P).modInverse(P)).mod(P);
  }

  private static String aesDecrypt(byte[] ct) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decodeHex(AES_KEY.toCharArray()), "AES"),
        new IvParameterSpec(Arrays.copyOf(ct, 16)));
    return new String(cipher.doFinal(Arrays.copyOfRange(ct, 16, ct.length)), StandardCharsets.UTF_8);
  }

  @Test
  public void homomorphicModeTruncatesScalesCentresAndLeavesZerosEmpty() throws Exception {
    // tds.hom=true selects ElGamal, with the public parameters given as "p,g,h" in decimal.
    assertEquals(0, run("-D", "kmeans.nSamples=3", "-D", "tds.hom=true", "-D",
        "tds.elgamal.pub=2147483647,7," + G.modPow(X, P), "-D", "tds.elgamal.priv=12345"));
    List<String> keys = new ArrayList<String>();
    List<EncryptedDenseVector> vectors = readOutput(keys);
    assertEquals(Arrays.asList("7", "9", "C-4/4"), keys);
    // samples truncated toward zero; the centre (0.25, 0, -1.6) scaled by 3 first
    long[][] expected = { { 1, 0, -2 }, { 0, 0, 4 }, { 0, 0, -4 } };
    // An entry is empty only where the original value is exactly zero; -0.4 and 0.25 truncate to 0
    // but are still encrypted.
    boolean[][] empty = { { false, true, false }, { true, false, false }, { false, true, false } };
    for (int v = 0; v < 3; v++) {
      assertEquals(3, vectors.get(v).size());
      for (int i = 0; i < 3; i++) {
        byte[] ct = vectors.get(v).getQuick(i);
        if (empty[v][i]) {
          assertNull(ct);
        } else {
          // The decrypted value is g^m mod P, so it is compared with G raised to the expected
          // integer.
          assertEquals(G.modPow(BigInteger.valueOf(expected[v][i]), P), elgamalDecrypt(ct));
        }
      }
    }
  }

  @Test
  public void symmetricModeEncryptsUnscaledValuesWithFreshIvs() throws Exception {
    // Without tds.hom the symmetric scheme is used, and the plaintexts are the truncated integers
    // as decimal text.
    assertEquals(0, run("-D", "kmeans.nSamples=3", "-D", "tds.sym.key=" + AES_KEY));
    List<EncryptedDenseVector> vectors = readOutput(new ArrayList<String>());
    assertEquals("1", aesDecrypt(vectors.get(0).getQuick(0)));
    assertEquals("-2", aesDecrypt(vectors.get(0).getQuick(2)));
    assertEquals("0", aesDecrypt(vectors.get(1).getQuick(1)));
    assertEquals("0", aesDecrypt(vectors.get(2).getQuick(0)));
    // The centre value -1.6 decrypts to "-1", not "-4", which shows that symmetric mode does not
    // scale centres by the sample count.
    assertEquals("-1", aesDecrypt(vectors.get(2).getQuick(2)));
    // one plaintext, "0", under two different ciphertexts
    assertFalse(Arrays.equals(vectors.get(1).getQuick(1), vectors.get(2).getQuick(0)));
  }

  @Test
  public void missingSampleCountStopsBeforeAnyOutput() throws Exception {
    // Without kmeans.nSamples, parsing the count throws NumberFormatException before any job
    // starts, so neither output exists.
    assertThrows(NumberFormatException.class, () -> run("-D", "tds.sym.key=" + AES_KEY));
    assertFalse(fs.exists(samplesOut));
    assertFalse(fs.exists(clustersOut));
  }

  @Test
  public void failedSampleJobStopsBeforeTheClusters() throws Exception {
    // A text file in place of the sequence file makes the sample job fail, and the cluster step
    // must not run afterwards.
    samplesIn = new Path(tmp.newFile("samples.txt").getPath());
    Files.write(Paths.get(samplesIn.toString()), Arrays.asList("1.9,0,-2.7"));
    assertThrows(IllegalStateException.class, () -> run("-D", "kmeans.nSamples=3", "-D", "tds.sym.key=" + AES_KEY));
    assertFalse(fs.exists(clustersOut));
  }
}
