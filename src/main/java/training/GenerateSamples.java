/*
 * Plays games from the opening position up to a requested disc count, then scores the resulting
 * position with the shared scorer. The games use either uniformly random moves or a mix of random
 * moves and shallow heuristic moves. The sample methods print one line per position to standard
 * output: the feature description, a comma, then the evaluation. Progress timings go to standard
 * error. The other methods loop without end, comparing cheaper estimates against
 * heuristicSolvePiece with running error and accuracy figures, or timing move generation and
 * feature scoring on random boards. main calls run, which currently calls only
 * exampleHeurLousy(35).
 */
package training;

import java.util.Random;

/**
 * Class for generating sample board positions with evaluations for training models.<br>
 * Whenever main() is run, generates samples according to the current run()
 * method, which prints a million positions reached by weak play, each with its
 * feature description and a heuristic search evaluation.
 */
public class GenerateSamples {
    /**
     * Unseeded and shared by both game generators and the timing loops, so every run produces
     * different positions.
     */
    Random rand = new Random();
    /**
     * One scorer, built once per instance from the four model files, serves every evaluation,
     * solve and heuristic move choice in this class.
     */
    OneHeuristicScorer refScore = new OneHeuristicScorer("../data/model_54l_final.txt", "../data/model_47l_final.txt", "../data/model_40l_final.txt", "../data/model_35_final.txt");
    public static void main(String[] args) {
        new GenerateSamples().run();
    }
    void run() {
        exampleHeurLousy(35);
    }
    public void simpleHeurScore() {
        double sqErrSum = 0;
        int trials = 0;
        int successes = 0;
        double totMag = 0;
        double totGuessMag = 0;
        while (true) {
            KnownBoard kb = getRandomGame(54);
            // Treated as the reference value that each estimate is measured against.
            float margin = refScore.heuristicSolvePiece(kb.b, kb.w, -100, 100);
            float apparentScore = Common.scoreCount(kb.b, kb.w);
            sqErrSum += Math.pow(margin - apparentScore, 2);
            // Only a strictly matching sign counts as a hit, so a zero on either side is a miss
            // here. The later methods use >= 0 instead.
            if (apparentScore * margin > 0) ++successes;
            ++trials;
            totMag += Math.abs(margin);
            totGuessMag += Math.abs(apparentScore);
            System.out.println(+apparentScore+" vs. "+margin);
            {
                // Root-mean-square error of the estimate. accErr is the binomial standard error of
                // the hit rate: with acc=0.8 over 100 trials it is sqrt(0.8*0.2/100)=0.04.
                double stdDev = Math.sqrt(sqErrSum / trials);
                float acc = (float)successes/trials;
                float accErr = (float)Math.sqrt(acc * (1-acc) / trials);
                System.out.printf("%f err, acc=%f +/- %f\n", stdDev, acc, accErr);
            }
        }
    }
    public void oneHeurScore() {
        double sqErrSum = 0;
        int trials = 0;
        int successes = 0;
        while (true) {
            KnownBoard kb = getRandomGame(54);
            float apparentScore = refScore.evalHeuristic(kb.b, kb.w, -100, 100);
            float margin = refScore.heuristicSolvePiece(kb.b, kb.w, -100, 100);
            sqErrSum += Math.pow(margin - apparentScore, 2);
            // A product of zero counts as a hit, so a zero from either the estimate or the solve
            // always passes.
            if (apparentScore * margin >= 0 || (margin == 0 && Math.abs(apparentScore) < 0.5)) ++successes;
            ++trials;
                double stdDev = Math.sqrt(sqErrSum / trials);
                float acc = (float) successes / trials;
                float accErr = (float) Math.sqrt(acc * (1 - acc) / trials);
                // Prints on roughly one iteration in ten, while the statistics still cover every
                // trial.
                if (Math.random() > 0.9) {
                    System.out.println(+apparentScore + " vs. " + margin);
                    System.out.printf("%f err, acc=%f +/- %f\n", stdDev, acc, accErr);
                }
        }
    }
    public void heuristicEvalScore() {
        double sqErrSum = 0;
        int trials = 0;
        int successes = 0;
        while (true) {
            KnownBoard kb = getRandomGame(50);
            // The last argument is the search depth; timeHeuristicEval passes its depth variable
            // in the same position.
            float apparentScore = refScore.heuristicEvalPiece(kb.b, kb.w, -100, 100, 4);
            System.out.println();
            float margin = refScore.heuristicSolvePiece(kb.b, kb.w, -100, 100);
            sqErrSum += Math.pow(margin - apparentScore, 2);
            if (apparentScore * margin >= 0 || (margin == 0 && Math.abs(apparentScore) < 0.5)) ++successes;
            ++trials;
            System.out.println(+apparentScore + " vs. " + margin);
            {
                double stdDev = Math.sqrt(sqErrSum / trials);
                float acc = (float) successes / trials;
                float accErr = (float) Math.sqrt(acc * (1 - acc) / trials);
                System.out.printf("%f err, acc=%f +/- %f\n", stdDev, acc, accErr);
            }
        }
    }
    public void evalTestGameScore() {
        double sqErrSum = 0;
        int trials = 0;
        int successes = 0;
        while (true) {
            KnownBoard kb = getRandomGame(51);
            float apparentScore = refScore.evalTestGame(kb.b, kb.w, -100, 100, 4, 4, 58);
            System.out.println();
            float margin = refScore.heuristicSolvePiece(kb.b, kb.w, -100, 100);
            sqErrSum += Math.pow(margin - apparentScore, 2);
            if (apparentScore * margin >= 0 || (margin == 0 && Math.abs(apparentScore) < 0.5)) ++successes;
            ++trials;
            System.out.println(+apparentScore + " vs. " + margin);
            {
                double stdDev = Math.sqrt(sqErrSum / trials);
                float acc = (float) successes / trials;
                float accErr = (float) Math.sqrt(acc * (1 - acc) / trials);
                System.out.printf("%f err, acc=%f +/- %f\n", stdDev, acc, accErr);
            }
        }
    }
    public void chooseMoveScore() {
        int trials = 0;
        int successes = 0;
        float totDown = 0;
        while (true) {
            KnownBoard kb = getRandomGame(51);
            int apparentBest = refScore.heuristicEvalMove(kb.b, kb.w, 4);
            // -1 means no legal move was found, so this position is skipped and trials is not
            // advanced.
            if (apparentBest == -1) {
                continue;
            }
            float apparentScore = refScore.solveAfterMove(kb.b, kb.w, apparentBest);
            System.out.println("First guess: "+apparentBest+" / "+apparentScore);
            // Overwrites the first guess, so only this second choice is compared with the true
            // best move below.
            apparentBest = refScore.evalTestGameMove(kb.b, kb.w, 7, 4, 57);
            apparentScore = refScore.solveAfterMove(kb.b, kb.w, apparentBest);
            System.out.println("Second guess: "+apparentBest+" / "+apparentScore);
            int trueBest = refScore.heuristicSolveMove(kb.b, kb.w);
            float trueScore = refScore.solveAfterMove(kb.b, kb.w, trueBest);
            // Solved score after the best move minus the solved score after the chosen move. Zero
            // counts as a success, and anything else adds to the average loss per trial.
            float lost = trueScore - apparentScore;
            if (lost == 0) ++successes; else totDown += lost;
            ++trials;
            System.out.println(+apparentBest + " vs. " + trueBest+" ;; "+lost+" down.");
            System.out.println("acc="+(double)successes/trials+", losing="+totDown/trials);
        }
    }
    public void exampleHeur(int initDepth) {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 100000; ++i) {
            // Adding i % 2 alternates between two consecutive disc counts, e.g. 35 and 36 for
            // initDepth 35.
            KnownBoard kb = getRandomGame(initDepth + i % 2);
            float margin = refScore.heuristicEvalPiece(kb.b, kb.w, -80, 80, 7);
            String vars = Features.getFeatureDesc(kb.b, kb.w);
            System.out.println(vars+","+margin);
            if (i % 100 == 0) {
                System.err.println((System.currentTimeMillis() - start)+" @ "+i);
                // counters are only reported when assertions are enabled
                boolean ea = false;
                // The assignment runs only when assertions are enabled, which is how ea detects
                // that mode without throwing.
                assert ea = true;
                if (ea)
                    System.err.println("checkMove="+Common.moveListCount+", heuristic="+Features.featureScoreCount);
            }
        }
    }
    public void example54() {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 5000000; ++i) {
            // Five million rows alternating between 54 and 55 discs, labelled with a solve instead
            // of the depth-limited heuristic evaluation.
            KnownBoard kb = getRandomGame(54+i%2);
            float margin = refScore.heuristicSolvePiece(kb.b, kb.w, -80, 80);
            String vars = Features.getFeatureDesc(kb.b, kb.w);
            System.out.println(vars+","+margin);
            if (i % 100 == 0) System.err.println((System.currentTimeMillis() - start)+" @ "+i);
        }
    }
    
    public void exampleHeurLousy(int initDepth) {
        System.err.println("Generating from "+initDepth);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 1000000; ++i) {
            KnownBoard kb = getLousyGame(initDepth + i % 2);
            // Depth 8 within a -80..80 window. This is the most expensive per-sample step in the
            // run that main triggers.
            float margin = refScore.heuristicEvalPiece(kb.b, kb.w, -80, 80, 8);
            String vars = Features.getFeatureDesc(kb.b, kb.w);
            System.out.println(vars+","+margin);
            if (i % 100 == 0) {
                System.err.println((System.currentTimeMillis() - start)+" @ "+i);
                // counters are only reported when assertions are enabled
                boolean ea = false;
                assert ea = true;
                if (ea)
                    System.err.println("checkMove="+Common.moveListCount+", heuristic="+Features.featureScoreCount);
            }
        }
    }
    public void example54Lousy() {
        long start = System.currentTimeMillis();
        for (int i = 0; i < 100000; ++i) {
            KnownBoard kb = getLousyGame(54 + i % 2);
            float margin = refScore.heuristicSolvePiece(kb.b, kb.w, -80, 80);
            String vars = Features.getFeatureDesc(kb.b, kb.w);
            System.out.println(vars + "," + margin);
            if (i % 100 == 0)
                System.err.println((System.currentTimeMillis() - start) + " @ " + i);
        }
    }

    public void timeHeuristicEval() {
        long start = System.currentTimeMillis();
        float sumTrash = 0;
        int depth = 10;
        for (int i = 0; i < 100000000; ++i) {
            KnownBoard kb = getRandomGame(44);
            sumTrash += refScore.heuristicEvalPiece(kb.b, kb.w, -80, 80, depth);
            // Prints every second evaluation. The rate is whole milliseconds per evaluation,
            // because it uses long division.
            if ((i+1) % 2 == 0) {
                System.err.println((System.currentTimeMillis() - start)+" heur eval @ "+(i+1)+", D="+depth+": rate="+(System.currentTimeMillis()-start)/(i+1));
            }
        }
        System.out.println(sumTrash);
    }
    public void timeCheckMove() {
        long start = System.currentTimeMillis();
        long sumTrash = 0;
        for (int i = 0; i < 100000000; ++i) {
            // OR-ing two random longs marks each square as occupied with probability 3/4. Each
            // occupied square then goes to white or black with equal chance, so the two boards
            // never overlap.
            long randomBoardT = rand.nextLong() | rand.nextLong();
            long boardW = rand.nextLong() & randomBoardT;
            long boardB = ~boardW & randomBoardT;
            sumTrash += Common.getMoveList(boardB, boardW);
            if (i % 100000 == 0) {
                System.err.println((System.currentTimeMillis() - start)+" move checks @ "+i/100000+" * 100k");
            }
        }
        System.out.println(sumTrash);
    }
    public void timeHeuristic() {
        long start = System.currentTimeMillis();
        long sumTrash = 0;
        for (int i = 0; i < 100000000; ++i) {
            long randomBoardT = rand.nextLong() | rand.nextLong();
            long boardW = rand.nextLong() & randomBoardT;
            long boardB = ~boardW & randomBoardT;
            sumTrash += Features.getFeatureScore(boardB, boardW, refScore.heuristicParams54, false);
            if (i % 100000 == 0) {
                System.err.println((System.currentTimeMillis() - start)+" heuristics @ "+i/100000+" * 100k");
            }
        }
        System.out.println(sumTrash);
    }
    public void genExample() {
        KnownBoard kb = getRandomGame(52);
        Common.print(kb.b, kb.w, 'B', 'W');
        float margin = Solver.randomSolvePiece(kb.b, kb.w, -100, 100);
        int WLD = Solver.randomSolveWLD(kb.b, kb.w);
        String vars = Features.getFeatureDesc(kb.b, kb.w);
        System.out.println("M="+margin+", W="+WLD+" and this is");
        System.out.println(vars);
    }
    /**
     * Alternates black and white moves, each chosen uniformly from the legal ones, until the
     * requested disc count is reached. The returned KnownBoard holds the side to move in b.
     */
    public KnownBoard getRandomGame(int pieces) {
        long boardW = Common.INIT_WHITE;
        long boardB = Common.INIT_BLACK;
        // The opening holds four discs and each move adds one, so pieces=54 needs 50 moves.
        int remPieces = pieces - 4;
        int passes = 0;
        do {
            // do a black move
            long movesB = Common.getMoveList(boardB, boardW);
            // The scan starts at a random square and wraps around. This picks a random legal move
            // without building a list of moves.
            int randOff = rand.nextInt(64);
            int i = 0;
            for (; i < 64; ++i) {
                int testM = randOff + i;
                // Java masks long shift counts to their low six bits, so an offset of 64..126
                // tests squares 0..62. The %= below turns testM into that same square index.
                if ((movesB & (1L << testM)) != 0) {
                    testM %= 64;
                    boardB = Common.move(testM, boardB, boardW);
                    // Clears from white every square now in black's board. This keeps the two
                    // bitboards disjoint once discs are flipped.
                    boardW &= ~boardB;
                    --remPieces;
                    passes = 0;
                    break;
                }
            }
            if (i >= 64) {
                ++passes;
            }
            // Two passes in a row mean neither side can move, so the game ended short of the
            // target. A fresh game is generated instead.
            if (passes >= 2) return getRandomGame(pieces);
            // Arguments are swapped so that white, the side to move after black's move, becomes b.
            if (remPieces == 0) return new KnownBoard(boardW, boardB);
            
            // do a white move
            long movesW = Common.getMoveList(boardW, boardB);
            int randOffW = rand.nextInt(64);
            int iW = 0;
            for (; iW < 64; ++iW) {
                int testM = randOffW + iW;
                if ((movesW & (1L << testM)) != 0) {
                    testM %= 64;
                    boardW = Common.move(testM, boardW, boardB);
                    boardB &= ~boardW;
                    --remPieces;
                    passes = 0;
                    break;
                }
            }
            if (iW >= 64) {
                ++passes;
            }
            if (passes >= 2) return getRandomGame(pieces);
        } while (remPieces != 0);
        // Reached after white's move, so black is to move and stays in b.
        return new KnownBoard(boardB, boardW);
    }
    /**
     * Works like getRandomGame, but each move is either random or chosen by a depth-2 heuristic
     * search. This gives games that are neither purely random nor fully strong.
     */
    public KnownBoard getLousyGame(int pieces) {
        long boardW = Common.INIT_WHITE;
        long boardB = Common.INIT_BLACK;
        int remPieces = pieces - 4;
        int passes = 0;
        do {
            // do a black move
            long movesB = Common.getMoveList(boardB, boardW);
            int moveB = -1;
            // pick a random legal move
            if (rand.nextFloat() > 0.4) {
                int randOff = rand.nextInt(64);
                for (int i = 0; i < 64; ++i) {
                    int testM = randOff + i;
                    if ((movesB & (1L << testM)) != 0) {
                        testM %= 64;
                        moveB = testM;
                        break;
                    }
                }
            }
            // otherwise pick the heuristic's move
            else {
                // Returns -1 when the side has no move, which is counted as a pass below.
                moveB = refScore.heuristicEvalMove(boardB, boardW, 2);
            }
            if (moveB == -1) {
                ++passes;
            } else {
                boardB = Common.move(moveB, boardB, boardW);
                boardW &= ~boardB;
                --remPieces;
                passes = 0;
            }
            // A game that ends early is replaced by a game from getRandomGame, not by another
            // mixed-play game.
            if (passes >= 2)
                return getRandomGame(pieces);
            if (remPieces == 0)
                return new KnownBoard(boardW, boardB);

            // do a white move
            long movesW = Common.getMoveList(boardW, boardB);
            int moveW = -1;
            if (rand.nextFloat() > 0.4) {
                int randOff = rand.nextInt(64);
                for (int i = 0; i < 64; ++i) {
                    int testM = randOff + i;
                    if ((movesW & (1L << testM)) != 0) {
                        testM %= 64;
                        moveW = testM;
                        break;
                    }
                }
            } else {
                moveW = refScore.heuristicEvalMove(boardW, boardB, 2);
            }
            if (moveW == -1) {
                ++passes;
            } else {
                boardW = Common.move(moveW, boardW, boardB);
                boardB &= ~boardW;
                --remPieces;
                passes = 0;
            }
            if (passes >= 2)
                return getRandomGame(pieces);
        } while (remPieces != 0);
        return new KnownBoard(boardB, boardW);
    }
}
