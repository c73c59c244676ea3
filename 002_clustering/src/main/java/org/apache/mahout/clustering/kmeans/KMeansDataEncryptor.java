/*
 * Prepares k-means input for encrypted clustering. A map-only Hadoop job turns each sample vector
 * into a vector of ciphertexts, and the cluster file is then rewritten locally with encrypted
 * centroids. run reads four paths from the arguments and sets the crypto and vectorCrypto fields:
 * ElGamal with a HOMVector when the HOM option is on, Rand with a THVector otherwise. Only after
 * that does it call the two encryption steps, because encryptedCluster depends on those fields.
 * Mappers build their own cipher in setup from the same configuration, since the job only names
 * the mapper class.
 */
package org.apache.mahout.clustering.kmeans;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.mahout.clustering.kmeans.encrypt.EncryptedKluster;
import org.apache.mahout.common.distance.encrypt.EncryptedSquaredEuclideanDistanceMeasure;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.VectorWritable;

import tds.ICrypto;
import tds.TdsOptions;
import tds.Utils;
import tds.common.Rand;
import tds.functions.IVectorFunction;
import tds.hom.Elgamal;
import tds.hom.vector.HOMVector;
import tds.io.EncryptedDenseVector;
import tds.io.EncryptedVector;
import tds.io.EncryptedVectorWritable;
import tds.trustedhw.vector.THVector;

/**
 * Encrypt the input sample and the clusters with certain type of encryption scheme
 */
public class KMeansDataEncryptor extends Configured implements Tool {

	/**
	 * Cipher for single centroid coordinates; run sets it and encryptedCluster reads it.
	 */
	ICrypto crypto;
	/**
	 * Vector-level crypto handed to every EncryptedKluster and to its distance measure; run sets
	 * it.
	 */
	IVectorFunction vectorCrypto;

	/**
	 * Map-only task that encrypts each sample coordinate by coordinate and keeps the input key.
	 */
	static class SampleEncryptorMap extends
			Mapper<LongWritable, VectorWritable, LongWritable, EncryptedVectorWritable> {
		ICrypto crypto;
		boolean isHom;

		public void setup(Context context) {
			Configuration conf = context.getConfiguration();

			// Must match the driver's choice so that samples and centroids share one scheme and
			// one set of keys.
			isHom = conf.getBoolean(TdsOptions.HOM_OPTION, false);
			if (isHom) {
				crypto = new Elgamal();
				crypto.initPublicParameters(Utils.getElgamalPub(conf));
				crypto.initPrivateParameters(Utils.getElgamalPriv(conf));
			} else {
				crypto = new Rand();
				crypto.initPrivateParameters(Utils.getSymParams(conf));
			}
		}

		@Override
		public void map(LongWritable key, VectorWritable value, Context context)
				throws IOException, InterruptedException {
			// Only non-zero coordinates are visited, so zero coordinates keep whatever the new
			// vector was constructed with.
			Iterator<Vector.Element> iter = value.get().iterateNonZero();
			byte[] ct = null;
			EncryptedDenseVector vector = new EncryptedDenseVector(value.get()
					.size());
			while (iter.hasNext()) {
				Vector.Element el = iter.next();
				// The value is truncated to int and encrypted as its decimal string, so 3.7
				// becomes "3". Samples are never scaled, unlike centroids.
				ct = crypto.encryptString(((int) el.get()) + "");
				vector.setQuick(el.index(), ct);
			}
			context.write(key, new EncryptedVectorWritable(vector));
		}
	}

	private void encryptSample(Configuration conf, Path inSample, Path outSample)
			throws IOException, ClassNotFoundException, InterruptedException {
		Job job = new Job(conf);
		job.setJarByClass(KMeansDataEncryptor.class);
		job.setJobName("encrypt sample with Elgamal");
		job.setMapperClass(SampleEncryptorMap.class);
		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		job.setOutputKeyClass(LongWritable.class);
		job.setOutputValueClass(EncryptedVectorWritable.class);
		// With zero reducers, the mapper output is the final output.
		job.setNumReduceTasks(0);
		FileInputFormat.addInputPath(job, inSample);
		FileOutputFormat.setOutputPath(job, outSample);
		// Blocks and prints progress until the job ends; a failed job aborts run before the
		// clusters are touched.
		if (!job.waitForCompletion(true)) {
			throw new IllegalStateException("Sample encryption failed for " + inSample);
		}
	}

	@SuppressWarnings("deprecation")
	private void encryptedCluster(Configuration conf, Path clusterDir,
			Path clusterOut, int scale) throws IOException,
			InstantiationException, IllegalAccessException {
		// Reads one sequence file of Text keys and Kluster values at clusterDir and writes an
		// EncryptedKluster under the same key for each record.
		FileSystem fs = FileSystem.get(conf);

		SequenceFile.Reader reader = new SequenceFile.Reader(fs, clusterDir,
				conf);
		SequenceFile.Writer writer = null;
		try {
			// reader.next refills these same two instances for every record.
			Text key = (Text) reader.getKeyClass().newInstance();
			Kluster val = (Kluster) reader.getValueClass().newInstance();
			writer = new SequenceFile.Writer(fs, conf,
					clusterOut, Text.class, EncryptedKluster.class);

			byte[] ct = null;
			while (reader.next(key, val)) {
				Vector centroid = val.getCenter();
				Iterator<Vector.Element> iter = centroid.iterateNonZero();
				EncryptedDenseVector vector = new EncryptedDenseVector(
						centroid.size());
				while (iter.hasNext()) {
					Vector.Element el = iter.next();
					// The coordinate is multiplied by scale and then truncated. With scale 4, 2.5
					// becomes "10"; with scale 1 it becomes "2".
					ct = crypto.encryptString(((int) (el.get() * scale)) + "");
					vector.setQuick(el.index(), ct);
				}
				// The cluster id is kept, and the cluster and its distance measure share one
				// vectorCrypto.
				EncryptedKluster ek = new EncryptedKluster(vector, val.getId(),
						new EncryptedSquaredEuclideanDistanceMeasure(vectorCrypto),
						vectorCrypto);
				writer.append(key, ek);
			}
		} finally {
			reader.close();
			if (writer != null) {
				writer.close();
			}
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		Path sampleIn = new Path(args[0]);
		Path sampleOut = new Path(args[1]);
		Path clusterIn = new Path(args[2]);
		Path clusterOut = new Path(args[3]);
		
		Configuration conf = getConf();
		boolean isHom = conf.getBoolean(TdsOptions.HOM_OPTION, false);
		/*
		 * number of samples; in HOM mode it also scales the cluster centroids
		 */
		int nSamples = Integer.parseInt(conf.get("kmeans.nSamples"));
		if (isHom) {
			crypto = new Elgamal();
			crypto.initPublicParameters(Utils.getElgamalPub(conf));
			crypto.initPrivateParameters(Utils.getElgamalPriv(conf));
			vectorCrypto = new HOMVector(Utils.getPaillierPub(conf), Utils.getPaillierPriv(conf),
            Utils.getElgamalPub(conf), Utils.getElgamalPriv(conf),
            Utils.getOpeParams(conf), nSamples);
		} else {
			crypto = new Rand();
			crypto.initPrivateParameters(Utils.getSymParams(conf));
			vectorCrypto = new THVector();
			((ICrypto) vectorCrypto).initPrivateParameters(Utils.getSymParams(conf));
			// Outside HOM mode, centroids are only truncated, not scaled.
			nSamples = 1;
		}
		// Samples go first; the cluster step runs only if the sample job succeeded.
		encryptSample(conf, sampleIn, sampleOut);
		encryptedCluster(conf, clusterIn, clusterOut, nSamples);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		ToolRunner.run(new KMeansDataEncryptor(), args);
	}
}
