package com.quaralio.captcha;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

/** @noinspection ALL*//**
 * This class provides two essential functionalities for displaying a captcha: <br/>
 * <ol>
 *  <li>Returning a BufferedImage of a captcha
 *  <li>Returning a random word
 * </ol>
 * This class also provides a few utilities methods which are useful when
 * dealing with captchas.
 */
public final class CaptchaUtil {

    final static private String characters = "abcdefghijklmnopqrstuvwxyz";

    final static private SecureRandom random = new SecureRandom();

    /**
     * Return a random word of specified length
     * @param length The length of the random word
     * @return The random word
     */
    public static String getRandomWord(int length) {
        if (length < 1)
            return "";
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            int pos = random.nextInt(26);
            sb.append(characters.charAt(pos));
        }
        return sb.toString();
    }

    /**
     * Validate a word whether it equals to a hash
     * @param word the word in real world
     * @param hash the hash
     * @return true if word's hash equals the given hash, false otherwise
     */
    public static boolean validate(String word, String hash) {
        return hash.equals(getHash(word));
    }

    /**
     * Create a captcha image
     * @param word The word
     * @param width Image width
     * @param height Image height
     * @param type Unused; the image is always of type TYPE_INT_RGB
     * @return The captcha image
     */
    public static BufferedImage getCaptchaImage(String word, int width, int height, int type) {
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = bufferedImage.getGraphics();
        Font font = new Font("arial", Font.PLAIN, 24);
        graphics.setFont(font);
        graphics.setColor(new Color(230, 230, 230)); // light grey
        graphics.fillRect(0, 0, width, height);
        int x = 6, initialY = 20;
        int y = (int)(Math.random() * height);
        int wordLength = word.length();
        FontMetrics fontMetrics = graphics.getFontMetrics();
        graphics.setColor(new Color(50, 50, 50)); // dark grey
        for (int i = 0; i < wordLength; i++) {
            char c = word.charAt(i);
            int deltaY = (int)(Math.random() * initialY);
            y += deltaY;
            if (y < initialY)
                y = initialY;
            if (y > height - 8)
                y -= 2*deltaY;
            graphics.drawString(Character.toString(c), x, y);
            int charWidth = fontMetrics.charWidth(c);
            x += charWidth + 1;
        }
        graphics.dispose();
        return bufferedImage;
    }

    /**
     * Generate a SHA-1 hash of the given word
     * @param word The word to be hashed
     * @return The hash
     */
    public static String getHash(String word) {
        int bitLength = word.length() * 16; // each char is 16 bits wide
        int totalBitLength = bitLength + 1 + 64+ 511 & ~511;

        int[] message = new int[totalBitLength/32];

        for (int i = 0; i < message.length; i++) {
            if (i * 32 < bitLength) {
                int unicode = word.charAt(i * 2);
                message[i] = unicode << 16;
            } else if (i * 32 == bitLength) {
                message[i] = 0x80000000;
            }

            if (i * 32 + 16 < bitLength) {
                int unicode = word.charAt(i * 2 + 1);
                message[i] |= unicode & 0xFFFF;
            } else if (i * 32 + 16 == bitLength) {
                message[i] |= 0x8000;
            }
        }

        message[message.length - 1] = bitLength;
        int h0 = 0x67452301;
        int h1 = 0xefcdab89;
        int h2 = 0x98badcfe;
        int h3 = 0x10325476;
        int h4 = 0xc3d2e1f0;

        int nWords = message.length;
        int[] w = new int[80];
        for (int i = 0; i < nWords; i += 16) {
            for (int t = 0; t < 16; t++) {
                w[t] = message[i + t];
            }
            for (int t = 16; t < 80; t++) {
                w[t] = rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
            }

            int a = h0;
            int b = h1;
            int c = h2;
            int d = h3;
            int e = h4;

            for (int t = 0; t < 20; t++) {
                int T = rotateLeft(a, 5) + ((b & c) | ((~b) & d)) + e + w[t] + 0x5a827999;

                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = T;
            }
            for (int t = 20; t < 40; t++) {
                int T = rotateLeft(a, 5) + (b ^ c ^ d) + e + w[t] + 0x6ed9eba1;
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = T;
            }
            for (int t = 40; t < 60; t++) {
                int T = rotateLeft(a, 5) + ((b & c) | (b & d) | (c & d)) + e + w[t] - 0x70e44324;
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = T;
            }
            for (int t = 60; t < 80; t++) {
                int T = rotateLeft(a, 5) + (b ^ c ^ d) + e + w[t] - 0x359d3e2a;
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = T;
            }

            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;
        }

        StringBuffer result = new StringBuffer(40);

        intToHex(h0, result);
        intToHex(h1, result);
        intToHex(h2, result);
        intToHex(h3, result);
        intToHex(h4, result);

        return result.toString();
    }

    private static int rotateLeft(int x, int shift) {
        return x << shift | x >>> (32 - shift);
    }

    private static final char intToChar(int zeroTo36) {
        if (zeroTo36 <= 9) {
            if (zeroTo36 >= 0)
                return (char) (zeroTo36 + '0');
            else
                return 0;
        } else if (zeroTo36 < 36)
            return (char) ((zeroTo36 - 10) + 'a');
        else
            return 0;
    }


    private static final void intToHex(int x, StringBuffer out) {
        for (int i = 0; i < 8; i++)
        {
            out.append(intToChar((x >>> 32-4-i*4) & 0x0F));
        }
    }

}
