package dalveza.portfolio.domain;

import java.io.File;

public class GlobalSettingsManager
{
	private static volatile String workFolder;

	public static void setWorkFolder(String folder)
	{
		workFolder = folder;
	}

	// The configured work folder; when mustExist, null unless that folder exists
	public static String getWorkFolder(boolean mustExist)
	{
		if (mustExist && (workFolder == null || !new File(workFolder).isDirectory()))
		{
			return null;
		}
		return workFolder;
	}
}
