package training;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class BlendHeuristics {

    public static void main(String[] args) {
        String[] filenames = {
            "model_svd_small.txt", // A
            "model_svd_big_145.txt" // B
        };
        String output = "model_svd_merge.txt"; // AB

        int SOLVE_VARS = 216513;

        int[] contributions = new int[SOLVE_VARS];
        double[] values = new double[SOLVE_VARS];

        for (String file : filenames) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                int lineNo = 0;
                while ((line = br.readLine()) != null) {
                    double val = Double.valueOf(line);
                    // Line k of each file adds into slot k, and a file longer than SOLVE_VARS
                    // throws.
                    values[lineNo] += val;
                    contributions[lineNo]++;
                    lineNo++;
                }
                br.close();
                System.out.println("Loaded " + file + " with " + lineNo);
            } catch (IOException ioex) {
                throw new RuntimeException(ioex);
            }
        }

        // Average em all
        for (int k=0; k < SOLVE_VARS; k++) {
            // Each slot is divided by its own count of contributions, so a slot missing from a
            // shorter file keeps the mean of the files that hold it. For example, 0.2 and 0.6 give
            // 0.4, and 0.2 alone stays 0.2.
            values[k] /= contributions[k];
        }

        // Save to output
        try {
            PrintWriter pw = new PrintWriter(output);
            for (double v : values) {
                pw.println(v);
            }
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        System.out.println("Merge complete.");
    }
}
