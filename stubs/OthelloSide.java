// Stand-in for the Othello game host's side type.

public enum OthelloSide {
    BLACK, WHITE
}
