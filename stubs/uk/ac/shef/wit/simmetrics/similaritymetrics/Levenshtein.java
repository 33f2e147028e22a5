/*
 * Stand-in for the Levenshtein class of the old SimMetrics library, which no registry here serves.
 * It keeps the one method that CountryNameParser calls and hands on to the served successor,
 * simmetrics-core.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public class Levenshtein {

	private final org.simmetrics.metrics.Levenshtein metric = new org.simmetrics.metrics.Levenshtein();

	/**
	 * @return the similarity of the two strings between 0 and 1: one less the edit distance divided
	 *         by the length of the longer string
	 */
	public float getSimilarity(String first, String second) {
		return metric.compare(first, second);
	}
}
