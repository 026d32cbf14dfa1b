/*
 * Encrypts strings to bytes and back with Blowfish in ECB mode under Constants.ENC_KEY. The cipher
 * is set to add no padding, so encryptData pads the UTF-8 bytes with the padding character up to a
 * whole number of blocks, and decryptData strips that character from the end.
 */
package io.milerix.cloud.metrics.client.util;

import io.milerix.cloud.metrics.model.exception.EncryptionException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts reports and the Mongo password with Constants.ENC_KEY. The text is padded with
 * ENC_PADDING_CHARACTER to a multiple of ENC_BLOCK_SIZE bytes, and decryption strips that padding.
 */
public class EncryptionHelper {

    private static final String ALGORITHM = "Blowfish";
    private static final String TRANSFORMATION = "Blowfish/ECB/NoPadding";

    public static byte[] encryptData(String data) throws EncryptionException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // Rounds up to a multiple of the block size. With a block size of 8, 6 bytes become 8, 16
        // stay 16 and 0 stays 0.
        int padded = (bytes.length + Constants.ENC_BLOCK_SIZE - 1) / Constants.ENC_BLOCK_SIZE * Constants.ENC_BLOCK_SIZE;
        byte[] input = Arrays.copyOf(bytes, padded);
        Arrays.fill(input, bytes.length, padded, (byte) Constants.ENC_PADDING_CHARACTER.charAt(0));
        return run(Cipher.ENCRYPT_MODE, input);
    }

    public static String decryptData(byte[] data) throws EncryptionException {
        String text = new String(run(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
        // Pattern.quote lets the padding character be a regex metacharacter, and only the trailing
        // run of it is removed.
        return text.replaceAll(Pattern.quote(Constants.ENC_PADDING_CHARACTER) + "+$", "");
    }

    private static byte[] run(int mode, byte[] data) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(Constants.ENC_KEY, ALGORITHM));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every failure comes out as EncryptionException, whether the algorithm is missing or
            // the input length is not a whole number of blocks.
            throw new EncryptionException(e);
        }
    }
}
