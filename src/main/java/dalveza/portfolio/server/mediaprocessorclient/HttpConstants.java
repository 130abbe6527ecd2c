package dalveza.portfolio.server.mediaprocessorclient;

/**
 * Names shared by the media engine and its callers: request fields and property keys.
 */
public class HttpConstants
{
	public enum Property { mediaFile, workFolder, components, tasks, action }

	public enum Action { getHardwareInformation, processFile }
}
