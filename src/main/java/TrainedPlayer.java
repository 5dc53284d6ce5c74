/*
 * Plays Othello by keeping its own and the opponent's stones as two 64-bit masks, with square x +
 * 8*y, updating them from each incoming move and from its own reply. init must run first to pick
 * the side and load the starting masks; each doMove then picks a search by the number of stones on
 * the board.
 */
import training.Common;
import training.OneHeuristicScorer;

public class TrainedPlayer implements OthelloPlayer {

    /**
     * Built once with the player and reused by every doMove, which also reads its playTime,
     * deepTime and expScore after a search.
     */
    OneHeuristicScorer scorer = new OneHeuristicScorer(
        "../data/model_54l_final.txt",
        "../data/model_47l_final.txt",
        "../data/model_40l_final.txt",
        "../data/model_35_final.txt");

    private OthelloSide side;
    private OthelloSide opponentSide;
    private String idString;
    private long boardMe;
    private long boardThem;

    @Override
    public void init(OthelloSide newSide) {
        side = newSide;
        if (newSide == OthelloSide.BLACK) {
            opponentSide = OthelloSide.WHITE;
            idString = "[B]";
            boardMe = Common.INIT_BLACK;
            boardThem = Common.INIT_WHITE;
        } else {
            opponentSide = OthelloSide.BLACK;
            idString = "[W]";
            boardMe = Common.INIT_WHITE;
            boardThem = Common.INIT_BLACK;
        }
    }

    @Override
    public Move doMove(Move move, long timeLeft) {
        int res = -1;

        // Register opponent move
        if (move != null) {
            int x = move.getX();
            int y = move.getY();
            int moveNum = x + (8*y);
            boardThem = Common.move(moveNum, boardThem, boardMe);
            // Any square that the opponent's new mask now holds is removed from ours, so the two
            // masks never overlap after flips.
            boardMe &= ~boardThem;
        }

        int popcount = Long.bitCount(boardMe | boardThem);
        if (popcount > 48) {
            // Endgame - solve it!
            long startDeep = System.currentTimeMillis();
            res = scorer.heuristicSolveMove(boardMe, boardThem);
            long endDeep = System.currentTimeMillis();
            System.out.println(idString + "Deeped @ " + popcount + " in " + (endDeep - startDeep));
        } else if (popcount >= 29) {
            // Fixed-depth heuristic search, deeper as the board fills
            long startDeep = System.currentTimeMillis();
            // Depth is 9 for 29 to 38 stones and 10 for 39 to 48, since integer division drops the
            // remainder.
            int depth = 9 + (popcount - 29) / 10;
            res = scorer.heuristicEvalMove(boardMe, boardThem, depth);
            long endDeep = System.currentTimeMillis();
            System.out.println(idString + "Mediumed @ " + popcount + " in " + (endDeep - startDeep));
        } else {
            // Early and mid game
            res = scorer.evalTest2GameMove(boardMe, boardThem, 5, 56);
            System.out.println(idString + "P=" + scorer.playTime + " / D=" + scorer.deepTime);
        }
        System.out.println(idString + "Expecting " + scorer.expScore);
        // A result of -1 means no move was found, and the player answers null.
        if (res == -1) {
            return null;
        }

        // Apply our own move
        boardMe = Common.move(res, boardMe, boardThem);
        boardThem &= ~boardMe;

        // Inverts x + 8*y: square 19 gives x 3, y 2.
        return new Move(res % 8, res / 8);
    }

}
