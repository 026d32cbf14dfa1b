/*
 * Round-trips a short text, a multi-line one, a 32-character one and a multi-byte UTF-8 one. Each
 * ciphertext must be whole blocks and must decrypt to its input.
 */
package io.milerix.cloud.metrics.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EncryptionHelperTest {

    @Test
    void decryptGivesBackWhatWasEncryptedWhateverItsLength() throws Exception {
        for (String text : new String[] {"s3cret", "a,b\n1,2\n", "0123456789abcdef0123456789abcdef", "wert ünd ✓"}) {
            byte[] encrypted = EncryptionHelper.encryptData(text);
            assertEquals(0, encrypted.length % Constants.ENC_BLOCK_SIZE, text);
            assertEquals(text, EncryptionHelper.decryptData(encrypted));
        }
    }
}
