/*
 * Groups rows one at a time against the masters of the groups built so far. initialize turns the
 * raw rule maps from addMatchRule into typed keys and counts them. doGroup scores a row against
 * each group's first row and keeps the best score at or above the threshold, or else starts a new
 * group. end writes every stored row with its group columns through the reducer context, so
 * setConext must come before end. Calls follow the order setters and rules, then initialize, then
 * doGroup for each row, then end, and the group list only grows between these calls.
 */
package org.talend.dataquality.hadoop.group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.talend.dataquality.record.linkage.grouping.IRecordGrouping;

/**
 * Groups the rows of one block: a row joins the group whose master it matches best, or starts a new
 * group as its master. end() writes every row followed by GID, GRP_SIZE, MASTER, SCORE, GRP_QUALITY
 * and, with distance details on, MATCHING_DISTANCES.
 */
public class RecordGroupingImplDefault implements IRecordGrouping {

    public static final String COLUMN_IDX = "COLUMN_IDX"; //$NON-NLS-1$

    public static final String MATCHING_TYPE = "MATCHING_TYPE"; //$NON-NLS-1$

    /**
     * A key with no weight, or an empty one, counts with weight 1.
     */
    public static final String CONFIDENCE_WEIGHT = "CONFIDENCE_WEIGHT"; //$NON-NLS-1$

    /**
     * Separates the per-key similarities in the MATCHING_DISTANCES column, for example "1.0|0.0".
     */
    private static final String DISTANCES_SEP = "|"; //$NON-NLS-1$

    /**
     * The matching types; each gives the similarity of two values in [0, 1].
     */
    private enum MatchingType {
        EXACT {

            double similarity(String a, String b) {
                return a.equals(b) ? 1 : 0;
            }
        },
        EXACT_IGNORE_CASE {

            double similarity(String a, String b) {
                return a.equalsIgnoreCase(b) ? 1 : 0;
            }
        },
        LEVENSHTEIN {

            double similarity(String a, String b) {
                int longer = Math.max(a.length(), b.length());
                // The edit count is scaled by the longer length, so "Copenhagen" against
                // "Kopenhagen" gives 1 - 1/10 = 0.9. Two empty strings return 1, which avoids
                // dividing by zero.
                return longer == 0 ? 1 : 1 - (double) StringUtils.getLevenshteinDistance(a, b) / longer;
            }
        },
        JARO_WINKLER {

            double similarity(String a, String b) {
                return org.apache.commons.lang3.StringUtils.getJaroWinklerDistance(a, b);
            }
        };

        abstract double similarity(String a, String b);
    }

    /** One key of a rule: the column it compares, how, and its weight. */
    private static class MatchKey {

        int column;

        MatchingType type;

        double weight;
    }

    /** The rows of one group, master first, with each row's score and key similarities to the master. */
    private static class Group {

        /**
         * Each group gets a fresh random id, so GIDs differ from run to run even on the same
         * input.
         */
        final String gid = UUID.randomUUID().toString();

        /**
         * Index 0 is the master that every later row is compared with; scores and distances are
         * kept index-aligned with this list.
         */
        final List<String[]> rows = new ArrayList<String[]>();

        final List<Double> scores = new ArrayList<Double>();

        final List<double[]> distances = new ArrayList<double[]>();
    }

    private final List<List<Map<String, String>>> matchRules = new ArrayList<List<Map<String, String>>>();

    /**
     * Holds the parsed form of matchRules, in the same order, and it is filled by initialize.
     */
    private final List<List<MatchKey>> rules = new ArrayList<List<MatchKey>>();

    /**
     * Total number of keys across all rules; it is the length of every distances array.
     */
    private int keyCount;

    private final List<Group> groups = new ArrayList<Group>();

    private float acceptableThreshold;

    private boolean isOutputDistDetails;

    private String columnDelimiter;

    private boolean isLinkToPrevious;

    private int orginalInputColumnSize;

    private Reducer<Text, Text, NullWritable, Text>.Context context;

    public void addMatchRule(List<Map<String, String>> matchRule) {
        matchRules.add(matchRule);
    }

    public void setAcceptableThreshold(float acceptableThreshold) {
        this.acceptableThreshold = acceptableThreshold;
    }

    public void setIsOutputDistDetails(boolean isOutputDistDetails) {
        this.isOutputDistDetails = isOutputDistDetails;
    }

    public void setColumnDelimiter(String columnDelimiter) {
        this.columnDelimiter = columnDelimiter;
    }

    public void setIsLinkToPrevious(boolean isLinkToPrevious) {
        this.isLinkToPrevious = isLinkToPrevious;
    }

    public void setConext(Reducer<Text, Text, NullWritable, Text>.Context context) {
        this.context = context;
    }

    public void setOrginalInputColumnSize(int orginalInputColumnSize) {
        this.orginalInputColumnSize = orginalInputColumnSize;
    }

    public void initialize() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        for (List<Map<String, String>> matchRule : matchRules) {
            List<MatchKey> rule = new ArrayList<MatchKey>();
            for (Map<String, String> keyAttributes : matchRule) {
                MatchKey key = new MatchKey();
                // A missing COLUMN_IDX makes parseInt fail with NumberFormatException.
                key.column = Integer.parseInt(keyAttributes.get(COLUMN_IDX));
                String type = keyAttributes.get(MATCHING_TYPE);
                try {
                    // Upper-casing lets "jaro_winkler" resolve to JARO_WINKLER. A null type makes
                    // valueOf throw NullPointerException and an unknown one
                    // IllegalArgumentException, and both are turned into ClassNotFoundException
                    // here.
                    key.type = MatchingType.valueOf(StringUtils.upperCase(type));
                } catch (RuntimeException e) {
                    throw new ClassNotFoundException("Unknown matching type: " + type, e); //$NON-NLS-1$
                }
                String weight = keyAttributes.get(CONFIDENCE_WEIGHT);
                key.weight = StringUtils.isEmpty(weight) ? 1 : Double.parseDouble(weight);
                rule.add(key);
            }
            rules.add(rule);
            // Grows with every call, so initialize is meant to run once.
            keyCount += rule.size();
        }
    }

    public void doGroup(String[] inputRow) {
        Group best = null;
        double bestScore = 0;
        double[] bestDistances = null;
        for (Group group : groups) {
            double[] distances = similarities(group.rows.get(0), inputRow);
            double score = score(distances);
            // The comparison is strict, so on a tie the earliest created group keeps the row.
            if (score >= acceptableThreshold && (best == null || score > bestScore)) {
                best = group;
                bestScore = score;
                bestDistances = distances;
            }
        }
        // A row that matches no master becomes a new master, with score 1 and every key similarity
        // 1.
        if (best == null) {
            best = new Group();
            groups.add(best);
            bestScore = 1;
            bestDistances = new double[keyCount];
            Arrays.fill(bestDistances, 1);
        }
        best.rows.add(inputRow);
        best.scores.add(bestScore);
        best.distances.add(bestDistances);
    }

    /** The similarities of every key of every rule, in rule order. */
    private double[] similarities(String[] master, String[] row) {
        double[] distances = new double[keyCount];
        int i = 0;
        for (List<MatchKey> rule : rules) {
            for (MatchKey key : rule) {
                // Keys of all rules are laid out one after another in rule order, which score
                // walks in the same order.
                distances[i++] = key.type.similarity(field(master, key.column), field(row, key.column));
            }
        }
        return distances;
    }

    private static String field(String[] row, int column) {
        // A row shorter than the key's column compares as the empty string.
        return column < row.length ? row[column] : ""; //$NON-NLS-1$
    }

    /** The best rule's score: the weighted mean of its keys' similarities. */
    private double score(double[] distances) {
        double best = 0;
        int i = 0;
        for (List<MatchKey> rule : rules) {
            double sum = 0;
            double weights = 0;
            for (MatchKey key : rule) {
                sum += key.weight * distances[i++];
                weights += key.weight;
            }
            // Weighted mean, for example name weight 3 equal and city weight 1 unequal gives (3·1
            // + 1·0) / 4 = 0.75.
            best = Math.max(best, sum / weights);
        }
        // The best rule wins, so a row matching any one rule well enough is accepted; the floor is
        // 0.
        return best;
    }

    public void end() throws IOException, InterruptedException {
        for (Group group : groups) {
            // Quality is the lowest score in the group, and since the master's is 1, a single-row
            // group reports 1.0.
            double quality = 1;
            for (double score : group.scores) {
                quality = Math.min(quality, score);
            }
            for (int i = 0; i < group.rows.size(); i++) {
                String[] row = group.rows.get(i);
                // When linking to previous, only the first orginalInputColumnSize fields are kept
                // before the group columns are appended.
                List<String> fields = new ArrayList<String>(Arrays.asList(isLinkToPrevious ? Arrays.copyOf(row,
                        orginalInputColumnSize) : row));
                fields.add(group.gid);
                fields.add(String.valueOf(group.rows.size()));
                // MASTER is true only for the first row of the group.
                fields.add(String.valueOf(i == 0));
                fields.add(String.valueOf(group.scores.get(i)));
                fields.add(String.valueOf(quality));
                if (isOutputDistDetails) {
                    // Boxing into Doubles lets join print each similarity as, for example, "1.0".
                    fields.add(StringUtils.join(ArrayUtils.toObject(group.distances.get(i)), DISTANCES_SEP));
                }
                context.write(NullWritable.get(), new Text(StringUtils.join(fields, columnDelimiter)));
            }
        }
    }
}
