/*
 * Checks that a freshly initialised player answers its first turn with a legal move, as either
 * side. Legality is judged by Common's bitboard helpers, so each returned move is first turned
 * into the bit index x + 8*y.
 */
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import training.Common;

class TrainedPlayerTest {

    /**
     * For example, (3,2) maps to 3 + 8*2 = 19.
     */
    private static int square(Move move) {
        return move.getX() + 8 * move.getY();
    }

    @Test
    void blackAnswersTheOpeningWithALegalMove() {
        OthelloPlayer player = new TrainedPlayer();
        player.init(OthelloSide.BLACK);
        // Black opens the game, so there is no opponent move to report and null is passed.
        Move move = player.doMove(null, 60000);
        assertNotNull(move);
        assertTrue(Common.checkMove(square(move), Common.INIT_BLACK, Common.INIT_WHITE));
    }

    @Test
    void whiteAnswersABlackMoveWithALegalMove() {
        OthelloPlayer player = new TrainedPlayer();
        player.init(OthelloSide.WHITE);
        // Black plays (3,2), flipping (3,3).
        long black = Common.move(3 + 8 * 2, Common.INIT_BLACK, Common.INIT_WHITE);
        // Common.move returns only the mover's board, so white's board is rebuilt by removing the
        // flipped discs from it.
        long white = Common.INIT_WHITE & ~black;
        Move move = player.doMove(new Move(3, 2), 60000);
        assertNotNull(move);
        // Legality is checked from white's side, with white as the mover and black as the
        // opponent.
        assertTrue(Common.checkMove(square(move), white, black));
    }
}
