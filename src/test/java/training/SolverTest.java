/*
 * Checks the solver on a board where one side must pass. It compares the scorer's chosen endgame
 * move against a full solve of every legal move, and checks that a model file of the wrong length
 * is rejected with a message giving its line count.
 */
package training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;

class SolverTest {

    @Test
    void aSideWithoutMovesPassesAndTheOtherFinishes() {
        // Only (0,0) is empty; me holds (1,0) and them every other square, so only them can play
        // (0,0), flipping (1,0) and filling the board.
        long me = 1L << 1;
        // ~3L clears bits 0 and 1, so them holds the other 62 squares.
        long them = ~3L;
        // Once them plays (0,0) and flips (1,0), me has no discs left, so me scores -64 and them
        // scores +64.
        assertEquals(-64f, Solver.randomSolvePiece(me, them, -100, 100));
        // The WLD solve reports this loss as -1.
        assertEquals(-1, Solver.randomSolveWLD(me, them));
        assertEquals(64f, Solver.randomSolvePiece(them, me, -100, 100));
    }

    @Test
    void endgameMoveHasTheBestSolvedScore() {
        GenerateSamples samples = new GenerateSamples();
        OneHeuristicScorer scorer = samples.refScore;
        samples.rand = new Random(5);
        for (int n = 0; n < 3; n++) {
            // A 54-disc position leaves 10 empty squares, few enough to solve each move fully.
            KnownBoard kb = samples.getRandomGame(54);
            long moves = Common.getMoveList(kb.b, kb.w);
            float best = -1e30f;
            for (int i = 0; i < 64; i++) {
                if ((moves >>> i & 1) != 0) {
                    long me = Common.move(i, kb.b, kb.w);
                    // The value of a move is the negated solve for white to play, after the
                    // flipped discs are removed from white's board.
                    best = Math.max(best, -Solver.randomSolvePiece(kb.w & ~me, me, -100, 100));
                }
            }
            // With no legal move, heuristicSolveMove must return -1.
            if (moves == 0) {
                assertEquals(-1, scorer.heuristicSolveMove(kb.b, kb.w));
            } else {
                assertEquals(best, scorer.solveAfterMove(kb.b, kb.w, scorer.heuristicSolveMove(kb.b, kb.w)));
            }
        }
    }

    @Test
    void loadRefusesAModelOfTheWrongLength() throws IOException {
        Path model = Files.createTempFile(Path.of("."), "model", ".txt");
        try {
            // Three lines where 216513 are expected. The same file is passed for all four models.
            Files.writeString(model, "0.5\n0\n-1\n");
            String file = model.toString();
            RuntimeException e = assertThrows(RuntimeException.class, () -> new OneHeuristicScorer(file, file, file, file));
            assertEquals("Number of lines 3 in file " + file + " does not match expected 216513 variables", e.getMessage());
        } finally {
            Files.delete(model);
        }
    }
}
