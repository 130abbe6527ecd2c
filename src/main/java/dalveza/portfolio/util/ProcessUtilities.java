/*
 * Runs outside programs through one private routine that all the public methods share. They differ
 * only in where the merged output goes: thrown away, gathered into a string or byte buffer, or
 * copied to the caller's stream. A background thread drains the output while the calling thread
 * waits up to the time limit. It then joins that reader, so the output is complete before anyone
 * uses it.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.mediaprocessor.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs outside programs; their standard error is merged into their output.
 * A program past its time limit is destroyed and an IOException thrown.
 */
public class ProcessUtilities
{
	public static int invokeProcessAndDiscardOutput(List<String> command) throws IOException, InterruptedException
	{
		// The output is still read and thrown away, so the child never stalls on a full pipe; the
		// exit code is the only result.
		return invoke(command, OutputStream.nullOutputStream(), Utilities.DEFAULT_MEDIA_PROCESSING_TIMEOUT, null);
	}

	public static String invokeProcessAndReadOutputIntoString(List<String> command) throws IOException, InterruptedException
	{
		return invokeProcessAndReadOutputIntoString(command, Utilities.DEFAULT_MEDIA_PROCESSING_TIMEOUT);
	}

	public static String invokeProcessAndReadOutputIntoString(List<String> command, long timeoutMs) throws IOException, InterruptedException
	{
		return invokeProcessAndReadOutputIntoString(command, timeoutMs, null);
	}

	public static String invokeProcessAndReadOutputIntoString(List<String> command, long timeoutMs, Map<String, String> env)
			throws IOException, InterruptedException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		invoke(command, output, timeoutMs, env);
		// Decoding happens only after invoke has joined the reader, so the string holds the whole
		// output; the exit code is not checked, so a failing program's message comes back as
		// ordinary text.
		return output.toString(Utilities.CHARSET_UTF8);
	}

	public static ByteArrayOutputStream invokeProcessAndReadOutputIntoMemory(List<String> command, long timeoutMs)
			throws IOException, InterruptedException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		invoke(command, output, timeoutMs, null);
		return output;
	}

	public static void invokeProcessAndReadOutputToStream(List<String> command, OutputStream output, long timeoutMs,
			Map<String, String> env) throws IOException, InterruptedException
	{
		invoke(command, output, timeoutMs, env);
	}

	// runs the command, copies its output to the stream and returns its exit code
	private static int invoke(List<String> command, OutputStream output, long timeoutMs, Map<String, String> env)
			throws IOException, InterruptedException
	{
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectErrorStream(true);
		if (env != null)
		{
			builder.environment().putAll(env);
		}
		Process process = builder.start();
		// Closing standard input gives a program that reads it an immediate end of file instead of
		// a wait for input that never comes.
		process.getOutputStream().close();
		// A one-element array lets the lambda hand its failure back, since a lambda can only
		// capture effectively final locals.
		IOException[] copyFailure = new IOException[1];
		// Copying runs alongside waitFor; reading only after the wait could leave a chatty child
		// blocked on a full pipe until the timeout.
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream())
			{
				in.transferTo(output);
			}
			catch (IOException e)
			{
				copyFailure[0] = e;
			}
		}, "output of " + command.get(0));
		reader.start();
		boolean finished;
		try
		{
			finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// the caller was cancelled: the child goes with it, which also ends the reader
			process.destroyForcibly();
			throw e;
		}
		if (!finished)
		{
			// The child is killed before the join so its pipe closes and transferTo returns; with
			// a timeoutMs of 0, for example, any program still running ends up here.
			process.destroyForcibly();
			reader.join();
			throw new IOException(command.get(0) + " did not finish within " + timeoutMs + " ms");
		}
		reader.join();
		if (copyFailure[0] != null)
		{
			throw copyFailure[0];
		}
		// Nonzero exit codes are returned to the caller, not thrown.
		return process.exitValue();
	}
}
