package dalveza.esp.util;

import java.io.File;

public class FileUtils
{
	// Deletes the folder's contents and, unless contentsOnly, the folder itself
	public static void deleteFolderStructure(File folder, boolean contentsOnly)
	{
		File[] children = folder.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
				{
					deleteFolderStructure(child, false);
				}
				else
				{
					child.delete();
				}
			}
		}
		if (!contentsOnly)
		{
			folder.delete();
		}
	}
}
