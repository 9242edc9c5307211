/*
 * Derives a key from a password and salt with scrypt. HMAC-SHA256 keyed by the password drives a
 * one-iteration PBKDF2 that expands the salt into p blocks of 128·r bytes. Each block goes through
 * the memory-hard ROMix in place, and a second PBKDF2 over the mixed blocks gives dkLen bytes.
 * ROMix fills a table of n block states, then reads them back in an order the state itself picks.
 * BlockMix chains Salsa20/8 over 64-byte sub-blocks, and blocks move between bytes and ints as
 * little-endian 32-bit words.
 */
package AlvoVik;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scrypt key derivation function of RFC 7914.
 */
final class SCryptKdf {

    /**
     * @param passwd the password
     * @param salt   the salt
     * @param n      the CPU/memory cost, a power of 2
     * @param r      the block size
     * @param p      the parallelization
     * @param dkLen  the length of the derived key in bytes
     * @return the derived key
     */
    static byte[] scrypt(byte[] passwd, byte[] salt, int n, int r, int p, int dkLen) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The password is the HMAC key for both PBKDF2 passes; doFinal resets the Mac after each
        // block, so the one instance serves every block without another init.
        mac.init(new SecretKeySpec(passwd, "HmacSHA256"));

        // b holds p blocks of 128·r bytes; with r = 8 and p = 1 that is 1024 bytes.
        byte[] b = pbkdf2(mac, salt, p * 128 * r);
        int[] x = new int[32 * r];
        // The ROMix table of n block states of 32·r ints each; with n = 16384 and r = 8 that is
        // 4,194,304 ints (16 MiB), allocated once and reused for every block.
        int[] v = new int[32 * r * n];
        for (int i = 0; i < p; i++) {
            int off = i * 128 * r;
            for (int k = 0; k < 32 * r; k++) {
                // Four bytes become one word, lowest byte first.
                x[k] = (b[off + 4 * k] & 0xff) | (b[off + 4 * k + 1] & 0xff) << 8
                        | (b[off + 4 * k + 2] & 0xff) << 16 | (b[off + 4 * k + 3] & 0xff) << 24;
            }
            roMix(x, v, n, r);
            // The mixed words go back into the same slot of b, so the final PBKDF2 sees all p
            // mixed blocks.
            for (int k = 0; k < 32 * r; k++) {
                b[off + 4 * k] = (byte) x[k];
                b[off + 4 * k + 1] = (byte) (x[k] >>> 8);
                b[off + 4 * k + 2] = (byte) (x[k] >>> 16);
                b[off + 4 * k + 3] = (byte) (x[k] >>> 24);
            }
        }
        return pbkdf2(mac, b, dkLen);
    }

    // PBKDF2 with one iteration
    private static byte[] pbkdf2(Mac mac, byte[] salt, int dkLen) {
        int hLen = mac.getMacLength();
        byte[] dk = new byte[dkLen];
        // Block index i starts at 1 and follows the salt as four big-endian bytes; the last block
        // is cut short, so dkLen 40 with SHA-256's 32 bytes takes 32 bytes from block 1 and 8 from
        // block 2.
        for (int i = 1, pos = 0; pos < dkLen; i++, pos += hLen) {
            mac.update(salt);
            mac.update(new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i});
            byte[] t = mac.doFinal();
            System.arraycopy(t, 0, dk, pos, Math.min(hLen, dkLen - pos));
        }
        return dk;
    }

    private static void roMix(int[] x, int[] v, int n, int r) {
        int len = 32 * r;
        int[] y = new int[len];
        for (int i = 0; i < n; i++) {
            // Each state is stored before it is mixed, so v ends up holding the n states X0 to
            // Xn-1.
            System.arraycopy(x, 0, v, i * len, len);
            blockMix(x, y, r);
        }
        for (int i = 0; i < n; i++) {
            // Integerify takes the first word of the last 64-byte sub-block (x[240] when r = 8);
            // masking with n - 1 equals mod n only because n is a power of 2.
            int j = x[(2 * r - 1) * 16] & (n - 1);
            for (int k = 0; k < len; k++) {
                x[k] ^= v[j * len + k];
            }
            blockMix(x, y, r);
        }
    }

    // b = BlockMix(b), y is scratch space
    private static void blockMix(int[] b, int[] y, int r) {
        int[] t = new int[16];
        // t starts as the last sub-block, the chaining value of BlockMix.
        System.arraycopy(b, (2 * r - 1) * 16, t, 0, 16);
        for (int i = 0; i < 2 * r; i++) {
            for (int k = 0; k < 16; k++) {
                t[k] ^= b[i * 16 + k];
            }
            salsa208(t);
            // even blocks go to the first half, odd blocks to the second
            int dest = (i % 2 == 0 ? i / 2 : r + i / 2) * 16;
            // With r = 2, sub-blocks 0, 1, 2 and 3 land at int offsets 0, 32, 16 and 48.
            System.arraycopy(t, 0, y, dest, 16);
        }
        // b is overwritten only after every sub-block is done, since each step still reads b while
        // y is filled.
        System.arraycopy(y, 0, b, 0, 32 * r);
    }

    private static void salsa208(int[] b) {
        int[] x = b.clone();
        // Each pass is a column round then a row round, so four passes make the eight rounds.
        for (int i = 8; i > 0; i -= 2) {
            x[4] ^= Integer.rotateLeft(x[0] + x[12], 7);  x[8] ^= Integer.rotateLeft(x[4] + x[0], 9);
            x[12] ^= Integer.rotateLeft(x[8] + x[4], 13); x[0] ^= Integer.rotateLeft(x[12] + x[8], 18);
            x[9] ^= Integer.rotateLeft(x[5] + x[1], 7);   x[13] ^= Integer.rotateLeft(x[9] + x[5], 9);
            x[1] ^= Integer.rotateLeft(x[13] + x[9], 13); x[5] ^= Integer.rotateLeft(x[1] + x[13], 18);
            x[14] ^= Integer.rotateLeft(x[10] + x[6], 7); x[2] ^= Integer.rotateLeft(x[14] + x[10], 9);
            x[6] ^= Integer.rotateLeft(x[2] + x[14], 13); x[10] ^= Integer.rotateLeft(x[6] + x[2], 18);
            x[3] ^= Integer.rotateLeft(x[15] + x[11], 7); x[7] ^= Integer.rotateLeft(x[3] + x[15], 9);
            x[11] ^= Integer.rotateLeft(x[7] + x[3], 13); x[15] ^= Integer.rotateLeft(x[11] + x[7], 18);
            x[1] ^= Integer.rotateLeft(x[0] + x[3], 7);   x[2] ^= Integer.rotateLeft(x[1] + x[0], 9);
            x[3] ^= Integer.rotateLeft(x[2] + x[1], 13);  x[0] ^= Integer.rotateLeft(x[3] + x[2], 18);
            x[6] ^= Integer.rotateLeft(x[5] + x[4], 7);   x[7] ^= Integer.rotateLeft(x[6] + x[5], 9);
            x[4] ^= Integer.rotateLeft(x[7] + x[6], 13);  x[5] ^= Integer.rotateLeft(x[4] + x[7], 18);
            x[11] ^= Integer.rotateLeft(x[10] + x[9], 7); x[8] ^= Integer.rotateLeft(x[11] + x[10], 9);
            x[9] ^= Integer.rotateLeft(x[8] + x[11], 13); x[10] ^= Integer.rotateLeft(x[9] + x[8], 18);
            x[12] ^= Integer.rotateLeft(x[15] + x[14], 7); x[13] ^= Integer.rotateLeft(x[12] + x[15], 9);
            x[14] ^= Integer.rotateLeft(x[13] + x[12], 13); x[15] ^= Integer.rotateLeft(x[14] + x[13], 18);
        }
        // Adding the input words back uses int addition, which wraps like the 32-bit modular sum.
        for (int i = 0; i < 16; i++) {
            b[i] += x[i];
        }
    }
}
