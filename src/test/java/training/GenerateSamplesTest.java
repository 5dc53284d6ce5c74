package training;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
}
