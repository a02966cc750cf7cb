/*
 * Builds and serves tabix-indexed reference genomes, one subdirectory per build under a genomes
 * root that SystemProperties supplies and buildPath caches on first use. buildIndexedGenome turns
 * a FASTA directory into a bgzip-compressed, tabix-indexed .tsv.bgz file, and
 * constructPathForBuild later finds that same file by its suffix. getReferenceSequence resolves a
 * build to one cached GetBases reader, orders the coordinates, reads the bases through a
 * Bed2SequencePipe pipeline and reverse-complements them for the minus strand.
 */
package edu.fenmeno.biorAPI.resources;

import com.tinkerpop.pipes.Pipe;
import com.tinkerpop.pipes.util.Pipeline;

import edu.fenmeno.exec.Command;
import edu.fenmeno.pipes.bioinformatics.sequence.Bed2SequencePipe;
import edu.fenmeno.pipes.bioinformatics.sequence.Fasta2Tabix;
import edu.fenmeno.pipes.string.ComplementPipe;
import edu.fenmeno.pipes.string.ReversePipe;
import edu.fenmeno.pipes.util.GenomicObjectUtils;
import edu.fenmeno.pipes.util.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;

import util.Tokens;

@Path("bior/genome")
public class Genome {

	/**
	 * Loaded lazily from the genomes_path property by whichever method first finds it null;
	 * constructPathForBuild and buildIndexedGenome also append a trailing slash to it.
	 */
	String buildPath = null;

	public List<String> getGenomeBuilds() throws IOException {

		if (buildPath == null) {
			SystemProperties sysprop = new SystemProperties();
			buildPath = sysprop.get(Tokens.GENOMES_PATH);
		}
		File f = new File(buildPath);
		if (!f.isDirectory()) {
			throw new IOException("genomes path is not a directory: " + buildPath);
		}

		ArrayList<String> names = new ArrayList<String>(Arrays.asList(f.list()));
		List<String> ret = new ArrayList<String>();
		for(String listing : names) {
			// Only directory entries whose names contain GRCh are reported as builds.
			if (listing.contains("GRCh")) {
				ret.add(listing);
			}
		}
		return ret;
	}

	@GET
	@Path("/builds")
	@Produces("application/json")
	public JSONArray getGenomeBuildsREST() throws IOException {
		return new JSONArray(getGenomeBuilds());
	}

	/**
	 * One GetBases per build string, so the build's .tsv.bgz file is searched for only once and
	 * its pipe is reused on later calls.
	 */
	private HashMap<String, GetBases> getBasesHash = new HashMap<String, GetBases>();
	private ComplementPipe complement = new ComplementPipe();
	private ReversePipe reverse = new ReversePipe();

	public String getReferenceSequence(String build, String chrom, String minBP, String maxBP, String strand) throws IOException, NumberFormatException {

		
		GetBases getBases = null;
		
		if (getBasesHash.containsKey(build) ) {
			getBases = getBasesHash.get(build);
		} else {
			String path = constructPathForBuild(build);
			getBases = new GetBases(path);
			getBasesHash.put(build, getBases);
		}
				
		String chr = GenomicObjectUtils.computechr(chrom);
		
		try {
			// The integers are parsed only to check and compare the values; the original strings
			// are passed on. For example, minBP "200" and maxBP "100" become "100" and "200". Any
			// parse failure is rethrown as NumberFormatException, which carries both inputs.
			Integer min = new Integer(minBP);
			Integer max = new Integer(maxBP);
			if (max < min) {
// swap them
				String temp = maxBP;
				maxBP = minBP;
				minBP = temp;
			}
		} catch (Exception e) {
			throw new NumberFormatException("minBP/maxBP must be an integer!!" + minBP + ":" + maxBP);
		}		
		
		String seq = getBases.getBasePairAtPosition(chr, minBP, maxBP);
		
		// Only "-", in either case, gives the reverse complement; any other strand value returns
		// the bases as read.
		if (strand.equalsIgnoreCase("-")) {
			return reverse.reverse(complement.complement(seq));
		} else {
			return seq;
		}
		
	}
	
	public String constructPathForBuild(String build) throws IOException {
		
		if (buildPath == null) {
			SystemProperties sysprop = new SystemProperties();
			buildPath = sysprop.get(Tokens.GENOMES_PATH);
		}		
		if (!buildPath.endsWith("/")) {
			buildPath = buildPath + "/";
		}
		
		File f = new File(buildPath + build);
		if (!f.exists()) {
			throw new IOException("no path for build: " + buildPath + build);
		} else  if (!f.isDirectory() ) {
			throw new IOException("path is not a directory for build: " + buildPath + build);
		} 
		
		// now go through the directory, find the file ending with tsv.bgz		
		ArrayList<String> names = new ArrayList<String>(Arrays.asList(f.list()));
		// Returns the first .tsv.bgz entry in File.list order, which is unspecified, so a build
		// directory should hold just one such file.
		for(String file : names) {			
			if (file.endsWith(".tsv.bgz")) {
				return buildPath + build + "/" + file;
			}
		}
		throw new IOException("genome file not found: " + buildPath + build);
	}

	private static final Map<String, String> NO_CUSTOM_ENV = Collections.emptyMap();

	public void buildIndexedGenome(String inputDir, String build) throws IOException, InterruptedException {
		Fasta2Tabix f2t = new Fasta2Tabix();

		if (buildPath == null) {
			SystemProperties sysprop = new SystemProperties();
			buildPath = sysprop.get(Tokens.GENOMES_PATH);
		}		
		if (!buildPath.endsWith("/")) {
			buildPath = buildPath + "/";
		}
		
		// Any existing build directory is wiped, so rebuilding a build replaces all of its files.
		FileUtils.deleteDirectory(new File(buildPath + build));
		// For build GRCh37.p13 this is <root>/GRCh37.p13/hs_ref_GRCh37.p13.fa.tsv, which later
		// becomes the .tsv.bgz file that constructPathForBuild looks for.
		String out = buildPath + build + "/" + "hs_ref_" + build + ".fa" + ".tsv";

		File outF = new File(buildPath + build);
		outF.mkdirs();
		
		f2t.processDir(inputDir, build, out);

		// compress
		System.out.println("Compressing please wait....");

		SystemProperties sysprop = new SystemProperties();

		String[] zipcommand = {sysprop.get(Tokens.BGZIP_PATH), out};
		Command bgzip = new Command(zipcommand, NO_CUSTOM_ENV, true);
		// bgzip writes out + ".gz", which the rename below turns into the .bgz name.
		bgzip.execute();
		System.out.println(bgzip.getStdout());
		System.err.println(bgzip.getStderr());

		System.out.println("deleting raw output file: " + out);
		File fout = new File(out);
		if (fout.exists()) {
			fout.delete();
		}		
		System.out.println("Changing the name of: " + out + ".gz" + " to" + " " + out + ".bgz");

		File fzipped = new File(out + ".gz");
		File newfile = new File(out + ".bgz");
		if (!fzipped.renameTo(newfile)) { 
			throw new IOException("File rename failed! " + out);
		}

		// Tabix options: column 1 is the sequence name, column 2 the start and column 3 the end.
		String[] tabixcommand = {sysprop.get(Tokens.TABIX_PATH), "-s", "1", "-b", "2", "-e", "3" , out + ".bgz"};
		Command tabix = new Command(tabixcommand, NO_CUSTOM_ENV, true);
		tabix.execute();
	}

	public void usage() {
		System.out.println("Usage: Genome <rawDataDir> <GenomeBuild>");
		System.out.println("e.g. Genome /data5/bsi/refdata-new/ncbi_genome/human/downloaded/latest/2014_02_04/Assembled_chromosomes/seq GRCh37.p13");
	}

	public static void main(String[] args) throws Exception {
		Genome g = new Genome();

		// Fewer than two arguments exits with status 1. Too-short arguments only print usage, then
		// fall through to the Finished message.
		if (args.length < 2) {
			g.usage();
			System.exit(1);
		}

		String downloadDir = args[0];
		String build = args[1];

		if (downloadDir.length() < 2 || build.length() < 2) {
			g.usage();
		} else {
			System.out.println("ReferenceFileDirectory: " + downloadDir);
			System.out.println("GenomeBuild: " + build);
			g.buildIndexedGenome(downloadDir, build);
		}
		System.out.println("Finished!");
	}

	public class GetBases {

		private String GenomePath;

		public GetBases(String genomePath) {
			GenomePath = genomePath;
		}

		Pipe pipeline = null;
		Bed2SequencePipe bed2sequencePipe = null;

		/**
		 * The three strings form one BED-style row of landmark, start and end, given to the pipe
		 * as its only start.
		 */
		public String getBasePairAtPosition(String landmark, String minBP, String maxBP) throws IOException {			
			ArrayList<String> in= new ArrayList<String>();
			in.add(landmark);
			in.add(minBP);
			in.add(maxBP);

			String result = "";

			try {

				// The pipe and pipeline are built on the first query and kept for later ones.
				if (bed2sequencePipe == null) {
					bed2sequencePipe = new Bed2SequencePipe(GenomePath);
					pipeline = new Pipeline(bed2sequencePipe);
				}
				// Both are reset before each query so that state left by the previous row does not
				// carry into this one.
				bed2sequencePipe.reset(); 
				pipeline.reset();
				pipeline.setStarts(Arrays.asList(in));
				ArrayList<String> out = (ArrayList<String>)pipeline.next();
				// The output row holds the three inputs followed by the sequence at index 3. Any
				// exception is rethrown as IOException.
				result = out.get(3);
			} catch (Exception pe) {
				System.err.println(pe.getMessage());
				pe.printStackTrace();
				throw new IOException("cannot read " + landmark + ":" + minBP + "-" + maxBP + " from " + GenomePath, pe);
			}
			return result;
		}

	} 

}
