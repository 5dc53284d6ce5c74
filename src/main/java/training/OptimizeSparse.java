/*
 * Fits a linear evaluation model in which each sample's estimate is the sum of 104 weights picked
 * from a flat array of 33 blocks of 6561 entries, and measures summed squared error against each
 * sample's recorded score. main loads the weights, parses the sample file into per-sample index
 * lists, and starts the worker threads. It then either only reports error statistics or first runs
 * conjugate gradient and saves the weights. The four daemon workers share params, featureIndices
 * and scores, and scoreMulti hands each one a slice, so openThreads must run before any scoreMulti
 * call.
 */
package training;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.function.Function;

public class OptimizeSparse {
	static String loadName="../data/gen35_done/model_gen35_44.txt";
	static String destName = "../data/model_gen35_lousy_foobar.txt";
	/**
	 * 3 to the 8th; each named table in the sample file occupies one block of this size inside
	 * params.
	 */
	static final int _3TO8 = 6561;
	static final int NPARAM = 33*_3TO8;
	static double[] params;
	
	static final boolean TEST = true;
	static final int N_SAMPLE=100000;
	static final String dataName = "../data/gen35_done/train_gen35_heldout_100k.txt";//heldout is 100k
	/**
	 * Indexed by sample slot, in the same order as featureIndices; both start zero-filled.
	 */
	static double[] scores = new double[N_SAMPLE];
	static final int FEATURE_COUNT = 104;
	static int[][] featureIndices = new int[N_SAMPLE][FEATURE_COUNT];
	static final int NTHREAD = 4;
	/**
	 * One slot per worker, written by that worker and summed by scoreMulti only after every worker
	 * has reported.
	 */
	static final double[] errTerms = new double[NTHREAD];
	static final Object threadNotify = new Object();
	static final Object workDoneNotify = new Object();
	static final Thread[] threads = new Thread[NTHREAD];
	/**
	 * Incremented by workers while holding workDoneNotify; scoreMulti waits until it reaches
	 * NTHREAD.
	 */
	static int threads_completed;
	/**
	 * Set by scoreMulti to start a worker and cleared by the worker once its errTerms slot is
	 * written.
	 */
	static final boolean[] threadToWork = new boolean[NTHREAD];
	
	/**
	 * Reads one double per line into params in file order; a short file throws at the final count
	 * check, while extra lines overrun params and throw before it.
	 */
	static void loadParams() {
		if(loadName==null) {
			for(int p=0;p<NPARAM;p++)
				params[p]=0;
			return;
		}
		System.out.println("LOADING FROM "+loadName);
		try (BufferedReader br = new BufferedReader(new FileReader(loadName))) {
			int i=0;
			String line;
			while((line=br.readLine())!=null){
				double val = Double.valueOf(line);
				params[i] = val;
				i++;
			}
			if(i!=NPARAM) throw new RuntimeException("Number of lines "+i+" in file "+loadName+" does not match expected "+NPARAM+" variables");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Each line reads "terms,score" where terms are name[index] joined by '+'; a term becomes its
	 * table's block offset plus index.
	 */
	static void loadTraining() {
		BufferedReader br;
		String line = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataName))));
			System.out.println("Start import");
			int i=0;
			while ((line = br.readLine()) != null) {
				// Blank lines do not use up a sample slot.
				if(line.equals("")) continue;
				try {
					String[] parts = line.split(",");
					float score = Float.valueOf(parts[1]);
					scores[i] = score;
					
					String[] summands = parts[0].split("\\+");
					int featureNum=0;
					for(String term : summands) {
						
						String arrayAccessed = term.split("\\[")[0];
						String indexIntoArray = term.split("\\[")[1];
						// Drops the closing ']' before parsing the index.
						int indexInt = Integer.valueOf(indexIntoArray.substring(0,indexIntoArray.length()-1));
						int destIndex;
						// map each named table onto its block in the flat parameter array
						switch(arrayAccessed) {
						case "cn": destIndex = indexInt + 15*_3TO8; break;
						case "e24": destIndex = 5*_3TO8 + indexInt; break;
						// Dummy terms add no index and do not count toward the 104.
						case "dummy": continue;
						case "di": destIndex = 4*_3TO8 + indexInt; break;
						case "18_0": destIndex = 0*_3TO8 + indexInt; break;
						case "18_1": destIndex = 1*_3TO8 + indexInt; break;
						case "18_2": destIndex = 2*_3TO8 + indexInt; break;
						case "18_3": destIndex = 3*_3TO8 + indexInt; break;
						case "33_00": destIndex = 6*_3TO8 + indexInt; break;
						case "33_33_00": destIndex = 6*_3TO8 + indexInt; break;
						case "33_01": destIndex = 9*_3TO8 + indexInt; break;
						case "33_02": destIndex = 12*_3TO8 + indexInt; break;
						case "33_11": destIndex = 24*_3TO8 + indexInt; break;
						case "33_12": destIndex = 27*_3TO8 + indexInt; break;
						case "33_22": destIndex = 30*_3TO8 + indexInt; break;
						default: throw new RuntimeException("Bad array "+arrayAccessed+" in line #"+i+": "+line);
						}
						// For example, "di[5]" becomes 4*6561+5 = 26249.
						featureIndices[i][featureNum++] = destIndex;
					}
					if(featureNum!=FEATURE_COUNT) {
						br.close();
						throw new RuntimeException("Wrong number of features: "+featureNum+" vs. "+FEATURE_COUNT);
					}
					i++;
					if(i%10000==0) System.out.print(".");
				} catch(Exception e) {
					System.err.println("Skipping line: "+e);
					i++;
				}
			}
			br.close();
			System.out.println();
			// Skipped lines count here, so the file must hold exactly N_SAMPLE non-blank lines.
			if(i!=N_SAMPLE) throw new RuntimeException("Wrong number of lines: "+i+" vs. "+N_SAMPLE);
		} catch (IOException e) {
			System.err.println("Err on a line: "+line);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Writes one value per line in the layout loadParams reads; a file that cannot be opened only
	 * prints a stack trace.
	 */
	static void saveParams(double[] params) {
		if(destName==null) {
			return;
		}
		try {
			PrintWriter pw = new PrintWriter(destName);
			for(double d : params) {
				pw.println(d);
			}
			pw.flush();
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	static void openThreads() {
		for(int i=0;i<NTHREAD;i++) {
			final int threadID = i;
			// Each worker loops forever: it waits for its flag, scores its slice into errTerms,
			// clears the flag, then bumps the shared counter and wakes main.
			threads[i] = new Thread() {
				int id = threadID;
				public void run() {
					while(true) {
						synchronized(threadNotify)	{
							// Rechecking the flag in a loop means a wakeup meant for other
							// workers, or a spurious one, never starts extra work.
							while(!threadToWork[id]) {
								try {
									threadNotify.wait();
								} catch (InterruptedException e) {}
							}
						}
						errTerms[id] = scorePart(id);
						threadToWork[id]=false;
						synchronized(workDoneNotify) {
							threads_completed++;
							workDoneNotify.notify();
						}
					}
				}
			};
			// Daemon threads let the JVM exit when main returns, even though the workers never
			// leave their loops.
			threads[i].setDaemon(true);
			threads[i].start();
		}
	}

	
	public static void main(String[] args) {
		params = new double[NPARAM];
		if(loadName!=null) loadParams();
		if(dataName!=null) loadTraining();
		openThreads();
		System.out.println("Loaded with score = " + scoreMulti());
		// TEST only scores the loaded model; otherwise the weights are fitted and saved first.
		if(!TEST) {
			doNonlinearConjGradient(5, 200);
			saveParams(params);
		}
		System.out.println("TESTING ON "+dataName);
		scoreOther();
	}
	
	static void speedTest() {
		long start = System.currentTimeMillis();
		for(int i=0; i<20; i++) {
			scoreMulti();
			if(i%2==0)System.out.print("~");
		}
		// Times 20 full scoreMulti passes.
		System.out.println("20 in "+(System.currentTimeMillis()-start)+"ms");
	}
	
	/**
	 * Prints how many parameters share each usage count, in ascending order. Sorted counts
	 * [0,0,0,2,2,5] print "3 of a frequency 0" then "2 of a frequency 2". The run that first
	 * exceeds 1000 is never printed.
	 */
	static void usageStates() {
		int[] counts = new int[NPARAM];
		for(int i=0; i<N_SAMPLE; i++) {
			for(int j=0; j<FEATURE_COUNT; j++) {
				counts[featureIndices[i][j]]++;
			}
		}
		Arrays.sort(counts);
		int i=1;
		int val=counts[0];
		int n=1;
		while(i<NPARAM) {
			if(counts[i]==val) {
				i++;
				n++;
			} else {
				System.out.println(n+" of a frequency "+val);
				val=counts[i];
				i++;
				n=1;
				if(val>1000) break;
			}
		}
	}
	
	/**
	 * Parameters referenced by fewer than minUsage samples get no gradient and never move.
	 */
	static void doNonlinearConjGradient(int minUsage, int runs) {
		int[] counts = new int[NPARAM];
		for(int i=0; i<N_SAMPLE; i++) {
			for(int j=0; j<FEATURE_COUNT; j++) {
				counts[featureIndices[i][j]]++;
			}
		}
		double[] derivativePrev = new double[NPARAM];
		double[] derivativeNew = new double[NPARAM];
		double[] conjugateS = new double[NPARAM];
		double alpha;
		for(int iter=0; iter<runs; iter++) {
			// Swapping the buffers keeps the last gradient for beta without allocating.
			double[] temp = derivativePrev;
			derivativePrev = derivativeNew;
			derivativeNew = temp;
			for(int p=0; p<NPARAM; p++)
				derivativeNew[p] = 0;
			for(int t=0; t<N_SAMPLE; t++) {
				double est = dotSparse(featureIndices[t], params);
				double err = est-scores[t];
				for(int i=0; i<FEATURE_COUNT; i++) {
					int p = featureIndices[t][i];
					if(counts[p] < minUsage) continue;
					// Every feature value is 1, so each sample adds 2*err to each weight it
					// references; an index repeated within a sample adds twice.
					derivativeNew[p] += 2*err;
				}
			}
			double beta;
			if(iter==0) {
				beta = 0;
			} else {
				double num = 0;
				for(int p=0; p<NPARAM; p++) {
					num += derivativeNew[p]*derivativeNew[p];
				}
				double denom = 0;
				for(int p=0; p<NPARAM; p++) {
					denom+=derivativePrev[p]*derivativePrev[p];
				}
				// Ratio of squared gradient norms for successive iterations.
				beta = num/denom;
			}
			if(beta<0) {
				System.out.println("Beta went negative at iter="+iter+", returning early");
				return;
			}
			for(int p=0; p<NPARAM; p++) {
				// conjugateS follows the gradient, which points uphill.
				conjugateS[p] = derivativeNew[p] + beta * conjugateS[p];
			}
			double scoreA, scoreB, scoreMid;
			final double h = 8.882039060365535e-07;
			scoreA = scoreMulti();
			
			// sample the score at 0, h and 2h along the search direction, then jump to the parabola's minimum
			for(int p=0; p<NPARAM; p++)
				if(counts[p]>=minUsage)
					params[p] += h*conjugateS[p];
			scoreMid = scoreMulti();
			for(int p=0; p<NPARAM; p++)
				if(counts[p]>=minUsage)
					params[p] += h*conjugateS[p];
			scoreB = scoreMulti();
			for(int p=0; p<NPARAM; p++)
				if(counts[p]>=minUsage)
					params[p] -= 2*h*conjugateS[p];
			// Vertex of the parabola through (0,A), (h,M), (2h,B). With A=100, M=101, B=102.2:
			// alpha = h + h*(-2.2)/0.4 = -4.5h, a step against the uphill direction.
			alpha = h + h*(scoreA-scoreB)/(2*(scoreA+scoreB-2*scoreMid));
			for(int p=0; p<NPARAM; p++) {
				if(counts[p]>=minUsage) {
					params[p] += alpha * conjugateS[p];
				}
			}
			if(iter%10==0) {
				System.out.println("iter="+iter);
				scoreOther();
			} else {
				System.out.print(".");
			}
		}
	}
	
	/**
	 * Sums the weights at the listed indices, which is the model's estimate for one sample.
	 */
	static double dotSparse(int[] index, double[] refs) {
		double sum=0;
		for(int i=0; i<index.length; i++) {
			sum+=refs[index[i]];
		}
		return sum;
	}
	
	/**
	 * Single-threaded version of the total that scoreMulti splits across workers.
	 */
	public static double score() {
		double totErr = 0;
		for(int t=0; t<N_SAMPLE; t++) {
			double est = dotSparse(featureIndices[t], params);
			double err = est-scores[t];
			totErr += err*err;
		}
		return totErr;
	}
	
	//bounds are from id to id+1, inclusive exclusive
	static double scorePart(int id) {
		// With 100000 samples and 4 workers, id 1 covers samples 25000 through 49999.
		int start = id*N_SAMPLE/NTHREAD;
		int end = (id+1)*N_SAMPLE/NTHREAD;
		double totErr = 0;
		for(int t=start; t<end; t++) {
			double est = dotSparse(featureIndices[t], params);
			double err = est-scores[t];
			totErr += err*err;
		}
		return totErr;
	}
	
	public static double scoreMulti() {
		// Flags are set and the counter reset before any worker is woken.
		for(int i=0; i<NTHREAD; i++) {
			threadToWork[i]=true;
		}
		threads_completed=0;
		synchronized(threadNotify) {
			threadNotify.notifyAll();
		}
		synchronized(workDoneNotify) {
			// Waits until all four workers have reported, so every errTerms slot is written before
			// the sum is taken.
			while(threads_completed<NTHREAD) {
				try {
					workDoneNotify.wait();
				} catch (InterruptedException e) {}
			}
			double sumOfSums=0;
			for(int t=0; t<NTHREAD; t++) {
				sumOfSums += errTerms[t];
			}
			return sumOfSums;
		}
	}
	
	/**
	 * Fraction of samples whose estimate has the opposite sign to the target or where the product
	 * is zero; 3 such samples out of 100000 give 0.00003.
	 */
	static final Function<double[], Double> wrongSignTest = (double[] params) -> {
		double totErr = 0;
		for(int t=0; t<N_SAMPLE; t++) {
			final double est = dotSparse(featureIndices[t], params);
			if(est*scores[t] <= 0) totErr+=1;
		}
		return totErr/N_SAMPLE;
	};
	
	/**
	 * Largest absolute error among wrong-sign samples, or 0 when there are none.
	 */
	static final Function<double[], Double> maxWrongTest = (double[] params) -> {
		double maxErr = 0;
		for(int t=0; t<N_SAMPLE; t++) {
			final double est = dotSparse(featureIndices[t], params);
			if(est*scores[t] <= 0) maxErr=Math.max(maxErr, Math.abs(est-scores[t]));
		}
		return maxErr;
	};
	
	
	public static void scoreOther() {
		double scoreEst = scoreMulti();
		// Root mean squared error: a total of 400000 over 100000 samples prints 2.0.
		System.out.println("stdDev="+Math.sqrt(scoreEst/N_SAMPLE));
		System.out.println("acc="+(1-wrongSignTest.apply(params)));
		System.out.println("maxErr="+maxWrongTest.apply(params));
	}
}
