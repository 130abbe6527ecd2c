package dalveza.esp.deployment;

import java.io.File;

/**
 * Facts about the server installation this code runs in.
 */
public class Manifest
{
	public static final String kProperty_ServerHome = "server.home";

	// The server's install folder, named by the system property server.home
	public static File getServerHome()
	{
		String serverHome = System.getProperty(kProperty_ServerHome);
		if (serverHome == null || serverHome.isEmpty())
		{
			throw new IllegalStateException("system property " + kProperty_ServerHome + " is not set");
		}
		return new File(serverHome).getAbsoluteFile();
	}
}
