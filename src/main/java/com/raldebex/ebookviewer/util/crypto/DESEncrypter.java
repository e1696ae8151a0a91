/*
 * Encrypts and decrypts whole streams with DES under a key given at construction. The constructor
 * initialises one encrypting Cipher and one decrypting Cipher, and both are shared by every call.
 * encrypt and decrypt pass the data through readAll, so the full content is held in memory before
 * one write. These methods are not synchronized, so concurrent calls share the same Cipher
 * objects.
 */
package com.raldebex.ebookviewer.util.crypto;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class DESEncrypter {

    private Cipher ecipher;
    private Cipher dcipher;
 
    /**
     * "DES" names no mode or padding, so the provider's defaults apply. Init failures are only
     * logged, leaving a cipher possibly null.
     */
    public DESEncrypter(SecretKey key) {
        try {
            ecipher = Cipher.getInstance("DES");
            dcipher = Cipher.getInstance("DES");

            ecipher.init(Cipher.ENCRYPT_MODE,  key);
            dcipher.init(Cipher.DECRYPT_MODE,  key);

        } catch (NoSuchPaddingException e) {
            Log.w(this.getClass().toString(), String.valueOf(e.getMessage()));
        } catch (NoSuchAlgorithmException e) {
            Log.w(this.getClass().toString(), String.valueOf(e.getMessage()));
        } catch (InvalidKeyException e) {
            Log.w(this.getClass().toString(), String.valueOf(e.getMessage()));
        }
    }

    public void encrypt(InputStream inputStream, OutputStream outputStream) {
        try {
            OutputStream out = new CipherOutputStream(outputStream, ecipher);
            // The whole plaintext is buffered first. Closing out then flushes the final block and
            // closes outputStream, while inputStream is left open.
            out.write(readAll(inputStream));
            out.close();
        } catch (IOException e) {
            Log.w(this.getClass().toString(), String.valueOf(e.getMessage()));
        }
    }
    
    public void decrypt(InputStream inputStream, OutputStream outputStream) {
        try {
            InputStream in = new CipherInputStream(inputStream, dcipher);
            // Decryption happens inside readAll as it pulls from the CipherInputStream. Only
            // outputStream is closed here; in and inputStream stay open.
            outputStream.write(readAll(in));
            outputStream.close();
        } catch (IOException e) {
            Log.w(this.getClass().toString(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * Reads 1024-byte chunks to end of stream. It yields null on any exception and leaves the
     * stream open.
     */
    public byte[] readAll(InputStream inputStream) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        byte[] result = null;
        try {
            while (true) {
                int len = inputStream.read(buffer);
                if (len < 0) {
                    break;
                }
                bout.write(buffer, 0, len);
            }
            result = bout.toByteArray();
        } catch (Exception e) {
        }
        return result;
    }

}
