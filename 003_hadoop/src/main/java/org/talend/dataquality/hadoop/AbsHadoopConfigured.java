/*
 * Holds one Hadoop Configuration shared by every subclass and turns match-rule settings and
 * grouped result rows into the forms the record-linkage code and text output need.
 * getConfiguration builds the configuration lazily on first use and setConfiguration replaces it;
 * both also set the JDK's built-in XML parser and transformer factories as system properties.
 * initRecordGroupingWithConfParams parses encoded match rules from a Configuration into an
 * IRecordGrouping. groupRecords and groupArrayRecords bucket rows by a group-id column and emit
 * each bucket as a block of lines.
 */
package org.talend.dataquality.hadoop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.talend.dataquality.record.linkage.grouping.IRecordGrouping;

public abstract class AbsHadoopConfigured extends Configured {
    /**
     * Hadoop Configuration
     */
    private static Configuration configuration = null;

    /**
     * Gets the configuration.
     *
     * @return the configuration
     */
    public static Configuration getConfiguration() {
        // The configuration field is static, so the value built or set here is seen by every
        // subclass, reader and writer in the same JVM; the factory properties are set only when it
        // is first built, and later calls return the cached instance untouched.
        if (configuration == null) {
            configuration = new Configuration();
            setXMLParserProperty();
        }
        return configuration;
    }

    /**
     * Sets the xml parser property.
     *
     */
    private static void setXMLParserProperty() {
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory",
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    }

    /**
     * Sets the configuration to configured if you don't want to use the default hadoop conf. For example, you generate
     * a default conf and set some property name.
     *
     */
    public static void setConfiguration(Configuration configuration) {
        // Passing null makes the next getConfiguration call build a fresh default.
        AbsHadoopConfigured.configuration = configuration;
        setXMLParserProperty();
    }

    /**
     * Init record grouping with conf params.
     */
    public static void initRecordGroupingWithConfParams(String matchingKeysKey, String acceptThresholdKey,
            IRecordGrouping recordGrouping, Configuration config) {
        // Each comma-separated element is one rule, with ";" between keys, "|" between attributes
        // and "=" between name and value; "COLUMN=name|MATCHER=exact;COLUMN=city" gives a rule of
        // two maps, {COLUMN=name, MATCHER=exact} and {COLUMN=city}.
        String[] matchingRulesArray = config.getStrings(matchingKeysKey);

        for (String matchRuleStrs : matchingRulesArray) {
            // StringUtils.split drops empty tokens, so "a=1;;b=2" yields two keys and an empty
            // string yields none.
            String[] matchingKeys = StringUtils.split(matchRuleStrs, ";");
            List<Map<String, String>> matchRule = new ArrayList<Map<String, String>>();
            for (String matchKey : matchingKeys) {
                String[] keyValuePair = StringUtils.split(matchKey, "|");
                if (keyValuePair != null && keyValuePair.length > 0) {
                    Map<String, String> matchColumnMap = new HashMap<String, String>();
                    for (String str : keyValuePair) {
                        // Without "=" the whole token becomes the name and the value is empty, so
                        // "name" is stored as name -> "".
                        String attrName = StringUtils.substringBefore(str, "=");
                        String attrValue = StringUtils.substringAfter(str, "=");
                        matchColumnMap.put(attrName, attrValue);
                    }

                    matchRule.add(matchColumnMap);
                }
            }
            // Rules that produced no maps are not added.
            if (matchRule.size() > 0) {
                recordGrouping.addMatchRule(matchRule);
            }
        }
        // Threshold defaults to 0.95 and distance-detail output to false when the keys are absent.
        recordGrouping.setAcceptableThreshold(config.getFloat(acceptThresholdKey, 0.95F));
        recordGrouping.setIsOutputDistDetails(config.getBoolean("OUTPUT_DIS_DETAILS", false));
    }

    /**
     * group the record let the same group stay together.
     */
    public static String groupArrayRecords(List<String[]> results, final int totalColumnCount,
            final String columnDelimiter) {
        StringBuffer bufferText = new StringBuffer();

        MultiValueMap map = new MultiValueMap();
        for (String[] record : results) {
            // The key is the field at index totalColumnCount; each row is stored re-joined with
            // the delimiter, and rows with the same key collect in one list.
            map.put(record[totalColumnCount], StringUtils.join(record, columnDelimiter));
        }
        Comparator<String> comparator = new Comparator<String>() {

            @Override
            public int compare(String s1, String s2) {
                String[] s1Array = StringUtils.splitPreserveAllTokens(s1, columnDelimiter);
                String[] s2Array = StringUtils.splitPreserveAllTokens(s2, columnDelimiter);

                // Arguments are swapped, so the sort is descending by plain string comparison of
                // field totalColumnCount + 2; with totalColumnCount 3, a row whose field 5 is
                // "0.95" comes before one with "0.8".
                return s2Array[totalColumnCount + 2].compareTo(s1Array[totalColumnCount + 2]);

            }
        };
        // Groups come out in the map's key iteration order, which need not match input order.
        Iterator<?> it = map.keySet().iterator();
        while (it.hasNext()) {
            Object gidKey = it.next();
            @SuppressWarnings("unchecked")
            List<String> oneGroupInCurrentPass = (List<String>) map.get(gidKey);
            Collections.sort(oneGroupInCurrentPass, comparator);
            for (String ln : oneGroupInCurrentPass) {
                bufferText.append(ln);
                bufferText.append("\n");
            }
            // An empty line follows every group, so groups are separated by a blank line and the
            // text ends with one.
            bufferText.append("\n");
        }
        return bufferText.toString();
    }
    
    /**
     * group the record let the same group stay together.
     */
    public static String groupRecords(List<String> results, final int totalColumnCount, final String columnDelimiter) {
        List<String[]> resultsArray = new ArrayList<String[]>();
        for(String res : results){
            // splitPreserveAllTokens keeps empty fields, so "a,,g1" gives three fields and the
            // group-id index stays aligned.
            resultsArray.add(StringUtils.splitPreserveAllTokens(res, columnDelimiter));
        }

        return groupArrayRecords(resultsArray, totalColumnCount, columnDelimiter);
    }
}
