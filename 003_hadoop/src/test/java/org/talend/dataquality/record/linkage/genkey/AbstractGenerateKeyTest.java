/*
 * Checks that AbstractGenerateKey chains the pre-algorithm, the key algorithm and the
 * post-algorithm on a value, and that an unknown algorithm name is refused. A helper builds the
 * entries map from five settings and runs the key for one column.
 */
package org.talend.dataquality.record.linkage.genkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AbstractGenerateKeyTest {

    /**
     * The six parameter keys of the city column, in the order that getAlgoForEachColumn pairs them
     * as name and value.
     */
    private static final String[] KEYS = { "algocityPRE_ALGO", "algocityPRE_VALUE", "algocityKEY_ALGO",
            "algocityKEY_VALUE", "algocityPOST_ALGO", "algocityPOST_VALUE" };

    /** Pre-algorithm, key algorithm with its value, post-algorithm; null leaves the entry out. */
    private static String key(String value, String pre, String keyAlgo, String keyValue, String post) {
        Map<String, String> entries = new HashMap<String, String>();
        // PRE_VALUE and POST_VALUE are always empty, since none of the algorithms used before or
        // after the key algorithm reads a value.
        String[] settings = { pre, "", keyAlgo, keyValue, post, "" };
        for (int i = 0; i < KEYS.length; i++) {
            if (settings[i] != null) {
                entries.put(KEYS[i], settings[i]);
            }
        }
        return new AbstractGenerateKey().getAlgoForEachColumn(value, entries, KEYS);
    }

    @Test
    public void appliesPreThenKeyThenPostAlgorithm() {
        assertEquals("PAR", key("paris", "uppercase", "first_n_chars", "3", "-"));
        // "PARIS" lowered to "paris", then its last 2 characters give "is".
        assertEquals("is", key("PARIS", "lowercase", "last_n_chars", "2", ""));
        assertEquals("ny", key("New York", null, "first_char_each_word", "", "lowercase"));
        assertEquals("R163", key("robert", "-", "soundex", "", "uppercase"));
        // a value shorter than n is kept whole
        assertEquals("Rome", key("Rome", null, "first_n_chars", "5", null));
        // An empty pre-algorithm and a "-" key algorithm both leave the value unchanged.
        assertEquals("as is", key("as is", "", "-", "", null));
    }

    @Test
    public void unknownAlgorithmIsRefusedByName() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> key("x", null, "metaphone", "", null));
        assertEquals("Unknown algorithm: metaphone", e.getMessage());
    }
}
