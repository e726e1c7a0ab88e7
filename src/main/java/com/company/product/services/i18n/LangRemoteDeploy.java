/*
 * Looks up remote-deploy messages from one bundle path through AbstractLang; get passes the key
 * again as the third argument, while getOptional passes null there.
 */
package com.company.product.services.i18n;

public class LangRemoteDeploy extends AbstractLang {
    private static final String bundleFilePath = "i18n_remote_deploy/messages";

    public static String get(String key, Object... arguments) {
        return getInternal(bundleFilePath, key, key, arguments);
    }

    public static String getOptional(String key, Object... arguments) {
        return getInternal(bundleFilePath, key, null, arguments);
    }
}
