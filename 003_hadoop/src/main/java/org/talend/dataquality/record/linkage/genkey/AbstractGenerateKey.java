package org.talend.dataquality.record.linkage.genkey;

import java.util.Map;

import org.apache.commons.codec.language.Soundex;
import org.apache.commons.lang.StringUtils;

/**
 * Builds one column's part of a blocking key: the pre-algorithm, then the key algorithm, then the
 * post-algorithm, each applied to the result of the one before.
 */
public class AbstractGenerateKey {

    private static final String NO_ALGO = "-"; //$NON-NLS-1$

    /**
     * parameterKeys are the column's keys of PRE_ALGO, PRE_VALUE, KEY_ALGO, KEY_VALUE, POST_ALGO and
     * POST_VALUE, in this order; entries maps them to the configured names and values.
     */
    public String getAlgoForEachColumn(String colValue, Map<String, String> entries, String[] parameterKeys) {
        String value = colValue;
        for (int i = 0; i < parameterKeys.length; i += 2) {
            value = apply(entries.get(parameterKeys[i]), entries.get(parameterKeys[i + 1]), value);
        }
        return value;
    }

    /**
     * A missing, empty or "-" name leaves the value as it is; an unknown name throws
     * IllegalArgumentException.
     */
    private String apply(String algo, String param, String value) {
        if (StringUtils.isEmpty(algo) || NO_ALGO.equals(algo)) {
            return value;
        }
        if ("lowercase".equals(algo)) { //$NON-NLS-1$
            return value.toLowerCase();
        } else if ("uppercase".equals(algo)) { //$NON-NLS-1$
            return value.toUpperCase();
        } else if ("first_n_chars".equals(algo)) { //$NON-NLS-1$
            return StringUtils.left(value, Integer.parseInt(param.trim()));
        } else if ("last_n_chars".equals(algo)) { //$NON-NLS-1$
            return StringUtils.right(value, Integer.parseInt(param.trim()));
        } else if ("first_char_each_word".equals(algo)) { //$NON-NLS-1$
            StringBuilder firstChars = new StringBuilder();
            for (String word : StringUtils.split(value)) {
                firstChars.append(word.charAt(0));
            }
            return firstChars.toString();
        } else if ("soundex".equals(algo)) { //$NON-NLS-1$
            return new Soundex().soundex(value);
        }
        throw new IllegalArgumentException("Unknown algorithm: " + algo); //$NON-NLS-1$
    }
}
