package util;

public class Tokens {

	/**
	 * The keys that Genome passes to SystemProperties.get.
	 */
	public static final String GENOMES_PATH = "genomes_path";
	public static final String TABIX_PATH = "tabix_path";
	public static final String BGZIP_PATH = "bgzip_path";

}
