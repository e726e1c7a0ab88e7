/*
 * Subclasses pass their bundle path. getInternal loads the bundle for the default locale, falls
 * back to defaultValue when the bundle or key is missing, and formats the pattern with
 * MessageFormat.
 */
package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in a resource bundle and formats them with {@link MessageFormat}.
 */
public abstract class AbstractLang {

    protected static String getInternal(String bundlePath, String key, String defaultValue, Object... arguments) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(bundlePath, Locale.getDefault()).getString(key);
        } catch (MissingResourceException e) {
            pattern = defaultValue;
        }
        // A missing key with a null default returns null instead of formatting.
        if (pattern == null) {
            return null;
        }
        // The pattern follows the default locale, but the arguments are formatted with ROOT rules.
        return new MessageFormat(pattern, Locale.ROOT).format(arguments);
    }
}
