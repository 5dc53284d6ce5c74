package training;

/**
 * Class for constructing symmetric hashCodes.<br>
 * Hash codes and equality checks of bitboards are made invariant under the
 * board's eight symmetries (reflections and rotations): the hash sums a
 * non-commutative hash of each of the eight images of the position.
 */
public class HashSymm {
    static int hash(long me, long them) {
         // Each half is reduced by its own modulus, and the moduli differ for me and them, so
         // swapping the two boards changes the hash.
         long meHash = ((me & 0xffffffffL)<<32) % 2046473557 + (me & ~0xffffffffL) % 1945463473;
        long themHash = ((them & 0xffffffffL)<<32) % 1844453357 + (them & ~0xffffffffL) % 1743443267;
        return (int)meHash + (int)themHash;
    }
    static int nonCommHash(long me, long them) {
        int commHash = hash(me, them);
        // Mixes the hash nonlinearly. int overflow simply wraps.
        return commHash*commHash*2 + commHash;
    }

    static final int vReflect[] = new int[65536];
    static final int hReflect[] = new int[65536];
    static final long dReflect[] = new long[65536];
    static final long ccwRotate[] = new long[65536];
    static {
        // vertical reflection table
        for (int i = 0; i < 65536; ++i)
            vReflect[i] = (i&255)<<8 | i>>8;
        // horizontal reflection base
        for (int i = 0; i < 256; ++i)
            for (int j = 0; j < 8; ++j) {
                hReflect[i] <<= 1;
                hReflect[i] |= 1&(i>>j);
            }
        // Entries above 255 are built from entries 0-255, which must be filled first. Each byte is
        // reversed in place, e.g. 0x0180 becomes 0x8001.
        for (int i = 256; i < 65536; ++i)
            hReflect[i] = hReflect[i&255] | (hReflect[i>>8]<<8);
        // diagonal reflection base
        for (int i = 0; i < 256; ++i) {
            for (int j = 0; j < 8; ++j) {
                // Bit j of a row goes to bit 8j, turning the row into column 0. The second byte
                // lands in column 1.
                dReflect[i] |= (1L&(i>>j))<<(8*j);
            }
        }
        for (int i = 256; i < 65536; ++i)
            dReflect[i] = dReflect[i&255] | (dReflect[i>>8]<<1);

        // ccw90 rotate base
        for (int i = 0; i < 256; ++i) {
            for (int j = 0; j < 8; ++j) {
                // After eight shifts, bit j ends at bit 8*(7-j), e.g. bit 0 at bit 56.
                ccwRotate[i] <<= 8;
                ccwRotate[i] |= 1&(i>>j);
            }
        }
        for (int i = 256; i < 65536; ++i)
            ccwRotate[i] = ccwRotate[i&255] | (ccwRotate[i>>8]<<1);
    }
    // vertical flip
    static long vImg(long board) { return Long.reverseBytes(board); }
    // horizontal flip
    static long hImg(long board) { return Long.reverse(board); }
    // top-left->bottom-right diagonal flip
    static long diagRow(long board, int line) {
        // Selects column line as bits 8k. The multiply moves bit 8k to bit 56+k with no carries,
        // e.g. bits 0 and 16 give 5 after >>> 56, and the gathered byte becomes row line.
        return ((board >>> line) & 0x0101010101010101L) * 0x0102040810204080L >>> 56 << (8*line);
    }
    static long diagImg(long board) {
        return diagRow(board, 0)
            |  diagRow(board, 1)
            |  diagRow(board, 2)
            |  diagRow(board, 3)
            |  diagRow(board, 4)
            |  diagRow(board, 5)
            |  diagRow(board, 6)
            |  diagRow(board, 7);
    }
    // rotate 90 degrees counter clock-wise
    static long ccwImg(long board) {
        // Each 16-bit slice holds two rows, so slice k is shifted 2k columns.
        return (ccwRotate[(int)board&65535] << 0)
            |  (ccwRotate[(int)(board>>>16)&65535] << 2)
            |  (ccwRotate[(int)(board>>>32)&65535] << 4)
            |  (ccwRotate[(int)(board>>>48)&65535] << 6);
    }
    // rotate 90 degrees clock wise
    static long cwImg(long board) { return diagImg(vImg(board)); }
    // rotate 180 degree
    static long invImg(long board) { return hImg(vImg(board)); }
    // top-right->bottom-left diagonal flip
    static long diag2Img(long board) { return ccwImg(vImg(board)); }
    /**
     * Addition is order-independent, so two positions whose eight images form the same set get the
     * same hash.
     */
    static int hashSymmetric(long boardMe, long boardThem) {
        return nonCommHash(boardMe, boardThem)
            +  nonCommHash(vImg(boardMe), vImg(boardThem))
            +  nonCommHash(hImg(boardMe), hImg(boardThem))
            +  nonCommHash(diagImg(boardMe), diagImg(boardThem))
            +  nonCommHash(ccwImg(boardMe), ccwImg(boardThem))
            +  nonCommHash(cwImg(boardMe), cwImg(boardThem))
            +  nonCommHash(invImg(boardMe), invImg(boardThem))
            +  nonCommHash(diag2Img(boardMe), diag2Img(boardThem));
    }
    /**
     * Tests one position against all eight images of the other, each image applied to both
     * bitboards.
     */
    static boolean equalsSymmetric(long meA, long themA, long meB, long themB) {
        if ((meA == meB && themA == themB)
            || (meA == vImg(meB) && themA == vImg(themB))
            || (meA == hImg(meB) && themA == hImg(themB))
            || (meA == diagImg(meB) && themA == diagImg(themB))
            || (meA == ccwImg(meB) && themA == ccwImg(themB))
            || (meA == cwImg(meB) && themA == cwImg(themB))
            || (meA == invImg(meB) && themA == invImg(themB))
            || (meA == diag2Img(meB) && themA == diag2Img(themB))) {
            return true;
        }
        return false;
    }
}
