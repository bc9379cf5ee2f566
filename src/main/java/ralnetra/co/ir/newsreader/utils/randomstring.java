/*
 * Produces random strings from 62 letters and digits using a SHA1PRNG SecureRandom. Each call
 * refills one shared buffer and returns a copy of it.
 */
package ralnetra.co.ir.newsreader.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Random strings of letters and digits, of the length given to the constructor.
 */
public class randomstring {
    private static final char[] symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private final SecureRandom random;
    private final char[] buf;

    /**
     * Lengths below 1 are refused, and a platform without SHA1PRNG raises
     * NoSuchAlgorithmException.
     */
    public randomstring(int length) throws NoSuchAlgorithmException {
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        buf = new char[length];
        random = SecureRandom.getInstance("SHA1PRNG");
    }

    public String nextString() {
        for (int i = 0; i < buf.length; i++)
            buf[i] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }
}
