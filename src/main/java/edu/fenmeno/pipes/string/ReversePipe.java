/*
 * Returns a sequence's characters in reverse order, so "ACG" becomes "GCA".
 */
package edu.fenmeno.pipes.string;

public class ReversePipe {

	public String reverse(String seq) {
		return new StringBuilder(seq).reverse().toString();
	}

}
