package org.talend.dataquality.record.linkage.grouping;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Groups the rows of one block: rows are handed in one at a time with doGroup, and end writes the
 * groups.
 */
public interface IRecordGrouping {

    /**
     * A match rule is a list of matching keys, each a map of attributes (column index, matching type,
     * weight).
     */
    void addMatchRule(List<Map<String, String>> matchRule);

    void setAcceptableThreshold(float acceptableThreshold);

    void setIsOutputDistDetails(boolean isOutputDistDetails);

    void setColumnDelimiter(String columnDelimiter);

    void setIsLinkToPrevious(boolean isLinkToPrevious);

    /**
     * Builds the matchers of the rules; an unknown matching type throws ClassNotFoundException.
     */
    void initialize() throws InstantiationException, IllegalAccessException, ClassNotFoundException;

    void doGroup(String[] inputRow);

    void end() throws IOException, InterruptedException;
}
