/*
 * Plays and scores an 8x8 disc-flipping game on bitboards, where each side is a long whose bit
 * 8*y+x marks a disc at column x, row y. move and moveOld place a disc and return the mover's
 * board with the captured discs added. checkMove and checkMoveOld test whether a square captures
 * anything, and getMoveList gathers those tests into a 64-bit mask of playable squares. Neither
 * move method returns the opponent's board, so flipped discs stay set in the caller's copy of it.
 */
package training;

public class Common {
  /**
   * The starting position: white holds (3,3) and (4,4), black holds (4,3) and (3,4), the four
   * centre squares.
   */
  public static final long INIT_WHITE = 1L<<(3 + 8*3) | 1L<<(4 + 8*4);
  public static final long INIT_BLACK = 1L<<(4 + 8*3) | 1L<<(3 + 8*4);

  
  /**
   * Walks each of the eight directions with coordinate checks: it skips a run of opponent discs
   * and, if the first on-board square past the run is the mover's, walks the run again adding each
   * disc to boardMe. A zero-length run adds nothing, and the disc is placed even when no direction
   * captures, so an empty square that flips nothing is not rejected here.
   */
  public static long moveOld(int move, long boardMe, long boardThem) {
    if (((boardMe | boardThem) >> move & 1) != 0) {
      throw new RuntimeException("Bad move: " + move + " / " + boardMe + " / " + boardThem);
    }
    
    int X = move & 0x7, Y = move / 8;
    for (int dx = -1; dx <= 1; ++dx) {
      for (int dy = -1; dy <= 1; ++dy) {
        if (dy == 0 && dx == 0) {
          continue;
        }
        int x = X, y = Y;
        x += dx; y += dy;
        while (onBoard(x, y) && get(boardThem, x, y)) {
          x += dx; y += dy;
        }
        if (onBoard(x, y) && get(boardMe, x, y)) {
          x = X; y = Y;
          x += dx; y += dy;
          while (onBoard(x, y) && get(boardThem, x, y)) {
            boardMe |= (1L << (8*y+x));
            x += dx; y += dy;
          }
        }
      }
    }
    boardMe |= 1L << move;

    return boardMe;
  }
  
  /*
   * Переворот фишек побитовыми сдвигами: для каждого из 8 направлений
   * ход распространяется по фишкам соперника, маски отсекают перенос
   * через край доски.
   */
  public static long move(int move, long boardMe, long boardThem) {
    if (((boardMe | boardThem) >> move & 1) != 0) {
      throw new RuntimeException("Bad move: " + move + " / " + boardMe + " / " + boardThem);
    }
    long moveBit = 1L << move;
    // mh drops column 7 and my drops column 0 from the opponent's discs; fills heading toward
    // lower x use mh and those toward higher x use my, so a shift that wraps from one row's end
    // into the next row never lands on an opponent disc.
    long mh = boardThem & 0x7f7f7f7f7f7f7f7fL;
    long my = boardThem & 0xfefefefefefefefeL;
    
    // Doubling fill toward the next row: the three steps extend r from the move bit across 1, then
    // 2, then 4 more consecutive opponent discs, while m shrinks to discs with a long enough run
    // behind them. Shifting r once more then holds the run plus the first square past it. Example:
    // move 0, opponent on 8 and 16, own disc on 24: r grows to {0,8,16}, becomes {8,16,24}, and
    // since 24 is own, 8 and 16 are added.
    long r = moveBit;
    long m = boardThem;
    r |= (m & (r << 8)); m &= (m << 8);
    r |= (m & (r << 16)); m &= (m << 16);
    r |= (m & (r << 32));
    r = (r << 8);
    // After the final shift r holds only opponent discs and the one end square, so any overlap
    // with boardMe means the run is bracketed; a zero-length run only re-adds the own end disc.
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    

    r = moveBit;
    m = boardThem;
    // The unsigned shift keeps copies of bit 63 from being shifted in when the fill heads toward
    // row 0.
    r |= (m & (r >>> 8)); m &= (m >>> 8);
    r |= (m & (r >>> 16)); m &= (m >>> 16);
    r |= (m & (r >>> 32));
    r = (r >>> 8);
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    
    r = moveBit;
    m = mh;
    r |= (m & (r >>> 1)); m &= (m >>> 1);
    r |= (m & (r >>> 2)); m &= (m >>> 2);
    r |= (m & (r >>> 4));
    // The final mask discards an end square that wrapped into column 7 of the neighbouring row.
    r = 0x7f7f7f7f7f7f7f7fL & (r >>> 1);
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    
    r = moveBit;
    m = my;
    r |= (m & (r << 1)); m &= (m << 1);
    r |= (m & (r << 2)); m &= (m << 2);
    r |= (m & (r << 4));
    r = 0xfefefefefefefefeL & (r << 1);
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    
    r = moveBit;
    m = mh;
    // Diagonal shifts combine a row and a column step: >>>9 and <<7 lower the column and reuse mh
    // and the column 7 mask, while <<9 and >>>7 raise it and reuse my and the column 0 mask.
    r |= (m & (r >>> 9)); m &= (m >>> 9);
    r |= (m & (r >>> 18)); m &= (m >>> 18);
    r |= (m & (r >>> 36));
    r = 0x7f7f7f7f7f7f7f7fL & (r >>> 9);
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    
    r = moveBit;
    m = mh;
    r |= (m & (r << 7)); m &= (m << 7);
    r |= (m & (r << 14)); m &= (m << 14);
    r |= (m & (r << 28));
    r = 0x7f7f7f7f7f7f7f7fL & (r << 7);
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    
    r = moveBit;
    m = my;
    r |= (m & (r << 9)); m &= (m << 9);
    r |= (m & (r << 18)); m &= (m << 18);
    r |= (m & (r << 36));
    r = 0xfefefefefefefefeL & (r << 9);
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    
    r = moveBit;
    m = my;
    r |= (m & (r >>> 7)); m &= (m >>> 7);
    r |= (m & (r >>> 14)); m &= (m >>> 14);
    r |= (m & (r >>> 28));
    r = 0xfefefefefefefefeL & (r >>> 7);
    if ((r & boardMe) != 0) {
      boardMe |=r;
    }
    
    // No post-shift mask contains the move square itself, so it is set here.
    boardMe |= moveBit;
    return boardMe;
  }
  
  /**
   * The square must be empty, and some direction must start with at least one opponent disc and
   * end, still on the board, at one of the mover's discs.
   */
  public static boolean checkMoveOld(int move, long boardMe, long boardThem) {
    int X = move & 0x7, Y = move / 8;
    if (get(boardMe | boardThem, X, Y)) {
      return false; // Block capturing stones
    } 

    // Check at least 1 flip
    for (int dx = -1; dx <= 1; ++dx) {
      for (int dy = -1; dy <= 1; ++dy) {
        if (dy == 0 && dx == 0) {
          continue;
        }
        int x = X + dx, y = Y + dy;
        
        if (onBoard(x, y) && get(boardThem, x, y)) {
          do {
            x += dx; y += dy;
          } while (onBoard(x, y) && get(boardThem, x, y));
          
          if (onBoard(x, y) && get(boardMe, x, y)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  
  /**
   * Walks one direction at a time by shifting a single bit and returns at the first bracketed run.
   * Walks along a column need no counter because a bit shifted past bit 0 or bit 63 becomes zero,
   * which ends the loop. Walks with a sideways step track the column in x, and the row in y for
   * shifts of 7, to stop at the board edge instead of wrapping into the neighbouring row.
   */
  public static boolean checkMove(int move, long boardMe, long boardThem) {
    if (get(boardMe | boardThem, move)) {
      return false;
    }
    int X = move & 0x7, Y = move / 8;
    long moveBit0 = 1L << move;
    long moveBit = moveBit0;
    
    // Check at least 1 flip
    // Для каждого направления идём по битовой маске через фишки соперника
    // и проверяем, что линия заканчивается своей фишкой; счётчики x, y
    // не дают уйти через край доски.
    
    moveBit = moveBit0 >>> 8;
    // The first neighbour must be an opponent disc; the do-while skips the rest of the run and the
    // landing bit must be the mover's.
    if ((boardThem & moveBit)!=0) {
      do {               moveBit >>>= 8;
      } while ((boardThem & moveBit) != 0);
      if ((boardMe & moveBit) != 0) {
        return true;
      }
    }
    
    moveBit = moveBit0 << 8;
    if ((boardThem & moveBit)!=0) {
      do {                moveBit <<= 8;
      } while ((boardThem & moveBit) != 0);
      if ((boardMe & moveBit) != 0) {
        return true;
      }
    }    

    // Shifts of 1 and 9 both raise the column by one, so they are only tried off the last column.
    if (X < 7) {
      moveBit = moveBit0 << 1;
      if ((boardThem & moveBit)!=0) {
        int x = X;
        
        do {             x++;moveBit <<= 1;
        } while ((boardThem & moveBit) != 0 && x < 7);
        if ((boardMe & moveBit) != 0 && x < 7) {
          return true;
        }
      }
      
      moveBit = moveBit0 << 9;
      if ((boardThem & moveBit)!=0) {
        int x = X;
        
        do {             x++;moveBit <<= 9;
        } while ((boardThem & moveBit) != 0 && x < 7);
        if ((boardMe & moveBit) != 0 && x < 7) {
          return true;
        }
      }
    }

    // Shifts of >>>1 and >>>9 both lower the column, hence the X > 0 guard.
    if (X > 0) {
      moveBit = moveBit0 >>> 1;
      if ((boardThem & moveBit)!=0) {
        int x = X;
        
        do {             x--;moveBit >>>= 1;
        } while ((boardThem & moveBit) != 0 && x > 0);
        if ((boardMe & moveBit) != 0 && x > 0) {
          return true;
        }
      }
      
      moveBit = moveBit0 >>> 9;
      if ((boardThem & moveBit)!=0) {
        int x = X;
        
        do {             x--;moveBit >>>= 9;
        } while ((boardThem & moveBit) != 0 && x > 0);
        if ((boardMe & moveBit) != 0 && x > 0) {
          return true;
        }
      }
    }

    moveBit = moveBit0 << 7;
    // A left shift by 7 lowers the column and raises the row, so both edges are checked before
    // starting.
    if (X > 0 && Y < 7 && (boardThem & moveBit)!=0) {
      int x = X, y = Y;
      do {             x--; y++;moveBit <<= 7;
      } while ((boardThem & moveBit) != 0 && x > 0 && y < 7);
      if ((boardMe & moveBit) != 0 && x > 0 && y < 7) {
        return true;
      }
    }

    moveBit = moveBit0 >>> 7;
    if (Y > 0 && X < 7 && (boardThem & moveBit)!=0) {
      int x = X, y = Y;
      do {             x++; y--;moveBit >>= 7;
      } while ((boardThem & moveBit) != 0 && y > 0 && x < 7);
      if ((boardMe & moveBit) != 0 && y > 0 && x < 7) {
        return true;
      }
    }
    
    return false;
  }

  public static boolean onBoard(int x, int y) {
    return x >= 0 && x < 8 & y >= 0 & y < 8;
  }

  public static boolean get(long board, int x, int y) {
    return (board & 1L<<(8*y+x)) != 0;
  }
  public static boolean get(long board, int move) {
    return (board & 1L<<move) != 0;
  }
  /**
   * The increment sits inside an assert whose condition holds for any nonzero result, so calls are
   * counted only when assertions are enabled, and both move-list methods share the counter.
   */
  public static long moveListCount = 0;
  public static long getMoveListOld(long boardMe, long boardThem) {
    assert ++moveListCount != 0;
    long res = 0;
    for (int i = 0; i < 64; ++i) {
      if (checkMoveOld(i, boardMe, boardThem)) {
        res |= 1L << i;
      }
    }
    return res;
  }
  
  /**
   * Bit i is set exactly when checkMove accepts square i.
   */
  public static long getMoveList(long boardMe, long boardThem) {
    assert ++moveListCount != 0;
    long res = 0;
    for (int i = 0; i < 64; ++i) {
      if (checkMove(i, boardMe, boardThem)) {
        res |= 1L << i;
      }
    }
    return res;    
  }
  
  /**
   * Disc difference from the first board's side, positive when it holds more discs.
   */
  public static int scoreCount(long meBoard, long themBoard) {
    return Long.bitCount(meBoard) - Long.bitCount(themBoard);
  }
  
  public static int scoreWLD(long meBoard, long themBoard) {
    int differential = Long.bitCount(meBoard) - Long.bitCount(themBoard);
    return Integer.signum(differential);  

  }
  
  /**
   * Empty squares print as a space.
   */
  static void print(long boardW, long boardB, char optA, char optB) {
    print(boardW, boardB, optA, optB, ' ');
  }
  
  /**
   * Prints eight cells per row starting from square 0, then a blank line; a bit set in both boards
   * prints as optA since boardW is tested first.
   */
  static void print(long boardW, long boardB, char optA, char optB, char optC) {
    for (int i=0;i<64;++i) {
      if ((boardW & 1L<<i) != 0) {
        System.out.print(optA);
      } else if ((boardB & 1L<<i) != 0) {
        System.out.print(optB);
      } else {
        System.out.print(optC);
      }
      if (i%8==7) {
        System.out.println();
      }
    }
    System.out.println();
  }
  
}
