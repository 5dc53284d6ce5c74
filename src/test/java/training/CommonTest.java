/*
 * Compares Common's move generator and disc flipper against the older versions on random
 * positions, and pins down edge cases with hand-built boards. Bit x + 8*y is square (x,y). me and
 * them are the mover's and the opponent's discs, and move returns the mover's new board.
 */
package training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class CommonTest {

    private static long bit(int x, int y) {
        return 1L << (x + 8 * y);
    }

    @Test
    void moveAndMoveListAgreeWithTheOldGenerator() {
        // A fixed seed makes the 20000 positions repeatable.
        Random rand = new Random(42);
        for (int n = 0; n < 20000; n++) {
            // Sparse, half and dense boards in turn.
            long occupied = n % 3 == 0 ? rand.nextLong() & rand.nextLong()
                : n % 3 == 1 ? rand.nextLong() : rand.nextLong() | rand.nextLong();
            // them is a subset of occupied and me is the rest, so the two boards never overlap.
            long them = rand.nextLong() & occupied;
            long me = occupied & ~them;
            long moves = Common.getMoveList(me, them);
            assertEquals(Common.getMoveListOld(me, them), moves);
            for (int i = 0; i < 64; i++) {
                // Flips are compared only on squares the generator reports as legal.
                if ((moves >>> i & 1) != 0) {
                    assertEquals(Common.moveOld(i, me, them), Common.move(i, me, them));
                }
            }
        }
    }

    @Test
    void runsDoNotWrapAroundTheEdges() {
        // (7,0) then (0,1), (1,1) follow each other in bit order, but are not a line on the board.
        long me = bit(1, 1);
        long them = bit(0, 1);
        assertFalse(Common.checkMove(7, me, them));
        // When a placement flips nothing, move still sets the placed bit, so the result is me plus
        // square 7.
        assertEquals(me | bit(7, 0), Common.move(7, me, them));
        // The same holds for the x-1 step from column 0 and for the diagonals.
        assertFalse(Common.checkMove(8, bit(6, 0), bit(7, 0)));
        // Square 8 is (0,1). Its x-1 neighbour in bit order is (7,0), which must not count as
        // adjacent.
        assertEquals(bit(6, 0) | bit(0, 1), Common.move(8, bit(6, 0), bit(7, 0)));
        assertFalse(Common.checkMove(7, bit(1, 3), bit(0, 2)));
        assertEquals(bit(1, 3) | bit(7, 0), Common.move(7, bit(1, 3), bit(0, 2)));
        // Along the edges themselves runs are flipped, up to the corner.
        long edge = Common.move(7 + 8 * 7, bit(7, 0), bit(7, 1) | bit(7, 2) | bit(7, 3) | bit(7, 4) | bit(7, 5) | bit(7, 6));
        // Playing (7,7) flips the six opponent discs between it and (7,0), filling column 7.
        assertEquals(0x8080808080808080L, edge);
        assertTrue(Common.checkMove(0, bit(0, 7), 0x0001010101010100L));
        assertEquals(0x0101010101010101L, Common.move(0, bit(0, 7), 0x0001010101010100L));
    }

    @Test
    void moveRefusesAnOccupiedSquare() {
        // Square 27, (3,3), is taken in the starting position.
        assertThrows(RuntimeException.class, () -> Common.move(27, Common.INIT_BLACK, Common.INIT_WHITE));
        assertFalse(Common.checkMove(27, Common.INIT_BLACK, Common.INIT_WHITE));
    }
}
