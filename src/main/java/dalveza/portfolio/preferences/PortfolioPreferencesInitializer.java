/*
 * Reads the preferences properties file under the server home and stores the work folder it names,
 * made absolute, in GlobalSettingsManager. initForTesting stores the system temp folder instead.
 * Until one of the two runs, the work folder stays null.
 */
package dalveza.portfolio.preferences;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.GlobalSettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the engine's preferences from preferences/portfolio.properties in the server home.
 */
public class PortfolioPreferencesInitializer
{
	public static final String kPreferencesFile = "preferences" + File.separator + "portfolio.properties";
	public static final String kPreference_WorkFolder = "workFolder";

	public static void init() throws IOException
	{
		File serverHome = Manifest.getServerHome();
		Properties preferences = new Properties();
		// A missing or unreadable file throws here, so the work folder is left unset.
		try (InputStream in = new FileInputStream(new File(serverHome, kPreferencesFile)))
		{
			preferences.load(in);
		}
		String workFolder = preferences.getProperty(kPreference_WorkFolder, "work");
		File folder = new File(workFolder);
		// A relative setting, including the default "work", is resolved against the server home,
		// not the process's current folder.
		if (!folder.isAbsolute())
		{
			folder = new File(serverHome, workFolder);
		}
		GlobalSettingsManager.setWorkFolder(folder.getAbsolutePath());
	}

	// the same preferences without an install: the work folder is the system temp folder
	public static void initForTesting()
	{
		GlobalSettingsManager.setWorkFolder(new File(System.getProperty("java.io.tmpdir")).getAbsolutePath());
	}
}
