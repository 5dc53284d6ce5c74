/*
 * Exercises the bitboard move code and symmetric hashing for a board game in which each side is
 * one 64-bit mask and a move takes over opponent squares. Every walk passes the side to move
 * first, makes a move with Common.move and then clears the mover's new squares from the opponent's
 * mask. Perft counts leaf positions to a depth with the current and old move generators and
 * cross-checks each move. genHashes walks the same tree and records positions under a
 * symmetry-invariant hash to count transpositions and collisions. Counters and tables are instance
 * fields that each test resets before its walk.
 */
package training;

import java.util.HashMap;
import java.util.Random;

public class Test {

	/**
	 * The fixed seed makes the random boards and random games repeat from run to run.
	 */
	Random rand = new Random(1235);

	public static void main(String[] args) {
		new Test().run();
	}

	/**
	 * Only the perft comparisons at depths 9 to 12 are run; the other tests are reached only by
	 * calling them directly.
	 */
	void run() {
		testPerft(9);
		testPerft(10);
		testPerft(11);
		testPerft(12);
	}

	void testRandomBoard() {
		long randomBoardT = rand.nextLong() | rand.nextLong(); // 75% occupied
		long boardW = rand.nextLong() & randomBoardT;
		// White's complement within the occupied mask, so the two sides never overlap and together
		// fill exactly randomBoardT.
		long boardB = (~boardW) & randomBoardT;
		Common.print(boardW, boardB, 'W', 'B');

		long movesW = Common.getMoveList(boardW, boardB);
		Common.print(movesW, (boardW | boardB), 'W', '.');
		long movesB = Common.getMoveList(boardB, boardW);
		Common.print(movesB, (boardW | boardB), 'B', '.');

		System.out.println("Various white moves:");
		for (int i = 0; i < 64; i++) {
			if ((movesW & 1L << i) != 0) {
				long newBoardW = Common.move(i, boardW, boardB);
				// The opponent keeps only the squares the mover does not now own, which removes
				// the captured ones.
				long newBoardB = boardB & (~newBoardW);
				Common.print(newBoardW, newBoardB, 'W', 'B');
			}
		}
	}

	void randomGame() {
		long boardW = Common.INIT_WHITE;
		long boardB = Common.INIT_BLACK;
		Common.print(boardW, boardB, 'W', 'B');
		// Each iteration tries a black move and then a white move, so up to 44 moves are played.
		for (int ply = 0; ply < 22; ply++) {
			long movesB = Common.getMoveList(boardB, boardW);
			int randOff = rand.nextInt(64);
			for (int i = 0; i < 64; i++) {
				// testM can reach 126, but Java masks a long shift count to its low six bits, so
				// 1L << testM tests square testM mod 64; for example randOff 60 and i 5 give 65,
				// which tests square 1, and the next line turns 65 into that same index 1.
				int testM = randOff + i;
				if ((movesB & (1L << testM)) != 0) {
					testM %= 64;
					long newBoardB = Common.move(testM, boardB, boardW);
					long newBoardW = boardW & (~newBoardB);
					Common.print(newBoardW, newBoardB, 'X', 'O', '.');
					boardB = newBoardB;
					boardW = newBoardW;
					break;
				}
				// Reached only when no move was found, because a found move breaks out of the loop
				// first.
				if (i == 63)
					System.out.println("BLACK PASS");
			}
			long movesW = Common.getMoveList(boardW, boardB);
			int whiteOff = rand.nextInt(64);
			for (int i = 0; i < 64; i++) {
				int testM = whiteOff + i;
				if ((movesW & (1L << testM)) != 0) {
					testM %= 64;
					long newBoardW = Common.move(testM, boardW, boardB);
					long newBoardB = boardB & (~newBoardW);
					Common.print(newBoardW, newBoardB, 'X', 'O', '.');
					boardB = newBoardB;
					boardW = newBoardW;
					break;
				}
				if (i == 63)
					System.out.println("WHITE PASS");
			}

		}

	}

	void testPerft(int depth) {
		passes = 0;
		gameOvers = 0;
		long start = System.currentTimeMillis();
		// Black's mask goes first, so black moves first; depth 0 counts the start position as the
		// single leaf without a search.
		int result = (depth == 0 ? 1 : perft(depth, Common.INIT_BLACK, Common.INIT_WHITE));
		System.out
				.println("PERFT @ " + depth + " = " + result + " (with " + passes + ", " + gameOvers + ")");
		System.out.println("in " + (System.currentTimeMillis() - start) + "ms");

		// Counters are reset so the old implementation reports its own pass and game-over counts.
		passes = 0;
		gameOvers = 0;
		long oldStart = System.currentTimeMillis();
		int oldResult = (depth == 0 ? 1 : perftOld(depth, Common.INIT_BLACK, Common.INIT_WHITE));
		System.out.println("PERFTOLD @ " + depth + " = " + oldResult + " (with " + passes + ", " + gameOvers + ")");
		System.out.println("in " + (System.currentTimeMillis() - oldStart) + "ms");
	}

	/**
	 * Shared with the recursive walks; a game-over node also counts as a pass, because the pass
	 * counter is bumped before the end checks.
	 */
	int passes;
	int gameOvers;

	/**
	 * Counts leaf positions depth plies ahead, taking a forced pass as one ply; both sides being
	 * unable to move, or either side having no squares, ends the game as one leaf.
	 */
	public int perftOld(int depth, long boardMe, long boardThem) {
		long moveList = Common.getMoveListOld(boardMe, boardThem);

		if (moveList == 0) {
			passes++;
			if (boardMe == 0 || boardThem == 0) {
				gameOvers++;
				return 1;
			}
			long theirMoves = Common.getMoveListOld(boardThem, boardMe);
			if (theirMoves == 0) {
				gameOvers++;
				return 1;
			}
			// A pass uses one ply and hands the move to the opponent; if that was the last ply,
			// the position after the pass is the leaf.
			depth--;
			long temp = boardMe;
			boardMe = boardThem;
			boardThem = temp;
			moveList = theirMoves;
			if (depth == 0)
				return 1;
		}
		// At the last ply every legal move is a leaf, so the count is just the number of set bits,
		// with no moves made.
		if (depth == 1)
			return Long.bitCount(moveList);

		int sum = 0;
		for (int i = 0; i < 64; i++) {
			if ((moveList & (1L << i)) != 0) {
				long newBoardMe = Common.moveOld(i, boardMe, boardThem);
				long newBoardThem = (boardThem & (~newBoardMe));

				sum += perftOld(depth - 1, newBoardThem, newBoardMe);
			}
		}
		return sum;
	}

	/**
	 * Same count as perftOld, but it visits the move bits by shifting instead of testing all 64
	 * squares.
	 */
	public int perft(int depth, long boardMe, long boardThem) {
		long moveList = Common.getMoveList(boardMe, boardThem);

		if (moveList == 0) {
			passes++;
			if (boardMe == 0 || boardThem == 0) {
				gameOvers++;
				return 1;
			}
			long theirMoves = Common.getMoveList(boardThem, boardMe);
			if (theirMoves == 0) {
				gameOvers++;
				return 1;
			}
			depth--;
			long temp = boardMe;
			boardMe = boardThem;
			boardThem = temp;
			moveList = theirMoves;
			if (depth == 0)
				return 1;
		}
		if (depth == 1)
			return Long.bitCount(moveList);

		int sum = 0;
		// Bit 63 is handled first and cleared, since the loop below would need a shift of 64 to
		// consume it and Java would shift by 0, leaving the list unchanged forever.
		if (moveList < 0) {
			long newBoardMe = Common.move(63, boardMe, boardThem);
			long newBoardThem = (boardThem & (~newBoardMe));
			sum += perft(depth - 1, newBoardThem, newBoardMe);
			moveList &= Long.MAX_VALUE;
		}
		int currShift = -1;
		while (moveList != 0) {
			// Shifting past the lowest set bit and adding the shift to currShift gives its square;
			// for bits 2 and 4 the shifts are 3 then 2, giving squares 2 then 4.
			int shift = Long.numberOfTrailingZeros(moveList) + 1;
			moveList >>>= shift;
			currShift += shift;

			long newBoardMe = Common.move(currShift, boardMe, boardThem);
			long newBoardThem = (boardThem & (~newBoardMe));

			// cross-check against the old move implementation
			long checkBoardMe = Common.moveOld(currShift, boardMe, boardThem);
			// On any mismatch the start board and both results are printed and the whole count
			// stops with an exception.
			if (checkBoardMe != newBoardMe) {
				Common.print(boardMe, boardThem, 'B', 'W', '-');
				Common.print(checkBoardMe, boardThem, 'B', 'W', '-');
				Common.print(newBoardMe, boardThem, 'B', 'W', '-');
				throw new RuntimeException();
			}

			sum += perft(depth - 1, newBoardThem, newBoardMe);
		}
		return sum;
	}

	/**
	 * Maps each hash to the first position stored under it; later positions with the same hash are
	 * not stored.
	 */
	HashMap<Integer, KnownBoard> traced = new HashMap<Integer, KnownBoard>();
	/**
	 * For each stored hash, how many new table entries its subtree added, so a repeat can count
	 * the work it avoided.
	 */
	HashMap<Integer, Integer> traceSizes = new HashMap<Integer, Integer>();
	/**
	 * Repeats of a stored position up to symmetry, each adding the skipped subtree's entry count.
	 */
	int goodCollisions;
	int badCollisions;

	public void testHashes(int depth, boolean dumpFailures) {
		goodCollisions = 0;
		badCollisions = 0;
		traced.clear();
		traceSizes.clear();
		// The previous tables are freed and a collection is requested before the timer starts.
		System.gc();
		long start = System.currentTimeMillis();
		genHashes(depth, Common.INIT_BLACK, Common.INIT_WHITE, true, dumpFailures);

		System.out.println("HASHT @ " + depth + " --> " + traced.size() + " unique, " + goodCollisions + " saved, " + badCollisions + " failed.");
		System.out.println("in " + (System.currentTimeMillis() - start) + "ms");
	}

	public void genHashes(int depth, long boardMe, long boardThem, boolean amBlack, boolean dumpFailures) {
		// Colour-ordered copies, used only for printing a collision.
		final long black = amBlack ? boardMe : boardThem;
		final long white = amBlack ? boardThem : boardMe;

		int hash = HashSymm.hashSymmetric(boardMe, boardThem);

		KnownBoard kb = traced.get(hash);
		boolean newTableEntry = false;
		if (kb == null) {
			traced.put(hash, new KnownBoard(boardMe, boardThem));
			newTableEntry = true;
			traceSizes.put(hash, 0);
		}
		else {
			if (HashSymm.equalsSymmetric(kb.b, kb.w, boardMe, boardThem)) {
				goodCollisions++;
				// A transposition skips the subtree; for a node whose subtree added 40 entries
				// this adds 41 in all.
				goodCollisions += traceSizes.get(hash);
				return;
			}
			// Same hash but a different position: the walk continues below it, but it is not
			// recorded.
			badCollisions++;
			if (dumpFailures) {
				System.out.println("Bad collision");
				Common.print(kb.b, kb.w, 'B', 'W', '-');
				Common.print(black, white, 'B', 'W', '-');
			}
		}

		// Leaves are recorded but not expanded.
		if (depth == 0) return;

		long moveList = Common.getMoveList(boardMe, boardThem);

		if (moveList == 0) {
			if (boardMe == 0 || boardThem == 0) return;
			long theirMoves = Common.getMoveList(boardThem, boardMe);
			if (theirMoves == 0) return;
			// As in perft, a pass uses one ply and flips which colour is to move.
			if (--depth == 0) return;
			long temp = boardMe;
			boardMe = boardThem;
			boardThem = temp;
			moveList = theirMoves;
			amBlack = !amBlack;
		}

		int sizeWithoutChildren = traced.size();

		for (int i = 0; i < 64; i++) {
			if ((moveList & (1L << i)) != 0) {
				long newBoardMe = Common.move(i, boardMe, boardThem);
				long newBoardThem = (boardThem & (~newBoardMe));
				genHashes(depth - 1, newBoardThem, newBoardMe, !amBlack, dumpFailures);
			}
		}

		int sizeWithChildren = traced.size();
		// Only the node that created the entry stores its subtree size; a node with a bad
		// collision does not overwrite it.
		if (newTableEntry) traceSizes.put(hash, sizeWithChildren - sizeWithoutChildren);
	}

	/**
	 * Prints a random board under each symmetry image; with perf set it also times each image
	 * function.
	 */
	public void testImages(boolean perf) {
		long randomBoardT = rand.nextLong() | rand.nextLong(); // 75% occupied
		long boardW = rand.nextLong() & randomBoardT;
		long boardB = (~boardW) & randomBoardT;
		System.out.println("Original board:");
		Common.print(boardW, boardB, 'W', 'B');

		System.out.println("Vertically flipped board:");
		Common.print(HashSymm.vImg(boardW), HashSymm.vImg(boardB), 'W', 'B');

		if (perf) {
			long test = boardW;
			for (int i = 0; i < 100000000; i++) {
				test = HashSymm.vImg(test);
			}
			// An even number of applications of a flip brings the board back, so the printed
			// values should match.
			System.out.println("assert " + test + " == " + boardW);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 1000000000; i++) {
				// Multiplying by a constant gives a new input each iteration, and each result
				// feeds the next call.
				test = HashSymm.vImg(test * 12345678);
			}
			System.out.println("1B flips in " + (System.currentTimeMillis() - start) + "ms");
		}

		System.out.println("Horizontally flipped board:");
		Common.print(HashSymm.hImg(boardW), HashSymm.hImg(boardB), 'W', 'B');

		if (perf) {
			long test = boardW;
			for (int i = 0; i < 100000000; i++) {
				test = HashSymm.hImg(test);
			}
			System.out.println("assert " + test + " == " + boardW);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 1000000000; i++) {
				test = HashSymm.hImg(test * 12345678);
			}
			System.out.println("1B flips in " + (System.currentTimeMillis() - start) + "ms");
		}

		System.out.println("Diagonally flipped board:");
		Common.print(HashSymm.diagImg(boardW), HashSymm.diagImg(boardB), 'W', 'B');

		if (perf) {
			long test = boardW;
			for (int i = 0; i < 100000000; i++) {
				test = HashSymm.diagImg(test);
			}
			System.out.println("assert " + test + " == " + boardW);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 1000000000; i++) {
				test = HashSymm.diagImg(test * 1234567);
			}
			System.out.println("1B flips in " + (System.currentTimeMillis() - start) + "ms");
		}

		System.out.println("Other diagonal board:");
		Common.print(HashSymm.diag2Img(boardW), HashSymm.diag2Img(boardB), 'W', 'B');

		if (perf) {
			long test = boardW;
			for (int i = 0; i < 100000000; i++) {
				test = HashSymm.diag2Img(test);
			}
			System.out.println("assert " + test + " == " + boardW);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 1000000000; i++) {
				test = HashSymm.diag2Img(test * 1234567);
			}
			System.out.println("1B flips in " + (System.currentTimeMillis() - start) + "ms");
		}

		System.out.println("Point inverted board:");
		Common.print(HashSymm.invImg(boardW), HashSymm.invImg(boardB), 'W', 'B');

		if (perf) {
			long test = boardW;
			for (int i = 0; i < 100000000; i++) {
				test = HashSymm.invImg(test);
			}
			System.out.println("assert " + test + " == " + boardW);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 1000000000; i++) {
				test = HashSymm.invImg(test * 12345678);
			}
			System.out.println("1B flips in " + (System.currentTimeMillis() - start) + "ms");
		}

		System.out.println("CCW rotated board:");
		Common.print(HashSymm.ccwImg(boardW), HashSymm.ccwImg(boardB), 'W', 'B');

		// 100000000 is a multiple of four, so the quarter-turn rotations also return the original
		// board.
		if (perf) {
			long test = boardW;
			for (int i = 0; i < 100000000; i++) {
				test = HashSymm.ccwImg(test);
			}
			System.out.println("assert " + test + " == " + boardW);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 1000000000; i++) {
				test = HashSymm.ccwImg(test * 12345678);
			}
			System.out.println("1B flips in " + (System.currentTimeMillis() - start) + "ms");
		}

		System.out.println("CW rotated board:");
		Common.print(HashSymm.cwImg(boardW), HashSymm.cwImg(boardB), 'W', 'B');

		if (perf) {
			long test = boardW;
			for (int i = 0; i < 100000000; i++) {
				test = HashSymm.cwImg(test);
			}
			System.out.println("assert " + test + " == " + boardW);
			long start = System.currentTimeMillis();
			for (int i = 0; i < 1000000000; i++) {
				test = HashSymm.cwImg(test * 12345678);
			}
			System.out.println("1B flips in " + (System.currentTimeMillis() - start) + "ms");
		}
	}
}
