/*
 * Computes the within-cluster squared error of a labelled clustering read from text files named
 * prefix0 up to prefix followed by nClusters-1. The arguments are the dimension, the cluster count
 * and the prefix. A first pass sums each cluster's points and divides by its count to get the
 * means. A second pass rereads the same files and adds each point's squared distance to its
 * cluster mean. It then prints per-cluster totals and averages, followed by their sums.
 */
package org.apache.mahout.clustering.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Error {
	
	public static void main(String[] args) throws IOException {
		int dimension = Integer.parseInt(args[0]);
		int nClusters = Integer.parseInt(args[1]);
		Map<Integer, Vector<Double>> means = new HashMap<Integer, Vector<Double>>();
		int[] counts = new int[nClusters];
		for (int i = 0; i < nClusters; i++) counts[i] = 0;
		String prefix = args[2];
		for (int i = 0; i < nClusters; i ++) {
			BufferedReader reader = new BufferedReader(new FileReader(new File(prefix+i)));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line holds a cluster id, one ignored field, then dimension coordinates. Ids
				// must lie in 0..nClusters-1 because they index counts, and a point's id need not
				// match its file number.
				String[] ss = line.split("\\s+");
				int cid = Integer.parseInt(ss[0]);
				if (!means.containsKey(cid)) {
					means.put(cid, createVector(dimension, ss));
				} else {
					Vector<Double> old = means.get(cid);
					means.put(cid, addVectors(dimension, old, createVector(dimension, ss)));
				}
				counts[cid] ++;
			}
			reader.close();
		}
		for (int i = 0; i < nClusters; i++) {
			if (means.containsKey(i)) {
				Vector<Double> sum = means.get(i);
				// The sum becomes the mean: sums (4,6) over 2 points give (2,3).
				means.put(i, divideVector(dimension, sum, counts[i]));
			}
		}
		double[] distances = new double[nClusters];
		for (int i = 0; i < nClusters; i ++) {
			BufferedReader reader = new BufferedReader(new FileReader(new File(prefix+i)));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] ss = line.split("\\s+");
				int cid = Integer.parseInt(ss[0]);
				// Every id seen here got a mean in the first pass, since both passes read the same
				// files.
				distances[cid] += distance(dimension, createVector(dimension, ss), means.get(cid));
			}
			reader.close();
		}
		double err = 0;
		double avg = 0;
		for (int i = 0; i < nClusters; i++) {
			// A cluster with no points has count 0, so its average prints as NaN from 0.0/0.
			System.out.println("Cluster " + i + " error = " + distances[i] + ", average = " + distances[i]/counts[i]);
			err += distances[i]; avg += distances[i]/counts[i];
		}
		// The total average is the sum of the per-cluster averages, not divided by nClusters.
		System.out.println("Total error = " + err + " average = " + avg);
		
		
	}
	
	/**
	 * Needs dimension of at least 1; the last element has no trailing comma, as in "[ 1.0, 2.0 ]".
	 */
	static String printVector(int dimension, Vector<Double> vector) {
		String s = "[ ";
		int i = 0;
		for (i = 0; i < dimension - 1; i++) {
			s += (vector.get(i) + ", ");
		}
		s = s + vector.get(i) + " ]";
		return s;
	}
	
	static Vector<Double> createVector(int dimension, String[] ss) {
		Vector<Double> v = new Vector<Double>(dimension);
		for (int i = 0; i < dimension; i ++) {
			// Skips ss[0] and ss[1], so coordinates start at ss[2].
			v.add(Double.parseDouble(ss[i+2]));
		}
		return v;
	} 
	
	static Vector<Double> addVectors(int dimension, Vector<Double> v1, Vector<Double> v2) {
		Vector<Double> v = new Vector<Double>(dimension);
		for (int i = 0; i < dimension; i ++) v.add(v1.get(i)+v2.get(i));
		return v;
	}
	
	static Vector<Double> divideVector(int dimension, Vector<Double> vector, int factor) {
		Vector<Double> v = new Vector<Double>(dimension);
		for (int i = 0; i < dimension; i ++) v.add(vector.get(i)/factor);
		return v;
	}
	
	/**
	 * Squared distance with no square root: (1,2) against (0,0) gives 5.
	 */
	static double distance(int dimension, Vector<Double> v1, Vector<Double> v2) {
		double d = 0;
		for (int i = 0; i < dimension; i++) {
			d += (v1.get(i)-v2.get(i))*(v1.get(i)-v2.get(i));
		}
		return d;
	}
}
