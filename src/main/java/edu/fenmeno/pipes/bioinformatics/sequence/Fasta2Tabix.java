/*
 * Flattens a directory of per-chromosome reference FASTA files into one tab-separated table.
 * Matching files are read in name order, plain or gzip-compressed, and each sequence line becomes
 * a row. All rows of a chromosome are therefore contiguous, with rising positions.
 */
package edu.fenmeno.pipes.bioinformatics.sequence;

import edu.fenmeno.pipes.util.GenomicObjectUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Fasta2Tabix {

	// Writes one row per sequence line of each hs_ref_<build>_chr<N>.fa[.gz] in inputDir:
	// chromosome, first and last position (1-based, inclusive), bases.
	public void processDir(String inputDir, String build, String out) throws IOException {
		// The build is quoted so that dots in a name like "GRCh99.p1" match only themselves. Files
		// with another prefix or build are skipped.
		Pattern name = Pattern.compile("hs_ref_" + Pattern.quote(build) + "_(chr\\w+)\\.fa(\\.gz)?");
		String[] files = new File(inputDir).list();
		// The sort is lexicographic, so chr10 comes before chr2.
		Arrays.sort(files);
		try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
			for (String file : files) {
				Matcher m = name.matcher(file);
				if (!m.matches()) {
					continue;
				}
				// Strips the prefix, so "chr1" becomes "1".
				String chr = GenomicObjectUtils.computechr(m.group(1));
				InputStream in = new FileInputStream(new File(inputDir, file));
				if (m.group(2) != null) {
					in = new GZIPInputStream(in);
				}
				try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
					// Positions restart at 1 for every file.
					long pos = 1;
					String line;
					while ((line = r.readLine()) != null) {
						line = line.trim();
						// Header and blank lines do not advance the position.
						if (line.isEmpty() || line.startsWith(">")) {
							continue;
						}
						// For the first line "ACGTTGCAAG" at pos 1, this writes "1 1 10
						// ACGTTGCAAG" and pos becomes 11.
						w.write(chr + "\t" + pos + "\t" + (pos + line.length() - 1) + "\t" + line + "\n");
						pos += line.length();
					}
				}
			}
		}
	}

}
