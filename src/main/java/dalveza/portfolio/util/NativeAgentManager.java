package dalveza.portfolio.util;

/**
 * Sets up and releases the native agent's pool for an external media engine.
 */
public class NativeAgentManager
{
	private static final NativeAgentManager instance = new NativeAgentManager();

	public static NativeAgentManager getInstance()
	{
		return instance;
	}

	public void initialize()
	{
		NativeAgent.emptyPool();
	}

	public void destroy()
	{
		NativeAgent.emptyPool();
	}
}
