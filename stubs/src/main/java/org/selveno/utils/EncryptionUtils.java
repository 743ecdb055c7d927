// Stand-in for the host platform: password-based encryption with the key of the setting selveno.encryption.key.
package org.selveno.utils;

import org.jasypt.util.text.BasicTextEncryptor;

public final class EncryptionUtils {

    private EncryptionUtils() {
    }

    public static String passwordBaseEncrypt(String text) {
        BasicTextEncryptor encryptor = new BasicTextEncryptor();
        encryptor.setPassword(System.getProperty("selveno.encryption.key", "selveno"));
        return encryptor.encrypt(text);
    }
}
