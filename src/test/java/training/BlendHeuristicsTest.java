/*
 * Writes two short model files in the working directory under fixed names and runs the blender. It
 * then checks that each output line averages only the inputs that hold a value at that position.
 */
package training;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlendHeuristicsTest {

    @Test
    void eachSlotIsTheMeanOfTheFilesThatHoldIt() throws IOException {
        Path small = Path.of("model_svd_small.txt");
        Path big = Path.of("model_svd_big_145.txt");
        Path merge = Path.of("model_svd_merge.txt");
        try {
            Files.write(small, List.of("0.2", "0.2", "0.2"));
            Files.write(big, List.of("0.6"));
            BlendHeuristics.main(new String[0]);
            List<String> merged = Files.readAllLines(merge);
            // The merged file has 216513 lines even though both inputs are far shorter.
            assertEquals(216513, merged.size());
            assertEquals(0.4, Double.parseDouble(merged.get(0)), 1e-12);
            assertEquals(0.2, Double.parseDouble(merged.get(1)), 1e-12);
        } finally {
            // The three files are removed even when an assertion fails.
            Files.deleteIfExists(small);
            Files.deleteIfExists(big);
            Files.deleteIfExists(merge);
        }
    }
}
