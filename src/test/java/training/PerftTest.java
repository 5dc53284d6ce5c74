/*
 * Counts the positions reached in 9 plies from the start with both generators. Both must give
 * 3005288, and the new one must also record 24 passes.
 */
package training;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PerftTest {

    @Test
    void newAndOldGeneratorsGiveTheKnownCountAtDepth9() {
        // Depth 9 is the first with passes in it.
        training.Test perft = new training.Test();
        assertEquals(3005288, perft.perft(9, Common.INIT_BLACK, Common.INIT_WHITE));
        assertEquals(24, perft.passes);
        assertEquals(3005288, perft.perftOld(9, Common.INIT_BLACK, Common.INIT_WHITE));
    }
}
