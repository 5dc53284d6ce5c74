/*
 * Builds a weight table by reading every training line into feature slots and a score, then giving
 * each slot the mean score of the lines that use it, scaled down by the feature count. main parses
 * the file into the static scores and featureIndices arrays and checks the line count against
 * N_SAMPLE. It then averages and writes one value per line through saveParams.
 */
package training;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class AverageHeuristic {

    // Basic parameter structure
    static final String destName = "model_average.txt";
    static final int NPARAM = 216513;
    static double[] params;

    // Feature table sizes: 3^8 and 3^9
    static final int _3TO8 = 6561;
    static final int _3TO9 = 19683;

    // Parse out data from training file
    static final int N_SAMPLE = 3728444;
    static final String dataName = "../java/gen54out_cat2345.txt";
    static final int FEATURE_COUNT = 80;
    static double[] scores;
    /**
     * Row i holds the 80 flat slot numbers of sample i, filled in file order.
     */
    static int[][] featureIndices;
    static {
        scores = new double[N_SAMPLE];
        featureIndices = new int[N_SAMPLE][FEATURE_COUNT];
    }

    public static void main(String[] args) {
        params = new double[NPARAM];
        try {
            // Parse the file
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataName))));
            String line;
            int i = 0;
            System.out.println("Start import");
            while ((line = br.readLine()) != null) {
                // Parse line: evaluation features, expected score
                String[] parts = line.split(",");
                float score = Float.valueOf(parts[1]);
                scores[i] = score;
                // Split evaluation features into individual array indices
                String[] summands = parts[0].split("\\+");
                int featureNum = 0;
                for (String term : summands) {
                    // Parse this term
                    String arrayAccessed = term.split("\\[")[0];
                    String indexIntoArray = term.split("\\[")[1];
                    // Drops the closing bracket: "v18l2[40]" gives table v18l2 and index 40.
                    int indexInt = Integer.valueOf(indexIntoArray.substring(0, indexIntoArray.length() - 1));
                    // Convert array accessed into base array offset
                    int destIndex;
                    switch (arrayAccessed) {
                        case "dummy":
                            // do nothing; ignore
                            continue;
                        case "v18l0":
                            // The four 3^8 tables sit first, back to back, so v18l2[40] lands at
                            // 2*6561 + 40 = 13162.
                            destIndex = _3TO8 * 0 + indexInt;
                            break;
                        case "v18l1":
                            destIndex = _3TO8 * 1 + indexInt;
                            break;
                        case "v18l2":
                            destIndex = _3TO8 * 2 + indexInt;
                            break;
                        case "v18l3":
                            destIndex = _3TO8 * 3 + indexInt;
                            break;
                        case "v33l00":
                            // The six 3^9 tables follow after 4*6561 = 26244 slots, so v33l01[5]
                            // lands at 26244 + 19683 + 5 = 45932.
                            destIndex = _3TO8 * 4 + _3TO9 * 0 + indexInt;
                            break;
                        case "v33l01":
                            destIndex = _3TO8 * 4 + _3TO9 * 1 + indexInt;
                            break;
                        case "v33l02":
                            destIndex = _3TO8 * 4 + _3TO9 * 2 + indexInt;
                            break;
                        case "v33l11":
                            destIndex = _3TO8 * 4 + _3TO9 * 3 + indexInt;
                            break;
                        case "v33l12":
                            destIndex = _3TO8 * 4 + _3TO9 * 4 + indexInt;
                            break;
                        case "v33l22":
                            destIndex = _3TO8 * 4 + _3TO9 * 5 + indexInt;
                            break;
                        default:
                            throw new RuntimeException("Bad array " + arrayAccessed + " in line #" + i + ": " + line);
                    }
                    featureIndices[i][featureNum++] = destIndex;
                }
                // Sanity check
                if (featureNum != FEATURE_COUNT) {
                    throw new RuntimeException("Wrong number of features: " + featureNum + " vs. " + FEATURE_COUNT);
                }
                i++;
                // Prints a dot after each tenth of the expected sample count, which is every
                // 372844 lines.
                if (i % (N_SAMPLE / 10) == 0) {
                    System.out.print(".");
                }
            }
            br.close();
            System.out.println();
            // More lines than N_SAMPLE would already have failed on the array store, so this check
            // catches a short file.
            if (i != N_SAMPLE) {
                throw new RuntimeException("Wrong number of lines: " + i + " vs. " + N_SAMPLE);
            }
        } catch (IOException ioex) {
            throw new RuntimeException(ioex);
        }

        // Basic averaging
        double[] totScore = new double[NPARAM];
        int[] count = new int[NPARAM];
        for (int c=0; c < N_SAMPLE; c++) {
            if (c % 1000 == 0) System.out.println(" - c="+c);
            if (c % 100 == 0) System.out.print(".");
            for (int f=0; f < FEATURE_COUNT; f++) {
                totScore[ featureIndices[c][f] ] += scores[c];
                count[ featureIndices[c][f] ]++;
            }
        }
        for (int i=0; i < NPARAM; i++) {
            if (i % 1000 == 0) System.out.println(" - i="+i);
            if (i % 100 == 0) System.out.print(".");
            if (count[i] != 0) {
                // Dividing by count times 80 spreads a sample's score over its 80 features: a slot
                // seen in two samples scored 10 and 20 gets 30 / 160 = 0.1875. Slots that no
                // sample uses keep zero.
                params[i] = totScore[i] / (count[i] * FEATURE_COUNT);
            }
        }

        // Save params
        saveParams(params);
    }

    public static void saveParams(double[] params) {
        try {
            // Writes one parameter per line in slot order to a file in the working directory; if
            // the file cannot be opened, only the trace is printed and main ends without output.
            PrintWriter pw = new PrintWriter(destName);
            for (double d : params) {
                pw.println(d);
            }
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
