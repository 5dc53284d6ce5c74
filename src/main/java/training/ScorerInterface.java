/*
 * Evaluates a position from two boards, an alpha-beta window and a depth.
 */
package training;

public interface ScorerInterface {
	public float eval(long boardMe,long boardThem,float alpha,float beta,int depth);
}
