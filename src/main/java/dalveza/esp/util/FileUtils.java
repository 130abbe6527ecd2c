package dalveza.esp.util;

import java.io.File;
import java.io.IOException;

public class FileUtils
{
	// Deletes the folder's contents and, unless contentsOnly, the folder itself
	public static void deleteFolderStructure(File folder, boolean contentsOnly)
	{
		if (!contentsOnly)
		{
			org.apache.commons.io.FileUtils.deleteQuietly(folder);
			return;
		}
		try
		{
			org.apache.commons.io.FileUtils.cleanDirectory(folder);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// what could not be deleted stays
		}
	}
}
