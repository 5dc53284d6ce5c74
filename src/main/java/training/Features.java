/*
 * Scores a position as a sum of learned weights: fixed groups of squares are read from both
 * bitboards, encoded as a base-3 index (0 empty, 1 mine, 2 theirs) and used to index one flat
 * weight array. getFeatureScore repeats thirteen lookups on the board and on seven images built by
 * HashSymm and adds them all, while getFeatureDesc computes the same indices and renders them as
 * text. Each get*Feature method gathers a pattern's squares into a small binary mask, and
 * combineIndex merges the two masks into the ternary index.
 */
package training;

class Features {
	static final int _3TO8 = 6561; // 3^8, for 8-cell tuples
	static final int _3TO9 = 19683; // 3^9, for square 3x3 tuples
	static final int _3TO10 = 59049; // 3^10, for the center tuple
  
  /**
   * binToTern[i] reads the binary digits of i as a base-3 number, e.g. 5 (binary 101) becomes 9 +
   * 1 = 10; with 1024 entries, masks must fit in 10 bits.
   */
  static int[] binToTern = new int[0x400];
  static {
    for (int i=0;i<binToTern.length;++i) {
      binToTern[i] = Integer.parseInt(Integer.toString(i, 2), 3);
    }
  }
  
  /**
   * The opponent's expansion is doubled, so each cell's ternary digit is 0, 1 or 2 provided no bit
   * is set in both masks. Example: me = 1, them = 2 gives 1 + 2*3 = 7, ternary 21.
   */
  public static int combineIndex(int me, int them) {
    return binToTern[me]+2*binToTern[them];
  }
  
  public static int get18Feature(long board, int y) {
    return (0xFF & (int)(board >>> (8*y)));
  }
  
  /**
   * Shifts square (x, y) to bit 0, then packs three columns of rows y, y+1 and y+2 into 9 bits,
   * row y in bits 6-8, row y+1 in 3-5, row y+2 in 0-2. x above 5 would pull in cells from the next
   * row; callers use 0-2.
   */
  public static int get33Feature(long board, int x, int y) {
    int alignedBoard = (int) (board >>> (x | (y << 3)));
    return ((7 & alignedBoard) << 6)
    | ((0x700 & alignedBoard) >> 5)
    | ((0x70000 & alignedBoard) >> 16);
  }
  
  /**
   * Keeps the eight squares with x + y = 7, shifted down to bits 6, 13, ..., 55. Since 2^9 leaves
   * remainder 1 modulo 511, bit k lands on bit k mod 9, here 6, 4, 2, 0, 7, 5, 3, 1, all distinct,
   * so the result is an 8-bit mask.
   */
  public static int getDiagFeature(long board) {
    return (int)Long.remainderUnsigned((board & 0x0102040810204080L)>>1, 511);
  }
  /**
   * Keeps ten squares in rows 2-5 (columns 4-5, 3-5, 2-4, 2-3); after the shift they sit at bits
   * 5, 6, 12-14, 19-21, 27, 28, and since 2^12 leaves remainder 1 modulo 4095, each moves to its
   * position mod 12, giving distinct bits 0-9 and a mask below 1024.
   */
  public static int getCenterFeature(long board) {
    return (int)Long.remainderUnsigned((board & 0x00000C1C38300000L) >> 15, 4095);
  }

  /**
   * Takes columns 2-5 of rows 0 and 1: the shift and mask put row 0's cells in bits 4-7 and row
   * 1's in bits 12-15, and the remainder modulo 4095 folds bits 12-15 onto 0-3, so 0xf0f0 becomes
   * 255.
   */
  public static int getEdge24Feature(long board) {
    return (((int)board << 2) & 0xf0f0 ) % 4095;
  }
  
  public static int read18Feature(long boardMe, long boardThem, int y) {
    return combineIndex(get18Feature(boardMe, y), get18Feature(boardThem, y));
  }

  public static int read33Feature(long boardMe, long boardThem, int x, int y) {
    return combineIndex(get33Feature(boardMe, x, y), get33Feature(boardThem, x, y));
  }

  public static int readDiagFeature(long boardMe, long boardThem) {
    return combineIndex(getDiagFeature(boardMe), getDiagFeature(boardThem));
  }

  public static int readCenterFeature(long boardMe, long boardThem) {
    return combineIndex(getCenterFeature(boardMe), getCenterFeature(boardThem));
  }
  
  public static int readEdge24Feature(long boardMe, long boardThem) {
    return combineIndex(getEdge24Feature(boardMe), getEdge24Feature(boardThem));
  }
  
  /**
   * Counts calls only when assertions are enabled, since the increment sits inside an assert.
   */
  public static long featureScoreCount = 0;
  public static float getFeatureScore(long boardMe, long boardThem, float[] heuristicParams, boolean failFast) {
    assert ++featureScoreCount != 0;

    float result = 0;

    // All eight images are scored with the same tables, so one pattern weight applies wherever any
    // image shows that pattern.
    long[] boardMeImages = new long[] {
      boardMe,
      HashSymm.vImg(boardMe),
      HashSymm.hImg(boardMe),
      HashSymm.cwImg(boardMe),
      HashSymm.ccwImg(boardMe),
      HashSymm.invImg(boardMe),
      HashSymm.diagImg(boardMe),
      HashSymm.diag2Img(boardMe),
    };

    long[] boardThemImages = new long[] {
      boardThem,
      HashSymm.vImg(boardThem),
      HashSymm.hImg(boardThem),
      HashSymm.cwImg(boardThem),
      HashSymm.ccwImg(boardThem),
      HashSymm.invImg(boardThem),
      HashSymm.diagImg(boardThem),
      HashSymm.diag2Img(boardThem),
    };

    // Reassigning the parameters lets the same read calls below take each image pair in turn.
    for (int i = 0;i < 8; ++i) {
      boardMe = boardMeImages[i];
      boardThem = boardThemImages[i];

      int _b1 = read18Feature(boardMe, boardThem, 0);
      int _b2 = read18Feature(boardMe, boardThem, 1);
      int _b3 = read18Feature(boardMe, boardThem, 2);
      int _b4 = read18Feature(boardMe, boardThem, 3);

      int _diag = readDiagFeature(boardMe, boardThem);
      int _e24 = readEdge24Feature(boardMe, boardThem);
      
      int _a11 = read33Feature(boardMe, boardThem, 0, 0);
      int _a12 = read33Feature(boardMe, boardThem, 0, 1);
      int _a13 = read33Feature(boardMe, boardThem, 0, 2);
      int _center = readCenterFeature(boardMe, boardThem);
      int _a22 = read33Feature(boardMe, boardThem, 1, 1);
      int _a23 = read33Feature(boardMe, boardThem, 1, 2);
      int _a33 = read33Feature(boardMe, boardThem, 2, 2);
      
      // heuristicParams holds six tables of 3^8 (rows 0-3, diagonal, edge), three of 3^9 (blocks
      // at (0,0), (0,1), (0,2)), one of 3^10 (centre) and three more of 3^9; each offset sums the
      // sizes before it, 216,513 entries in all.
      result += heuristicParams[_b1 +   0];
      result += heuristicParams[_b2 +   _3TO8];
      result += heuristicParams[_b3 +   _3TO8*2];
      result += heuristicParams[_b4 +   _3TO8*3];
      result += heuristicParams[_diag + _3TO8*4];
      result += heuristicParams[_e24 + _3TO8*5];
      result += heuristicParams[_a11 +   _3TO8*6];
      result += heuristicParams[_a12 +   _3TO8*6 + _3TO9];
      result += heuristicParams[_a13 +   _3TO8*6 + _3TO9*2];
      result += heuristicParams[_center +   _3TO8*6 + _3TO9*3];
      result += heuristicParams[_a22 +   _3TO8*6 + _3TO9*3 + _3TO10];
      result += heuristicParams[_a23 +   _3TO8*6 + _3TO9*4 + _3TO10];
      result += heuristicParams[_a33 +   _3TO8*6 + _3TO9*5 + _3TO10];
    }
    return result;
  }
  
  /**
   * Writes each image's thirteen indices as +name[index], in a different order from the scoring
   * loop; substring(1) drops the leading plus, and eight passes always leave text.
   */
  public static String getFeatureDesc(long boardMe, long boardThem) {
    String result = "";
    long[] boardMeImages = new long[] {
      boardMe,
      HashSymm.vImg(boardMe),
      HashSymm.hImg(boardMe),
      HashSymm.cwImg(boardMe),
      HashSymm.ccwImg(boardMe),
      HashSymm.invImg(boardMe),
      HashSymm.diagImg(boardMe),
      HashSymm.diag2Img(boardMe),
    };

    long[] boardThemImages = new long[] {
      boardThem,
      HashSymm.vImg(boardThem),
      HashSymm.hImg(boardThem),
      HashSymm.cwImg(boardThem),
      HashSymm.ccwImg(boardThem),
      HashSymm.invImg(boardThem),
      HashSymm.diagImg(boardThem),
      HashSymm.diag2Img(boardThem),
    };
    
    for (int i = 0;i < 8; ++i) {
      boardMe = boardMeImages[i];
      boardThem = boardThemImages[i];
      
      int _b1 = read18Feature(boardMe, boardThem, 0);
      int _b2 = read18Feature(boardMe, boardThem, 1);
      int _b3 = read18Feature(boardMe, boardThem, 2);
      int _b4 = read18Feature(boardMe, boardThem, 3);

      int _diag = readDiagFeature(boardMe, boardThem);
      int _e24 = readEdge24Feature(boardMe, boardThem);

      int _a11 = read33Feature(boardMe, boardThem, 0, 0);
      int _a12 = read33Feature(boardMe, boardThem, 0, 1);
      int _a13 = read33Feature(boardMe, boardThem, 0, 2);
      int _center = readCenterFeature(boardMe, boardThem);
      int _a22 = read33Feature(boardMe, boardThem, 1, 1);
      int _a23 = read33Feature(boardMe, boardThem, 1, 2);
      int _a33 = read33Feature(boardMe, boardThem, 2, 2);
      
      // Each index must fit its table: 3^8 for rows, diagonal and edge, 3^9 for blocks, 3^10 for
      // the centre.
      assert _b1<_3TO8; assert _b2<_3TO8; assert _b3<_3TO8; assert _b4<_3TO8;
      assert _diag<_3TO8;  
      assert _e24<_3TO8;  
      assert _a11<_3TO9; assert _a12<_3TO9; assert _a13<_3TO9;
      assert _center<_3TO10; 
      assert _a22<_3TO9; assert _a23<_3TO9; assert _a33<_3TO9;

      result += "+33_00["+_a11+"]";
      result += "+33_01["+_a12+"]";
      result += "+33_02["+_a13+"]";
      result += "+33_11["+_a22+"]";
      result += "+33_12["+_a23+"]";
      result += "+33_22["+_a33+"]";
      result += "+18_0[" + _b1 + "]";
      result += "+18_1[" + _b2 + "]";
      result += "+18_2[" + _b3 + "]";
      result += "+18_3[" + _b4 + "]";
      result += "+di[" + _diag + "]";
      result += "+e24[" + _e24 + "]";
      result += "+cn[" + _center + "]";
    }
    
    return result.substring(1);
  }
}
