/*
 * Drives the optimiser through its static state. A one-time setup fills the sample tables from a
 * random hidden weight table plus noise. The tests then compare the two error functions, check
 * that conjugate gradient cuts the error, and round-trip the parameters through a file. All tests
 * share params and the threads opened in setup, so a value one test sets stays visible to the
 * others.
 */
package training;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OptimizeSparseTest {

    /** Fills the samples from a hidden table of weights plus noise, as main's loading would. */
    @BeforeAll
    static void loadSamples() {
        Random rand = new Random(9);
        double[] hidden = new double[OptimizeSparse.NPARAM];
        for (int p = 0; p < hidden.length; p++) {
            hidden[p] = rand.nextGaussian();
        }
        for (int t = 0; t < OptimizeSparse.N_SAMPLE; t++) {
            // Each score starts as standard Gaussian noise, so even the hidden weights leave some
            // error.
            double score = rand.nextGaussian();
            for (int j = 0; j < OptimizeSparse.FEATURE_COUNT; j++) {
                // A sample may draw the same parameter twice, and then its hidden weight is added
                // twice.
                int p = rand.nextInt(OptimizeSparse.NPARAM);
                OptimizeSparse.featureIndices[t][j] = p;
                score += hidden[p];
            }
            OptimizeSparse.scores[t] = score;
        }
        OptimizeSparse.params = new double[OptimizeSparse.NPARAM];
        // Called last, once the sample tables and a zeroed params exist.
        OptimizeSparse.openThreads();
    }

    @Test
    void scoreMultiIsTheSummedSquaredError() {
        OptimizeSparse.params[3] = 0.5;
        // The tolerance is one millionth of the error itself, not a fixed amount.
        assertEquals(OptimizeSparse.score(), OptimizeSparse.scoreMulti(), 1e-6 * OptimizeSparse.score());
    }

    @Test
    void conjugateGradientLowersTheError() {
        double before = OptimizeSparse.scoreMulti();
        OptimizeSparse.doNonlinearConjGradient(5, 3);
        // Requires a drop of at least ten percent, not just any decrease.
        assertTrue(OptimizeSparse.scoreMulti() < 0.9 * before);
    }

    @Test
    void savedParamsLoadBack() throws IOException {
        // Created in the working directory, not the system temp folder.
        Path file = Files.createTempFile(Path.of("."), "params", ".txt");
        // loadName and destName are shared statics, so their values are kept here and restored in
        // finally.
        String loadName = OptimizeSparse.loadName;
        String destName = OptimizeSparse.destName;
        try {
            // A small negative value with an exponent checks that the text format keeps both sign
            // and precision.
            OptimizeSparse.params[7] = -1.25e-3;
            double[] saved = OptimizeSparse.params.clone();
            OptimizeSparse.destName = file.toString();
            OptimizeSparse.saveParams(OptimizeSparse.params);
            OptimizeSparse.loadName = file.toString();
            OptimizeSparse.params = new double[OptimizeSparse.NPARAM];
            OptimizeSparse.loadParams();
            assertArrayEquals(saved, OptimizeSparse.params);
        } finally {
            OptimizeSparse.loadName = loadName;
            OptimizeSparse.destName = destName;
            Files.delete(file);
        }
    }
}
