/*
 * Copies a text resource found beside a given class to a writer, after literal token substitution.
 */
package dalveza.portfolio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HtmlContentUtils
{
	// Writes the class's resource with each token replaced by its value
	public static void writeOutResourceAndReplaceTokens(Writer writer, Class<?> owner, String resourceName,
			Map<String, String> tokens) throws IOException
	{
		String content;
		try (InputStream in = owner.getResourceAsStream(resourceName))
		{
			if (in == null)
			{
				throw new IOException("resource " + resourceName + " not found beside " + owner.getName());
			}
			content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Replacement is literal, not regex, and runs in map iteration order on text that has
		// already been replaced, so a value that contains another key can be replaced again.
		for (Map.Entry<String, String> token : tokens.entrySet())
		{
			content = content.replace(token.getKey(), token.getValue());
		}
		writer.write(content);
		writer.flush();
	}
}
