// Stand-in for the Othello game host's player interface: the host loads a player through it.

public interface OthelloPlayer {
    void init(OthelloSide side);

    /** Receives the opponent's last move (null after a pass) and returns this player's, or null to pass. */
    Move doMove(Move opponentsMove, long millisLeft);
}
