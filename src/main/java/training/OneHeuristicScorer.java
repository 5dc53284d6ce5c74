/*
 * Scores positions of a two-player game on a 64-square board held as two bitboards (side to move,
 * opponent), and picks moves by negamax alpha-beta search in which each recursive call swaps the
 * boards and negates the result. Four weight tables read from files feed Features.getFeatureScore,
 * and dumbHeuristic and evalHeuristic choose or blend one by the count of occupied squares.
 * priorityHeuristic orders candidate moves and spends more effort at greater depth. findBestMove
 * runs the root loop with a ScorerInterface callback that each *Move wrapper binds to one search
 * variant; it leaves its best score in expScore, while playouts add elapsed milliseconds to
 * playTime and deepTime.
 */
package training;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class OneHeuristicScorer {
	/**
	 * Weight tables passed to Features.getFeatureScore; the constructor fills each with exactly
	 * 216513 values, and the evaluators pick among them by occupied-square count, for example
	 * evalHeuristic uses heuristicParams35 alone below 37 occupied squares.
	 */
	public float[] heuristicParams54;
	public float[] heuristicParams47x;
	public float[] heuristicParams40;
	public float[] heuristicParams35;
	static final int _3TO8 = 6561;
	/**
	 * Loads all four tables eagerly, in argument order, so an unreadable or wrongly sized file
	 * aborts construction with a RuntimeException before the scorer can be used.
	 */
	public OneHeuristicScorer(String file54, String file47x, String file40, String file35) {
		heuristicParams54 = new float[216513];
		load(file54, heuristicParams54);
		heuristicParams47x = new float[216513];
		load(file47x, heuristicParams47x);
		heuristicParams40 = new float[216513];
		load(file40, heuristicParams40);
		heuristicParams35 = new float[216513];
		load(file35, heuristicParams35);
	}
	/**
	 * Reads one float per line into dest starting at index 0, counting nonzero values for the log
	 * line written to standard error.
	 */
	void load(String file, float[] dest) {
		int features = 0;
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			int i = 0;
			String line;
			while (true) 
			{
				// readLine returns null only at end of file, which is the loop's sole exit.
				if ((line = br.readLine()) == null) break;
				// A line that is not a number makes Float.valueOf throw NumberFormatException,
				// which is not an IOException and so passes through the catch below uncaught.
				float val = Float.valueOf(line);
				// A file with more than 216513 lines fails here with
				// ArrayIndexOutOfBoundsException before the count check is reached.
				dest[i] = val;
				if (val != 0) features++;
				i++;
			}
			System.err.println((features) + " nonzero features loaded from " + file);
			// Too few lines are caught here; a file of 216000 lines, for example, leaves the tail
			// of dest at 0 and is rejected.
			if(i != 216513)
			{
				throw new RuntimeException("Number of lines " + i + " in file " + file + " does not match expected " + 216513 + " variables");
			}
		}
		catch(IOException e)
		{
			// Wraps the checked IOException so the constructor needs no throws clause.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Cheap single-table estimate from the mover's point of view, chosen by occupied squares;
	 * priorityHeuristic uses it at depth 3 and heuristicTestGame at the end of its playouts.
	 */
	public float dumbHeuristic(long boardMe, long boardThem) {
		//try to estimate the utility of the board position
		int popcount = Long.bitCount(boardMe | boardThem);
		// With 59 or more squares filled the raw count from Common.scoreCount stands in for the
		// table.
		if(popcount >= 59) {
			return Common.scoreCount(boardMe, boardThem);
		}
		else if(popcount >= 57) {
			float scoreA = Features.getFeatureScore(boardMe, boardThem, heuristicParams54, false);
			float scoreB = Common.scoreCount(boardMe, boardThem);
			// Weighted mean giving the count 0.4 of the table's weight; scoreA = 10 and scoreB = 3
			// give (10 + 1.2) / 1.4 = 8.0.
			return (scoreA + scoreB*0.4f)/1.4f;
		}
		else if(popcount >= 51) {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams54, false);
		}
		else if(popcount >= 43) {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams47x, false);
		}
		else if(popcount >= 37) {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams40, false);
		}
		else {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams35, false);
		}
	}
	/**
	 * Static evaluation that hands off to Solver.randomSolvePiece with the caller's alpha and beta
	 * from 61 squares up, and otherwise uses one table or a linear blend of two neighbouring
	 * tables so the score shifts gradually as the board fills.
	 */
	public float evalHeuristic(long boardMe, long boardThem, float alpha, float beta) {
		int popcount = Long.bitCount(boardMe | boardThem);
		if(popcount >= 61) {
			return Solver.randomSolvePiece(boardMe, boardThem, alpha, beta);
		}
		else if(popcount >= 54) {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams54, false);
		}
		else if(popcount >= 49) {
			float scoreA = Features.getFeatureScore(boardMe, boardThem, heuristicParams47x, false);
			float scoreB = Features.getFeatureScore(boardMe, boardThem, heuristicParams54, false);
			// The two weights always sum to 1: at popcount 51 each table gets (51-48)/6 = 0.5, and
			// at 49 params54 gets 1/6 and params47x 5/6; at 54 the branch above takes over with
			// params54 alone.
			return (popcount-48.0f)/6.0f*scoreB + (54.0f-popcount)/6.0f*scoreA;
		}
		else if(popcount >= 47) {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams47x, false);
		}
		else if(popcount >= 41) {
			float scoreA = Features.getFeatureScore(boardMe, boardThem, heuristicParams40, false);
			float scoreB = Features.getFeatureScore(boardMe, boardThem, heuristicParams47x, false);
			// Same blend over 41 to 46 squares; popcount 44, for example, gives 4/7 of params47x
			// and 3/7 of params40.
			return (popcount-40.0f)/7.0f*scoreB + (47.0f-popcount)/7.0f*scoreA;
		}
		else if(popcount >= 39) {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams40, false);
		}
		else if(popcount >= 37) {
			float scoreA = Features.getFeatureScore(boardMe, boardThem, heuristicParams35, false);
			float scoreB = Features.getFeatureScore(boardMe, boardThem, heuristicParams40, false);
			// Only 37 and 38 reach here: 37 gives 1/3 of params40 and 2/3 of params35, and 38
			// gives 2/3 and 1/3.
			return (popcount-36.0f)/3.0f*scoreB + (39.0f-popcount)/3.0f*scoreA;
		}
		else {
			return Features.getFeatureScore(boardMe, boardThem, heuristicParams35, false);
		}
	}
	/**
	 * Move-ordering score whose cost grows with depth; at depth 2 or less every move scores 0, so
	 * the ordering loops keep the lowest-indexed legal move, and depths 6, 7 and 8 or more run
	 * heuristicEvalPiece with 1, 2 and 3 plies over a full window.
	 */
	public float priorityHeuristic(long boardMe, long boardThem, int depth) {
		if(depth <= 2) return 0;
		else if(depth <= 3) return dumbHeuristic(boardMe, boardThem);
		else if(depth <= 5) return evalHeuristic(boardMe, boardThem, -1e30f, 1e30f);
		else if(depth <= 6) return heuristicEvalPiece(boardMe, boardThem, -1e30f, 1e30f, 1);
		else if(depth <= 7) return heuristicEvalPiece(boardMe, boardThem, -1e30f, 1e30f, 2);
		else return heuristicEvalPiece(boardMe, boardThem, -1e30f, 1e30f, 3);
	}
	
	/**
	 * Best root score from the latest findBestMove call; it is set to 1337.0f on entry and stays
	 * there when the side to move has no legal move.
	 */
	public float expScore = 0.0f;
	/**
	 * Picks a first move with priorityHeuristic when depth exceeds 1, then scores each legal move
	 * with eval on the swapped boards and returns the index 0-63 of the highest score, ties going
	 * to the move tried first; eval gets depth-1 and a fixed window of -1e10 to 1e10.
	 */
	public int findBestMove(long boardMe, long boardThem, int depth, ScorerInterface eval) {
		//return the location to move at
		//must be a valid move
		
		expScore = 1337.0f;
		long moveList = Common.getMoveList(boardMe, boardThem);
		// -1 signals a pass; the playout loops test for it to swap turns without moving.
		if(moveList == 0) return -1;
		
		int bestMove = 0;
		//order the moves by a priority function
		if(depth > 1) {
			float bestHeur = -1e30f;
			for(int i = 0; i < 64; i++) {
				if((moveList & (1L << i)) != 0) {
					long newBoardMe = Common.move(i, boardMe, boardThem);
					// Squares the mover owns after Common.move are cleared from the opponent's
					// bitboard, so the two boards never overlap.
					long newBoardThem = boardThem & (~newBoardMe);
					float score = -priorityHeuristic(newBoardThem, newBoardMe, depth);
					if(score > bestHeur)
					{
						bestMove = i;
						bestHeur = score;
					}
				}
			}
		}
		else {
			bestMove = 0;
		}
		
		float b = -1e30f;
		float alpha = -1e30f;
		float beta = 1e30f;
		int bestResult = 0;

		for(int i = 0; i < 64; i++) {
			// Starts at bestMove and wraps, so bestMove 40 visits 40 through 63 and then 0 through
			// 39.
			int moveI = (i + bestMove) % 64;
			if((moveList & (1L << moveI)) != 0) {
				long newBoardMe = Common.move(moveI, boardMe, boardThem);
				long newBoardThem = boardThem & (~newBoardMe);
				// Negated because eval scores the child from the opponent's side.
				float j = -eval.eval(newBoardThem, newBoardMe, -1e10f, 1e10f, depth-1);
				if(j > alpha) alpha = j;
				if(j > b) {
					b = j;
					bestResult = moveI;
				}
				if(beta <= alpha) {
					break;
				}
			}
		}
		// Left at -1e30 only if every move scored at or below that value.
		expScore = b;
		return bestResult;
	}
	/**
	 * Searches to game end from the mover's point of view, handing off to Solver.randomSolvePiece
	 * once 59 or more squares are filled; a pass recurses on swapped boards with the window
	 * negated, and two passes in a row return the final count.
	 */
	public float heuristicSolvePiece(long boardMe, long boardThem, float alpha, float beta) {
		//returned number is from the point of view of the player to move
		int popcount = Long.bitCount(boardMe | boardThem);
        if(popcount >= 59) {
        	return Solver.randomSolvePiece(boardMe, boardThem, alpha, beta);
        }
        long moveList = Common.getMoveList(boardMe, boardThem);

        //no valid move for me
        if(moveList == 0) {
            //the opponent has no valid move either
            if (Common.getMoveList(boardThem, boardMe) == 0) {
            	//2 passes in a row means game end
                return Common.scoreCount(boardMe, boardThem);
            }
            else {
                //I might not have a valid move, but the opponent does
                return -heuristicSolvePiece(boardThem, boardMe, -beta, -alpha);
            }
        }
        
        // With exactly one legal move its index is the trailing-zero count, so the position
        // resolves by one direct recursion with no loop.
        if(Long.bitCount(moveList) == 1) {
        	int move = Long.numberOfTrailingZeros(moveList);
        	long newBoardMe = Common.move(move, boardMe, boardThem);
			long newBoardThem = boardThem & (~newBoardMe);
        	return -heuristicSolvePiece(newBoardThem, newBoardMe, -beta, -alpha);
        }
		
        int bestMove = 0;
        //find the best move by a priority function
        float bestHeur = -1e30f;
        for(int i = 0; i < 64; i++) {
        	if((moveList & (1L << i)) != 0) {
        		long newBoardMe = Common.move(i, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float score = -priorityHeuristic(newBoardThem, newBoardMe, 64 - popcount);
        		if(score > bestHeur)
        		{
        			bestMove = i;
        			bestHeur = score;
        		}
        	}
        }
        int currShift = -1;
        
        float b = -1e30f;
        // Visits moves lowest index first: each step shifts past the next set bit and adds that
        // distance to currShift, so bits 2 and 5 give shifts of 3 and 3 and currShift values 2
        // then 5.
        while(moveList != 0) {
        	//pop out the next move in the generator
        	int shift = Long.numberOfTrailingZeros(moveList) + 1;
        	moveList >>>= shift;
        	currShift += shift;
        	long newBoardMe = Common.move(currShift, boardMe, boardThem);
			long newBoardThem = boardThem & (~newBoardMe);
			float j = -heuristicSolvePiece(newBoardThem, newBoardMe, -beta, -alpha);
			// Once a child's score lifts alpha to beta the remaining moves are skipped and b,
			// which may exceed beta, is returned.
			if(j > alpha) alpha = j;
			if(j > b)
				b = j;
			if(beta <= alpha)
				break;
        }
        return b;
	}
	/**
	 * Body matches heuristicSolvePiece, and each of its recursive calls goes to
	 * heuristicSolvePiece, so only the top node runs through this method.
	 */
	public float heuristicSolvePieceOld(long boardMe, long boardThem, float alpha, float beta) {
		//returned number is from the point of view of the player to move
		int popcount = Long.bitCount(boardMe | boardThem);
        if(popcount >= 59) {
        	return Solver.randomSolvePiece(boardMe, boardThem, alpha, beta);
        }
        long moveList = Common.getMoveList(boardMe, boardThem);

        //no valid move for me
        if(moveList == 0) {
            //the opponent has no valid move either
            if (Common.getMoveList(boardThem, boardMe) == 0) {
            	//2 passes in a row means game end
                return Common.scoreCount(boardMe, boardThem);
            }
            else {
                //I might not have a valid move, but the opponent does
                return -heuristicSolvePiece(boardThem, boardMe, -beta, -alpha);
            }
        }
        
        if(Long.bitCount(moveList) == 1) {
        	int move = Long.numberOfTrailingZeros(moveList);
        	long newBoardMe = Common.move(move, boardMe, boardThem);
			long newBoardThem = boardThem & (~newBoardMe);
        	return -heuristicSolvePiece(newBoardThem, newBoardMe, -beta, -alpha);
        }
		
        int bestMove = 0;
        //find the best move by a priority function
        float bestHeur = -1e30f;
        for(int i = 0; i < 64; i++) {
        	if((moveList & (1L << i)) != 0) {
        		long newBoardMe = Common.move(i, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float score = -priorityHeuristic(newBoardThem, newBoardMe, 64 - popcount);
        		if(score > bestHeur)
        		{
        			bestMove = i;
        			bestHeur = score;
        		}
        	}
        }
        int currShift = -1;
        
        float b = -1e30f;
        while(moveList != 0) {
        	//pop out the next move in the generator
        	int shift = Long.numberOfTrailingZeros(moveList) + 1;
        	moveList >>>= shift;
        	currShift += shift;
        	long newBoardMe = Common.move(currShift, boardMe, boardThem);
			long newBoardThem = boardThem & (~newBoardMe);
			float j = -heuristicSolvePiece(newBoardThem, newBoardMe, -beta, -alpha);
			if(j > alpha) alpha = j;
			if(j > b)
				b = j;
			if(beta <= alpha)
				break;
        }
        return b;
	}
	/**
	 * Depth 100 makes findBestMove order root moves with priorityHeuristic's deepest tier, a 3-ply
	 * heuristicEvalPiece; the lambda ignores depth and searches each child to the end.
	 */
	public int heuristicSolveMove(long boardMe, long boardThem) {
		return findBestMove(boardMe, boardThem, 100, (me, them, alpha, beta, depth) -> heuristicSolvePiece(me, them, alpha, beta));
	}
	/**
	 * As heuristicSolveMove, but each root child is searched through heuristicSolvePieceOld.
	 */
	public int heuristicSolveMoveOld(long boardMe, long boardThem) {
		return findBestMove(boardMe, boardThem, 100, (me, them, alpha, beta, depth) -> heuristicSolvePieceOld(me, them, alpha, beta));
	}
	/**
	 * Value of playing firstMove, from the original mover's point of view, found by negating the
	 * search of the reply position over a -1e10 to 1e10 window.
	 */
	public float solveAfterMove(long boardMe, long boardThem, int firstMove) {
		long newBoardMe = Common.move(firstMove, boardMe, boardThem);
		long newBoardThem = boardThem & (~newBoardMe);
		return -heuristicSolvePiece(newBoardThem, newBoardMe, -1e10f, 1e10f);
	}

	/**
	 * Depth-limited negamax that falls back to evalHeuristic at the horizon, ranks moves with
	 * priorityHeuristic at the same depth, and searches the top-ranked move first.
	 */
	public float heuristicEvalPiece(long boardMe, long boardThem, float alpha, float beta, int depth) {
        //returned number is from the point of view of the player to move
        int popcount = Long.bitCount(boardMe | boardThem);
        // Depth is capped at the number of empty squares; 60 filled with depth 6 gives depth 4.
        if(popcount + depth > 64) depth = 64 - popcount;
        // The horizon score receives the caller's window, which evalHeuristic uses only when it
        // hands off to the solver at 61 or more squares.
        if(depth <= 0) {
        	return evalHeuristic(boardMe, boardThem, alpha, beta);
        }
        
        long moveList = Common.getMoveList(boardMe, boardThem);
        //no valid move for me
        if(moveList == 0) {
        	//the opponent has no valid move either
            if (Common.getMoveList(boardThem, boardMe) == 0) {
            	//2 passes in a row means game end
            	return Common.scoreCount(boardMe, boardThem);
            }
            else {
            	//I might not have a valid move, but the opponent does
                return -heuristicEvalPiece(boardThem, boardMe, -beta, -alpha, depth - 1);
            }
        }
		
        int bestMove = 0;
        //find the best move by a priority function
        float bestHeur = -1e30f;
        int currShift0 = -1;
        long moveList0 = moveList;
        while(moveList0 != 0) {
            //pop out the next move in the generator
            int shift = Long.numberOfTrailingZeros(moveList0);
            // Done as two shifts because a single shift by ntz + 1 would be 64 when bit 63 is
            // next, and Java masks long shift counts to 6 bits, turning it into a shift by 0.
            moveList0 = moveList0 >>> shift >>> 1;
            currShift0 += shift + 1;
        	long newBoardMe = Common.move(currShift0, boardMe, boardThem);
			long newBoardThem = boardThem & (~newBoardMe);
			float score = -priorityHeuristic(newBoardThem, newBoardMe, depth);
			if(score > bestHeur)
			{
				bestMove = currShift0;
				bestHeur = score;
			}
        }
        //rotate the move list so the search starts at the best move
        moveList = (moveList >>> bestMove) | (moveList << (64 - bestMove));
        
        float b = -1e30f;
        // The list was rotated right by bestMove just above, so bit 0 now stands for bestMove and
        // starting at bestMove - 1 makes the first pop land on it; for bestMove 0 the left shift
        // by 64 is masked to 0 and the list is unchanged.
        int currShift = bestMove - 1;
        while(moveList != 0) {
        	//pop out the next move in the generator
        	int shift = Long.numberOfTrailingZeros(moveList);
        	moveList = moveList >>> shift >>> 1;
        	currShift += shift + 1;
        	long newBoardMe = Common.move(currShift, boardMe, boardThem);
			long newBoardThem = boardThem & (~newBoardMe);
			float j = -heuristicEvalPiece(newBoardThem, newBoardMe, -beta, -alpha, depth - 1);
			if(j > alpha) alpha = j;
			if(j > b) {
				b = j;
			}
            // Same cutoff as in heuristicSolvePiece: the returned b may exceed beta.
            if(beta <= alpha)
				break;
        }
        return b;
    }
	/**
	 * findBestMove hands each child depthStart - 1, so depthStart 1 scores every legal move by
	 * evalHeuristic after it is played, with no ordering pass.
	 */
	public int heuristicEvalMove(long boardMe, long boardThem, int depthStart) {
		return findBestMove(boardMe, boardThem, depthStart, (me, them, alpha, beta, depth) -> heuristicEvalPiece(me, them, alpha, beta, depth));
	}
	/**
	 * Millisecond totals added to by the playout methods, playTime for the playout phase and
	 * deepTime for the final solve or heuristic call; nothing in this class resets them, so they
	 * grow across calls.
	 */
	public long playTime = 0;
	public long deepTime = 0;
	
	/**
	 * Alpha-beta for depth plies, then at each leaf a playout in which both sides move by
	 * heuristicEvalMove with playoutDepth until deepSolveDepth squares are filled, and
	 * heuristicSolvePiece scores the position reached.
	 */
	public float evalTestGame(long boardMe, long boardThem, float alpha, float beta, int depth, int playoutDepth, int deepSolveDepth) {
		//use a fast eval function, but then a depth solve at the end, for efficiency
		//try to measure the time consumed by the 2 parts
		int popcount = Long.bitCount(boardMe | boardThem);
		// Capped at the number of empty squares, so a full board reaches the playout branch at
		// once.
		if(popcount + depth > 64) depth = 64 - popcount;
        if(depth == 0) {
        	long startPlay = System.currentTimeMillis();
        	//keep playing until deepSolveDepth is reached, then do the deepSolve
        	int parity = 1;
        	int passes = 0;
        	// Stops at deepSolveDepth or after two passes in a row, when neither side can move; a
        	// pass swaps turns without changing either board.
        	while(popcount < deepSolveDepth && passes < 2) {
        		int move = heuristicEvalMove(boardMe, boardThem, playoutDepth);
        		long newBoardMe, newBoardThem;
        		if(move == -1) {
        			newBoardMe = boardMe;
        			newBoardThem = boardThem;
        			passes++;
        		}
        		else {
        			newBoardMe = Common.move(move, boardMe, boardThem);
        			newBoardThem = boardThem & (~newBoardMe);
        			passes = 0;
        		}
        		boardMe = newBoardThem;
        		boardThem = newBoardMe;
        		popcount = Long.bitCount(boardMe | boardThem);
        		// parity flips with each half-move so the final score can be turned back to the
        		// leaf's mover: after three half-moves it is -1 and the solver's score for the
        		// then mover is negated.
        		parity *= -1;
        	}
        	long endPlay = System.currentTimeMillis();
        	playTime += endPlay - startPlay;
        	// At 59 or more filled squares heuristicSolvePiece goes straight to
        	// Solver.randomSolvePiece.
        	float deepResult = parity*heuristicSolvePiece(boardMe, boardThem, -1e10f, 1e10f);
        	long endDeep = System.currentTimeMillis();
        	deepTime += endDeep - endPlay;
            return deepResult;
        }
        
        long moveList = Common.getMoveList(boardMe, boardThem);
        //no valid move for me
        if(moveList == 0) {
        	//the opponent has no valid move either
            if (Common.getMoveList(boardThem, boardMe) == 0) {
            	//2 passes in a row means game end
            	return Common.scoreCount(boardMe, boardThem);
            }
            else {
            	//I might not have a valid move, but the opponent does
                return -evalTestGame(boardThem, boardMe, -beta, -alpha, depth - 1, playoutDepth, deepSolveDepth);
            }
        }
        
		int bestMove = 0;
        //order the moves by a priority function
        float bestHeur = -1e30f;
        for(int i = 0; i < 64; i++) {
        	if((moveList & (1L << i)) != 0) {
        		long newBoardMe = Common.move(i, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float score = -priorityHeuristic(newBoardThem, newBoardMe, depth);
        		if(score > bestHeur)
        		{
        			bestMove = i;
        			bestHeur = score;
        		}
        	}
        }
        
        float b = -1e30f;
        for(int i = 0; i < 64; i++) {
        	// Same wrap-around order as findBestMove, starting from the priority pick.
        	int moveI = (i + bestMove) % 64;
        	if((moveList & (1L << moveI)) != 0) {
        		long newBoardMe = Common.move(moveI, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float j = -evalTestGame(newBoardThem, newBoardMe, -beta, -alpha, depth - 1, playoutDepth, deepSolveDepth);
        		if(j > alpha) alpha = j;
        		if(j > b) {
        			b = j;
        			bestMove = moveI;
        		}
        		// Returns b as soon as alpha reaches beta, the same cutoff as the break in the
        		// other searches.
        		if(beta <= alpha)
        			return b;
        	}
        }
        return b;
    }
	/**
	 * The lambda fixes playoutDepth and deepSolveDepth for every child, while findBestMove
	 * supplies alpha, beta and depth.
	 */
	public int evalTestGameMove(long boardMe, long boardThem, int depthStart, int playoutDepth, int deepSolveDepth) {
		return findBestMove(boardMe, boardThem, depthStart, (me, them, alpha, beta, depth) -> evalTestGame(me, them, alpha, beta, depth, playoutDepth, deepSolveDepth));
	}
	/**
	 * Same structure as evalTestGame, but the playout stops once heurDepth squares are filled and
	 * the position reached is scored by dumbHeuristic instead of being searched.
	 */
	public float heuristicTestGame(long boardMe, long boardThem, float alpha, float beta, int depth, int playoutDepth, int heurDepth) {
		//use a fast eval function for the playout, then a heuristic evaluation at the end
		//try to measure the time consumed by the 2 parts
		int popcount = Long.bitCount(boardMe | boardThem);
		if(popcount + depth > 64) depth = 64 - popcount;
        if(depth == 0) {
        	long startPlay = System.currentTimeMillis();
        	//keep playing until heurDepth is reached, then evaluate the heuristic
        	int parity = 1;
        	int passes = 0;
        	// Two passes in a row end the playout early, leaving dumbHeuristic to score the
        	// finished board.
        	while(popcount < heurDepth && passes < 2) {
        		int move = heuristicEvalMove(boardMe, boardThem, playoutDepth);
        		long newBoardMe, newBoardThem;
        		if(move == -1) {
        			newBoardMe = boardMe;
        			newBoardThem = boardThem;
        			passes++;
        		}
        		else {
        			newBoardMe = Common.move(move, boardMe, boardThem);
        			newBoardThem = boardThem & (~newBoardMe);
        			passes = 0;
        		}
        		boardMe = newBoardThem;
        		boardThem = newBoardMe;
        		popcount = Long.bitCount(boardMe | boardThem);
        		parity *= -1;
        	}
        	long endPlay = System.currentTimeMillis();
        	playTime += endPlay - startPlay;
        	// deepTime here times only the dumbHeuristic call.
        	float heurResult = parity*dumbHeuristic(boardMe, boardThem);
        	long endDeep = System.currentTimeMillis();
        	deepTime += endDeep - endPlay;
            return heurResult;
        }
        
        long moveList = Common.getMoveList(boardMe, boardThem);
        //no valid move for me
        if(moveList == 0) {
        	//the opponent has no valid move either
            if (Common.getMoveList(boardThem, boardMe) == 0) {
            	//2 passes in a row means game end
            	return Common.scoreCount(boardMe, boardThem);
            }
            else {
            	//I might not have a valid move, but the opponent does
                return -heuristicTestGame(boardThem, boardMe, -beta, -alpha, depth - 1, playoutDepth, heurDepth);
            }
        }
        
		int bestMove = 0;
        //order the moves by a priority function
        float bestHeur = -1e30f;
        for(int i = 0; i < 64; i++) {
        	if((moveList & (1L << i)) != 0) {
        		long newBoardMe = Common.move(i, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float score = -priorityHeuristic(newBoardThem, newBoardMe, depth);
        		if(score > bestHeur)
        		{
        			bestMove = i;
        			bestHeur = score;
        		}
        	}
        }
        
        float b = -1e30f;
        for(int i = 0; i < 64; i++) {
        	int moveI = (i + bestMove) % 64;
        	if((moveList & (1L << moveI)) != 0) {
        		long newBoardMe = Common.move(moveI, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float j = -heuristicTestGame(newBoardThem, newBoardMe, -beta, -alpha, depth - 1, playoutDepth, heurDepth);
        		if(j > alpha) alpha = j;
        		if(j > b) {
        			b = j;
        			bestMove = moveI;
        		}
        		if(beta <= alpha)
        			return b;
        	}
        }
        return b;
    }
	public int heuristicTestGameMove(long boardMe, long boardThem, int depthStart, int playoutDepth, int heurDepth) {
		return findBestMove(boardMe, boardThem, depthStart, (me, them, alpha, beta, depth) -> heuristicTestGame(me, them, alpha, beta, depth, playoutDepth, heurDepth));
	}
	/**
	 * Variant of evalTestGame whose playout picks each move greedily by one ply of evalHeuristic
	 * instead of a search, then calls heuristicSolvePiece once deepSolveDepth squares are filled.
	 */
	public float evalTest2Game(long boardMe, long boardThem, float alpha, float beta, int depth, int deepSolveDepth) {
		//use like a 1-ply search at every move of the playout
		//to find the better move to use
		int popcount = Long.bitCount(boardMe | boardThem);
		if(popcount + depth > 64) depth = 64 - popcount;
        if(depth == 0) {
        	long startPlay = System.currentTimeMillis();
        	//keep playing until deepSolveDepth is reached, then do the deepSolve
        	int parity = 1;
        	int passes = 0;
        	while(popcount < deepSolveDepth && passes < 2) {
        		long moveList = Common.getMoveList(boardMe, boardThem);
        		int move = -1;
        		// The -1 values are replaced by the first legal move whose score exceeds -1e30,
        		// and the pass branch below sets them too.
        		long newBoardMe = -1, newBoardThem = -1;
        		if(moveList != 0) {
        			//do a 1-ply search
        			float bestHeur = -1e30f;
        			for(int i = 0; i < 64; i++) {
        				if((moveList & (1L << i)) != 0) {
        					long newBoardMeTemp = Common.move(i, boardMe, boardThem);
        					long newBoardThemTemp = boardThem & (~newBoardMeTemp);
        					// Negated because evalHeuristic scores the child from the opponent's
        					// side; the window is full since only a ranking is needed.
        					float score = -evalHeuristic(newBoardThemTemp, newBoardMeTemp, -1e30f, 1e30f);
        					if(score > bestHeur) {
        						move = i;
        						bestHeur = score;
        						newBoardMe = newBoardMeTemp;
        						newBoardThem = newBoardThemTemp;
        					}
        				}
        			}
        			passes = 0;
        		}
        		else {
        			newBoardMe = boardMe;
        			newBoardThem = boardThem;
        			passes++;
        		}
        		// Boards swap so the next iteration sees the opponent as the mover, matching the
        		// parity flip below.
        		boardMe = newBoardThem;
        		boardThem = newBoardMe;
        		popcount = Long.bitCount(boardMe | boardThem);
        		parity *= -1;
        	}
        	long endPlay = System.currentTimeMillis();
        	playTime += endPlay - startPlay;
        	// parity converts the score of whoever moves after the playout back to this node's
        	// mover.
        	float deepResult = parity*heuristicSolvePiece(boardMe, boardThem, -1e10f, 1e10f);
        	long endDeep = System.currentTimeMillis();
        	deepTime += endDeep - endPlay;
            return deepResult;
        }
        
        long moveList = Common.getMoveList(boardMe, boardThem);
        //no valid move for me
        if(moveList == 0) {
        	//the opponent has no valid move either
            if (Common.getMoveList(boardThem, boardMe) == 0) {
            	//2 passes in a row means game end
            	return Common.scoreCount(boardMe, boardThem);
            }
            else {
            	//I might not have a valid move, but the opponent does
                return -evalTest2Game(boardThem, boardMe, -beta, -alpha, depth - 1, deepSolveDepth);
            }
        }
        
		int bestMove = 0;
        //order the moves by a priority function
        float bestHeur = -1e30f;
        for(int i = 0; i < 64; i++) {
        	if((moveList & (1L << i)) != 0) {
        		long newBoardMe = Common.move(i, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float score = -priorityHeuristic(newBoardThem, newBoardMe, depth);
        		if(score > bestHeur)
        		{
        			bestMove = i;
        			bestHeur = score;
        		}
        	}
        }
        
        float b = -1e30f;
        for(int i = 0; i < 64; i++) {
        	int moveI = (i + bestMove) % 64;
        	if((moveList & (1L << moveI)) != 0) {
        		long newBoardMe = Common.move(moveI, boardMe, boardThem);
        		long newBoardThem = boardThem & (~newBoardMe);
        		float j = -evalTest2Game(newBoardThem, newBoardMe, -beta, -alpha, depth - 1, deepSolveDepth);
        		if(j > alpha) alpha = j;
        		if(j > b) {
        			b = j;
        			bestMove = moveI;
        		}
        		if(beta <= alpha)
        			return b;
        	}
        }
        return b;
    }
	/**
	 * Unlike evalTestGameMove there is no playoutDepth, because the playout uses the one-ply
	 * greedy choice.
	 */
	public int evalTest2GameMove(long boardMe, long boardThem, int depthStart, int deepSolveDepth) {
		return findBestMove(boardMe, boardThem, depthStart, (me, them, alpha, beta, depth) -> evalTest2Game(me, them, alpha, beta, depth, deepSolveDepth));
	}
}
