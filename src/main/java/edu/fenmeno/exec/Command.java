/*
 * Runs an external program and captures its standard output and error as text in the platform's
 * default charset. execute builds the child's environment, starts it, drains both pipes to the end
 * and then waits for it to exit. The getters return null until execute has completed.
 */
package edu.fenmeno.exec;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.IOUtils;

public class Command {

	private String[] cmdarray;
	private Map<String, String> customEnv;
	private boolean useParentEnv;
	private String stdout;
	private String stderr;

	public Command(String[] cmdarray, Map<String, String> customEnv, boolean useParentEnv) {
		this.cmdarray = cmdarray;
		this.customEnv = customEnv;
		this.useParentEnv = useParentEnv;
	}

	public void execute() throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(cmdarray);
		if (!useParentEnv) {
			// Without the parent environment, the child sees only the entries of customEnv.
			pb.environment().clear();
		}
		pb.environment().putAll(customEnv);
		final Process p = pb.start();
		// stderr is read on its own thread so that neither pipe can fill up and block the child.
		FutureTask<String> err = new FutureTask<String>(() -> IOUtils.toString(p.getErrorStream(), Charset.defaultCharset()));
		new Thread(err).start();
		// This blocks until the child closes its stdout, which is usually when it exits.
		stdout = IOUtils.toString(p.getInputStream(), Charset.defaultCharset());
		try {
			stderr = err.get();
		} catch (ExecutionException e) {
			// A failure while reading stderr reaches the caller as an IOException that keeps the
			// original cause.
			throw new IOException(e.getCause());
		}
		p.waitFor();
	}

	public String getStdout() {
		return stdout;
	}

	public String getStderr() {
		return stderr;
	}

}
