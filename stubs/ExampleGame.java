// Stand-in for the Othello game host: one short game between two TrainedPlayer, with no time
// control or display. It keeps the board with training.Common and refuses an illegal move.

import training.Common;

public class ExampleGame {
    public static void main(String[] args) {
        OthelloPlayer[] players = { new TrainedPlayer(), new TrainedPlayer() };
        players[0].init(OthelloSide.BLACK);
        players[1].init(OthelloSide.WHITE);
        // boards[0] is black, boards[1] is white; black moves first.
        long[] boards = { Common.INIT_BLACK, Common.INIT_WHITE };
        Move last = null;
        int passes = 0;
        for (int turn = 0; passes < 2; turn = 1 - turn) {
            last = players[turn].doMove(last, Long.MAX_VALUE);
            String name = turn == 0 ? "BLACK" : "WHITE";
            if (last == null) {
                passes++;
                System.out.println(name + " passes");
                continue;
            }
            passes = 0;
            int square = last.getX() + 8 * last.getY();
            if (!Common.checkMove(square, boards[turn], boards[1 - turn])) {
                throw new IllegalStateException(name + " made an illegal move: " + last.getX() + "," + last.getY());
            }
            boards[turn] = Common.move(square, boards[turn], boards[1 - turn]);
            boards[1 - turn] &= ~boards[turn];
            System.out.println(name + " plays " + last.getX() + "," + last.getY());
        }
        System.out.println("BLACK " + Long.bitCount(boards[0]) + " : WHITE " + Long.bitCount(boards[1]));
    }
}
