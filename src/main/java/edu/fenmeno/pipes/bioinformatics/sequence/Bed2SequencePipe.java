/*
 * Appends to each [chromosome, min, max] row the reference bases it covers. The bases come from a
 * tabix-indexed table whose rows give a chromosome, a first and last position, and the bases of
 * one line.
 */
package edu.fenmeno.pipes.bioinformatics.sequence;

import com.tinkerpop.pipes.AbstractPipe;

import htsjdk.tribble.readers.TabixReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

// Each start is [chromosome, minBP, maxBP]; the output adds the bases from minBP to maxBP (1-based, inclusive).
public class Bed2SequencePipe extends AbstractPipe<List<String>, List<String>> {

	private TabixReader reader;

	public Bed2SequencePipe(String tabixFile) throws IOException {
		reader = new TabixReader(tabixFile);
	}

	@Override
	protected List<String> processNextStart() {
		List<String> in = starts.next();
		int min = Integer.parseInt(in.get(1));
		int max = Integer.parseInt(in.get(2));
		StringBuilder seq = new StringBuilder();
		try {
			// Tabix takes a 0-based start, so min - 1 returns every row that overlaps min..max.
			// For example, min 3 and max 12 return rows 1–10 and 11–20.
			TabixReader.Iterator rows = reader.query(in.get(0), min - 1, max);
			String row;
			while ((row = rows.next()) != null) {
				// columns: chromosome, first position, last position, bases
				String[] col = row.split("\t");
				int first = Integer.parseInt(col[1]);
				// Clips each row to the request. For row 1–10 with min 3, this takes chars 2..10,
				// giving "GTTGCAAG". For row 11–20 with max 12, it takes chars 0..2, giving "GC".
				seq.append(col[3], Math.max(min, first) - first, Math.min(max, Integer.parseInt(col[2])) - first + 1);
			}
		} catch (IOException e) {
			// processNextStart cannot throw checked exceptions.
			throw new UncheckedIOException(e);
		}
		// Copies the input so that the incoming list is left unchanged.
		List<String> out = new ArrayList<String>(in);
		out.add(seq.toString());
		return out;
	}

}
