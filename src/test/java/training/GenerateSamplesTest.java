package training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GenerateSamplesTest {

    /** Collects sample lines and stops the endless run after the second one. */
    static class StopAfterTwo extends PrintStream {
        final List<String> lines = new ArrayList<>();

        StopAfterTwo() {
            super(OutputStream.nullOutputStream());
        }

        @Override
        public void println(String line) {
            lines.add(line);
            if (lines.size() == 2) {
                throw new IllegalStateException("enough samples");
            }
        }
    }

    @Test
    void mainWritesSampleLinesOf104FeatureTermsAndAScore() {
        PrintStream out = System.out;
        StopAfterTwo samples = new StopAfterTwo();
        System.setOut(samples);
        try {
            assertThrows(IllegalStateException.class, () -> GenerateSamples.main(new String[0]));
        } finally {
            System.setOut(out);
        }
        for (String line : samples.lines) {
            String[] parts = line.split(",");
            assertEquals(2, parts.length, line);
            assertEquals(104, parts[0].split("\\+").length, line);
            Float.parseFloat(parts[1]);
        }
    }

    @Test
    void gamesStopAtTheAskedDiscCount() {
        GenerateSamples samples = new GenerateSamples();
        // An odd count ends after a black move, an even one after a white move.
        for (int pieces : new int[] {35, 36}) {
            KnownBoard lousy = samples.getLousyGame(pieces);
            KnownBoard random = samples.getRandomGame(pieces);
            assertEquals(pieces, Long.bitCount(lousy.b | lousy.w));
            assertEquals(pieces, Long.bitCount(random.b | random.w));
            assertEquals(0, lousy.b & lousy.w);
            assertEquals(0, random.b & random.w);
        }
    }

    @Test
    void knownBoardsAreEqualUnderOneSymmetryOfBothBoards() {
        // A half turn maps squares 0 and 1 to 63 and 62. Every symmetry that maps 0 to 63 moves 1,
        // so black on 63 with white on 1 is another position.
        KnownBoard board = new KnownBoard(1L, 2L);
        KnownBoard turned = new KnownBoard(1L << 63, 1L << 62);
        assertEquals(board, turned);
        assertEquals(board.hashCode(), turned.hashCode());
        assertNotEquals(board, new KnownBoard(1L << 63, 2L));
        // A full column and its mirror image are the same position.
        long column = 0x0101010101010101L;
        KnownBoard full = new KnownBoard(column, 2L);
        assertEquals(full.hashCode(), new KnownBoard(Long.reverse(column), Long.reverse(2L)).hashCode());
    }
}
