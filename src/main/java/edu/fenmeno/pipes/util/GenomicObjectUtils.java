package edu.fenmeno.pipes.util;

public class GenomicObjectUtils {

	// "chr1", "CHR1" and "1" all give "1".
	public static String computechr(String chrom) {
		if (chrom.regionMatches(true, 0, "chr", 0, 3)) {
			return chrom.substring(3);
		}
		return chrom;
	}

}
