/*
 * Starts one embedded Jetty server running the web app from src/main/webapp, on first need, and
 * gives tests ways to reach it. These are raw requests, multipart form posts, and a processFile
 * call that splits the answer into named components. Helpers also run command-line tools to make
 * inputs and measure outputs. url is the only place the server is created, and send, post and
 * processFile all go through it, so whichever call comes first starts the server. The static
 * server, base and client are shared by every test in the JVM.
 */
package dalveza.portfolio.mediaprocessor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app as web.xml deploys it, in an embedded Jetty shared by all tests, and an HTTP client for it.
 */
final class MediaEngine
{
	static final String kContextPath = "/portfolio-media-processor";
	/**
	 * Null until the first url call; once started, the server is not stopped by this class.
	 */
	private static Server server;
	private static String base;
	/**
	 * One client is reused for every request.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	/**
	 * Synchronized so tests calling at the same time cannot start two servers. Port 0 lets the
	 * system pick a free port, and the real port is read from the first connector only after
	 * start. Parent loader priority makes the web app use the test classpath's classes first, so
	 * tests can read the same static fields the servlet sets.
	 */
	static synchronized String url(String path) throws Exception
	{
		if (server == null)
		{
			server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", kContextPath);
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
			// The base ends in "/", so callers pass paths without a leading slash, such as
			// "MediaProcessor/".
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + kContextPath + "/";
		}
		return base + path;
	}

	static HttpResponse<byte[]> send(String method, String path, byte[] body) throws Exception
	{
		// A null body sends an empty request with the given method, such as PUT or GET.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url(path)))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
			.build();
		return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	// a multipart POST to MediaProcessor/; a File value is sent as the uploaded file
	static HttpResponse<byte[]> post(Map<String, Object> fields) throws Exception
	{
		// A random boundary is very unlikely to occur inside the uploaded bytes.
		String boundary = UUID.randomUUID().toString();
		List<byte[]> parts = new ArrayList<>();
		for (Map.Entry<String, Object> field : fields.entrySet())
		{
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"";
			byte[] content;
			if (field.getValue() instanceof File)
			{
				// The uploaded part always carries the file name "upload"; the real name travels
				// as a separate "filename" field.
				head += "; filename=\"upload\"\r\nContent-Type: application/octet-stream";
				content = Files.readAllBytes(((File) field.getValue()).toPath());
			}
			else
			{
				content = field.getValue().toString().getBytes(StandardCharsets.UTF_8);
			}
			parts.add((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			parts.add(content);
			parts.add("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary ends with "--" after the last part.
		parts.add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create(url("MediaProcessor/")))
			.header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofByteArrays(parts))
			.build();
		return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
	}

	// processFile for an uploaded file; the answer's components by name
	static Map<String, byte[]> processFile(File file, String components) throws Exception
	{
		// Insertion order puts the file part last, after action, components and filename.
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("action", "processFile");
		fields.put("components", "<xml>" + components + "</xml>");
		fields.put("filename", file.getName());
		fields.put("file", file);
		HttpResponse<byte[]> response = post(fields);
		if (response.statusCode() != 200)
		{
			throw new IOException("HTTP " + response.statusCode() + ": " + new String(response.body(), StandardCharsets.UTF_8));
		}
		return components(response.body());
	}

	// splits an answer of name\n<length>\n<bytes> components
	static Map<String, byte[]> components(byte[] body)
	{
		// Example: the body "thumb\n3\nabc" gives nameEnd 5, lengthEnd 7 and length 3. Content is
		// bytes 8 to 10, and pos becomes 11, the body length. An empty body gives an empty map.
		// Content may contain newlines because the length, not a delimiter, bounds it. A repeated
		// name keeps the last content.
		Map<String, byte[]> result = new LinkedHashMap<>();
		int pos = 0;
		while (pos < body.length)
		{
			int nameEnd = indexOf(body, pos);
			int lengthEnd = indexOf(body, nameEnd + 1);
			String name = new String(body, pos, nameEnd - pos, StandardCharsets.UTF_8);
			int length = Integer.parseInt(new String(body, nameEnd + 1, lengthEnd - nameEnd - 1, StandardCharsets.UTF_8));
			byte[] content = new byte[length];
			System.arraycopy(body, lengthEnd + 1, content, 0, length);
			result.put(name, content);
			pos = lengthEnd + 1 + length;
		}
		return result;
	}

	/**
	 * Returns the index of the next newline at or after from, or throws if the body ends first.
	 */
	private static int indexOf(byte[] body, int from)
	{
		for (int i = from; i < body.length; i++)
		{
			if (body[i] == '\n') return i;
		}
		throw new IllegalArgumentException("truncated component at " + from);
	}

	// runs a command line tool to make a test input; fails on a non-zero exit
	static void run(Path folder, String... command) throws Exception
	{
		// Error output is merged into standard output so a single read drains both before waitFor.
		// This keeps the tool from blocking on a full pipe and puts its messages into the
		// exception.
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
		{
			throw new IOException(String.join(" ", command) + " failed: " + output);
		}
	}

	// the pixel size of an image, as ImageMagick reads it
	static int[] imageSize(Path folder, byte[] image) throws Exception
	{
		// A unique file name per call keeps repeated calls in one folder from overwriting each
		// other. The "[0]" suffix makes identify read only the first image.
		Path file = Files.write(folder.resolve("answer-" + System.nanoTime()), image);
		Process identify = new ProcessBuilder("/usr/bin/identify", "-format", "%w %h", file.toString() + "[0]").start();
		String[] fields = new String(identify.getInputStream().readAllBytes()).trim().split(" ");
		return new int[] { Integer.parseInt(fields[0]), Integer.parseInt(fields[1]) };
	}

	static String text(byte[] content)
	{
		return new String(content, StandardCharsets.UTF_8);
	}

	private MediaEngine()
	{
	}
}
