/*
 * Maps DNA bases to their complements and keeps their case. Other characters, such as N, pass
 * through unchanged.
 */
package edu.fenmeno.pipes.string;

public class ComplementPipe {

	public String complement(String seq) {
		StringBuilder sb = new StringBuilder(seq.length());
		for (char c : seq.toCharArray()) {
			int i = "ACGTacgt".indexOf(c);
			sb.append(i < 0 ? c : "TGCAtgca".charAt(i));
		}
		return sb.toString();
	}

}
