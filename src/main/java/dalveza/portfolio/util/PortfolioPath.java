package dalveza.portfolio.util;

/**
 * A path as the asset server sends it, with '/' or '\' separators.
 */
public class PortfolioPath
{
	private final String path;

	public PortfolioPath(String path)
	{
		this.path = path;
	}

	private int lastSeparator()
	{
		return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	}

	public String getName()
	{
		return path.substring(lastSeparator() + 1);
	}

	// the folder that holds this path, or null at the top
	public PortfolioPath getParent()
	{
		int pos = lastSeparator();
		if (pos < 0)
		{
			return null;
		}
		return new PortfolioPath(pos == 0 ? path.substring(0, 1) : path.substring(0, pos));
	}

	// the name's extension, without its dot; empty where there is none
	public String getExtension()
	{
		String name = getName();
		int pos = name.lastIndexOf('.');
		return pos < 0 ? "" : name.substring(pos + 1);
	}

	@Override
	public String toString()
	{
		return path;
	}
}
