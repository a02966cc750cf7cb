/*
 * Tests Genome against a tiny made-up reference. Once per class, two FASTA files are converted
 * into an indexed build under a temporary folder. The tests then check the produced files, the
 * build listing, lookups on both strands, and failures for bad input, unknown builds and
 * unreadable data.
 */
package edu.fenmeno.biorAPI.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import htsjdk.tribble.readers.TabixReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenomeTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File genomes;
	static Genome genome;

	/**
	 * The gzip flag lets the tests cover both .fa and .fa.gz inputs.
	 */
	static void write(File f, String text, boolean gzip) throws IOException {
		try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
			out.write(text.getBytes("US-ASCII"));
		}
	}

	// Job 1 builds the genome that the job 3 tests read.
	@BeforeClass
	public static void buildGenome() throws Exception {
		File raw = tmp.newFolder("raw");
		genomes = tmp.newFolder("genomes");
		write(new File(raw, "hs_ref_GRCh99.p1_chr1.fa.gz"), ">chr1\nACGTTGCAAG\nGCTTAACCGG\nTTAAACCCGG\n", true);
		write(new File(raw, "hs_ref_GRCh99.p1_chr2.fa"), ">chr2\nGGGGCCCCAA\nTT\n", false);
		// This has a different prefix and build, so chr3 must not appear in the index.
		write(new File(raw, "hs_alt_Other_chr3.fa.gz"), ">chr3\nAAAA\n", true);
		// The tests expect Genome to write and read its builds in this folder through this
		// property.
		System.setProperty("genomes_path", genomes.getPath());
		Genome.main(new String[] {raw.getPath(), "GRCh99.p1"});
		genome = new Genome();
	}

	@Test
	public void buildIndexedGenome() throws Exception {
		File dir = new File(genomes, "GRCh99.p1");
		assertEquals(new TreeSet<String>(Arrays.asList("hs_ref_GRCh99.p1.fa.tsv.bgz", "hs_ref_GRCh99.p1.fa.tsv.bgz.tbi")),
				new TreeSet<String>(Arrays.asList(dir.list())));
		TabixReader reader = new TabixReader(new File(dir, "hs_ref_GRCh99.p1.fa.tsv.bgz").getPath());
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), reader.getChromosomes());
		// chr2's first line GGGGCCCCAA covers positions 1–10, so TT is the row for 11–12.
		assertEquals("2\t11\t12\tTT", reader.query("2:11-11").next());
	}

	@Test
	public void getGenomeBuilds() throws Exception {
		File dir = tmp.newFolder("builds");
		for (String name : new String[] {"GRCh37.p13", "GRCh38", "hg19"}) {
			new File(dir, name).mkdir();
		}
		Genome g = new Genome();
		g.buildPath = dir.getPath();
		// Only the GRCh names are expected back, so hg19 must be left out.
		assertEquals(new HashSet<String>(Arrays.asList("GRCh37.p13", "GRCh38")), new HashSet<String>(g.getGenomeBuilds()));
	}

	@Test
	public void getReferenceSequence() throws Exception {
		// Range 3–12 spans positions 3–10 of the first line and 11–12 of the second.
		assertEquals("GTTGCAAGGC", genome.getReferenceSequence("GRCh99.p1", "chr1", "3", "12", "+"));
		// A bare chromosome name and swapped bounds must give the same bases.
		assertEquals("GTTGCAAGGC", genome.getReferenceSequence("GRCh99.p1", "1", "12", "3", "+"));
		// The minus strand gives the reverse complement of the plus result, CGGAACGTTG
		// complemented.
		assertEquals("GCCTTGCAAC", genome.getReferenceSequence("GRCh99.p1", "chr1", "3", "12", "-"));
	}

	@Test
	public void getReferenceSequenceErrors() throws Exception {
		try {
			// A non-numeric position must fail while parsing.
			genome.getReferenceSequence("GRCh99.p1", "chr1", "x", "12", "+");
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			genome.getReferenceSequence("GRCh00", "chr1", "3", "12", "+");
			fail();
		} catch (IOException e) {
			// The message must start with this text.
			assertEquals(0, e.getMessage().indexOf("no path for build"));
		}
		File broken = new File(genomes, "GRCh98");
		broken.mkdir();
		// This is a plain-text file under the .bgz name with no .tbi index beside it, so the
		// lookup must fail with IOException.
		write(new File(broken, "hs_ref_GRCh98.fa.tsv.bgz"), "1\t1\t4\tACGT\n", false);
		try {
			genome.getReferenceSequence("GRCh98", "chr1", "1", "4", "+");
			fail();
		} catch (IOException e) {
		}
	}

}
