/*
 * Searches a game to its end on two 64-bit occupancy masks from the side to move's view, using
 * Common for move lists, moves and final scores. Each recursion swaps the masks and negates the
 * result. One search returns a score under an alpha-beta window, the other a win/draw/loss value.
 */
package training;

public class Solver {
	static boolean loud=true;
	public static float randomSolvePiece(long boardMe,long boardThem,float alpha,float beta) {
		// A mask of -1 means all 64 squares are filled.
		if((boardMe|boardThem)==-1) return Common.scoreCount(boardMe, boardThem);
		long moveList=Common.getMoveList(boardMe,boardThem);
		if (moveList==0) {
			if (Common.getMoveList(boardThem, boardMe)==0)
				return Common.scoreCount(boardMe,boardThem);
			// Only the mover is stuck, so the turn passes and the window flips.
			return -randomSolvePiece(boardThem,boardMe,-beta,-alpha);
		}
		float b=-1e30f;
		for(int i=0; i<64; i++) if ((moveList&(1l<<i))!=0) {
			long newBoardMe=Common.move(i,boardMe,boardThem);
			// Removes from the opponent every square the mover now holds.
			long newBoardThem=boardThem&~newBoardMe;
			float j=-randomSolvePiece(newBoardThem,newBoardMe,-beta,-alpha);
			if (j>alpha) alpha=j;
			if (j>b) b=j;
			if (beta<=alpha) return b;
		}
		return b;
	}
	/**
	 * Returns as soon as a child is worth 1; otherwise it returns 0 if any child is 0, and -1 if
	 * none is.
	 */
	public static int randomSolveWLD(long boardMe,long boardThem) {
		long moveList=Common.getMoveList(boardMe,boardThem);
		if (moveList==0) {
			if (Common.getMoveList(boardThem, boardMe)==0)
				return Common.scoreWLD(boardMe,boardThem);
			return -randomSolveWLD(boardThem,boardMe);
		}
		boolean drawFound=false;
		for(int i=0; i<64; i++) if ((moveList&(1l<<i))!=0) {
			long newBoardMe=Common.move(i,boardMe,boardThem);
			long newBoardThem=boardThem&~newBoardMe;
			int moveScore=-randomSolveWLD(newBoardThem,newBoardMe);
			if (moveScore==1) return 1;
			if (moveScore==0) drawFound=true;
		}
		return drawFound?0:-1;
	}
}
