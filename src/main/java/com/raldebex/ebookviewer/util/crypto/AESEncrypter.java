/*
 * Streams data through AES ciphers that are built once from a supplied key. The constructor
 * prepares one encrypting Cipher and one decrypting Cipher. encrypt, decrypt and decryptTest then
 * copy an input stream to an output stream through those ciphers, in chunks of the configured
 * buffer size. Those three methods are synchronized because both Cipher objects are instance state
 * reused on every call. Each of them closes both streams it is given, so the caller hands over
 * ownership of both. readAll stands apart as a helper that buffers a whole stream in memory.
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

public class AESEncrypter {

    private Cipher ecipher;
    private Cipher dcipher;
    /**
     * Sets the length of each chunk read per loop pass. It must be positive: with zero, read would
     * return 0 on every pass and the copy loop would never reach -1.
     */
    private int mBufferSize;

    /**
     * Any failure in getInstance or init is only logged, not rethrown, so the object is still
     * constructed with a cipher possibly left null or uninitialised.
     */
    public AESEncrypter(SecretKey key, int bufferSize) {
        mBufferSize = bufferSize;
        try {
            ecipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            dcipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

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

    synchronized public void encrypt(InputStream inputStream, OutputStream outputStream) {
        try {
            OutputStream out = new CipherOutputStream(outputStream, ecipher);
            byte[] b = new byte[mBufferSize];
            int r;
            // Only -1 means end of stream; a count of 0 writes nothing and the loop goes on.
            while ( (r = inputStream.read(b) ) >= 0) {
                out.write(b, 0, r);
            }
            inputStream.close();
            // Closing the CipherOutputStream writes the final padded block and closes outputStream
            // too; without it the last block would never be emitted.
            out.close();
        } catch (IOException e) {
            Log.w(this.getClass().toString(), String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }
    
    synchronized public void decrypt(InputStream inputStream, OutputStream outputStream) {
        try {
            InputStream in = new CipherInputStream(inputStream, dcipher);
            byte[] b = new byte[mBufferSize];
            int r;

            // CipherInputStream decrypts and removes padding as it is read, so r counts plaintext
            // bytes.
            while ((r = in.read(b)) >= 0) {
                outputStream.write(b, 0, r);
            }
            outputStream.close();
            in.close();
        } catch (IOException e) {
            Log.e(AESEncrypter.this.getClass().toString(), String.valueOf(e.getMessage()));
            Log.e("error", this.getClass().toString() + e.getMessage());
            
        }
    }

    synchronized public void decryptTest(InputStream inputStream, OutputStream outputStream) {
        try {
            InputStream in = new CipherInputStream(inputStream, dcipher);
            byte[] b = new byte[mBufferSize];
            int r;

            // Measures only the copy loop, in milliseconds, and logs the result at debug level.
            long start = System.currentTimeMillis();
            while ((r = in.read(b)) >= 0) {
                outputStream.write(b, 0, r);
            }
            long stop = System.currentTimeMillis();
            Log.d("time", "running time " + (stop - start) + " mili time");

            outputStream.close();
            in.close();
        } catch (IOException e) {
            Log.e(AESEncrypter.this.getClass().toString(), String.valueOf(e.getMessage()));
            Log.e("error", this.getClass().toString() + e.getMessage());

        }
    }

    /**
     * Reads 1024-byte chunks until read returns a negative count. It returns null if any exception
     * occurs and never closes the stream.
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
