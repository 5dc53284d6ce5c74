/*
 * Holds a position as two bitboards, b and w. Equality and hashing delegate to HashSymm, so all
 * eight rotations and reflections of a position compare equal.
 */
package training;

public final class KnownBoard {
    long w, b;
    public KnownBoard(long boardB, long boardW) {
        b = boardB;
        w = boardW;
    }
    public boolean equals(Object o) {
        if (!(o instanceof KnownBoard)) {
            return false;
        }
        KnownBoard oKB = (KnownBoard)o;
        if (HashSymm.equalsSymmetric(oKB.b, oKB.w, this.b, this.w)) {
            return true;
        }
        return false;
    }
    public int hashCode() {
        return(HashSymm.hashSymmetric(w, b));
    }
}
