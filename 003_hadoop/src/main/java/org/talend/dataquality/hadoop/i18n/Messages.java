package org.talend.dataquality.hadoop.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the module's messages from messages.properties beside this class.
 */
public class Messages {

    private static final String BUNDLE_NAME = "org.talend.dataquality.hadoop.i18n.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Returns the message of key, or "!key!" when the bundle has no such key.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
