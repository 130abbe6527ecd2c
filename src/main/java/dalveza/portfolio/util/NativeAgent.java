package dalveza.portfolio.util;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Turns the paths the asset server sends into paths on this machine, and keeps
 * those it has resolved in its pool.
 */
public class NativeAgent
{
	private static final Map<String, String> pool = new ConcurrentHashMap<String, String>();

	public static String resolvePath(String path) throws JSONException
	{
		String resolved = pool.get(path);
		if (resolved == null)
		{
			PortfolioPath ppath = new PortfolioPath(path);
			PortfolioPath parent = ppath.getParent();
			File folder = parent == null ? new File("") : new File(parent.toString().replace('\\', File.separatorChar));
			resolved = new File(folder.getAbsoluteFile(), ppath.getName()).getAbsolutePath();
			pool.put(path, resolved);
		}
		return resolved;
	}

	public static void emptyPool()
	{
		pool.clear();
	}
}
