package dalveza.portfolio.server.mediaprocessorclient;

import java.lang.management.ManagementFactory;

/**
 * Sizing rules shared by the media engine and the server that hosts it.
 */
public class SharedMediaEngineUtils
{
	// memory a native media processor may need for a large image
	private static final long kMemoryPerProcessor = 1024L * 1024L * 1024L;

	public static long getTotalSystemMemory()
	{
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean)
		{
			return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
		}
		return Runtime.getRuntime().maxMemory();
	}

	// How many native media processors to launch: one per hardware thread, bounded by memory;
	// an engine inside the asset server leaves a thread and a share of memory to the server.
	public static int computeNumberOfProcessors(int hardwareThreads, long systemMemory, boolean isExternalMediaEngine)
	{
		int byThreads = isExternalMediaEngine ? hardwareThreads : hardwareThreads - 1;
		long usableMemory = isExternalMediaEngine ? systemMemory : systemMemory / 2;
		int byMemory = (int) Math.min(Integer.MAX_VALUE, usableMemory / kMemoryPerProcessor);
		return Math.max(1, Math.min(byThreads, byMemory));
	}
}
