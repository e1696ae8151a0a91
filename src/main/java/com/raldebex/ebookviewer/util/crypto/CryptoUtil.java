/*
 * Turns a text seed into an AESEncrypter by seeding a SHA1PRNG SecureRandom and drawing a 128-bit
 * AES key from it. The one-argument overload caches its first successful result in a static field
 * and uses a 1024-byte buffer.
 */
package com.raldebex.ebookviewer.util.crypto;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptoUtil {

    private static AESEncrypter encrypter = null;
    private static AESEncrypter imageEncrypter = null;

    /**
     * Once cached, the stored instance is returned whatever seed is passed. If the first build
     * returned null, the next call tries again.
     */
    public static AESEncrypter getEncrypter(String seed){
        if (encrypter != null) {
            return encrypter;
        }
        encrypter = getEncrypter(seed, 1024);
        return encrypter;
    }

    public static AESEncrypter getEncrypter(String seed, int bufferSize) {
        AESEncrypter encrypter = null;
        try {
            // getBytes uses the platform default charset. Any exception below is printed and leads
            // to a null return.
            byte[] seedBytes = seed.getBytes();

            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(seedBytes);

            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            encrypter = new AESEncrypter(skey, bufferSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypter;
    }

}
