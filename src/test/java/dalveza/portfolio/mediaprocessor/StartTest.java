/*
 * Checks what the web app's start-up leaves running and answers its small control actions, all on
 * the shared embedded server from MediaEngine. Because the servlet runs inside this JVM, tests can
 * inspect its threads, child processes, work folder and static logging fields directly. Each test
 * reaches the server through MediaEngine, so it does not matter which test runs first.
 */
package dalveza.portfolio.mediaprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.domain.GlobalSettingsManager;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartTest
{
	/**
	 * Matches threads by exact name and counts only live ones.
	 */
	private static boolean threadRuns(String name)
	{
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
	}

	@Test
	void initStartsProcessorsExifToolFopAndMonitor() throws Exception
	{
		// Makes sure the server has started, since this test may run before any other.
		MediaEngine.url("");
		assertTrue(threadRuns("Media Engine Monitor"));
		assertTrue(threadRuns("Time Limit Enforcer"));
		assertTrue(new File(GlobalSettingsManager.getWorkFolder(true), "fop.xconf").isFile());
		// A process's command line may be unavailable, so it counts as empty and does not match.
		assertTrue(ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains("native-media-processor")));
		assertTrue(ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains("exiftool")));
	}

	@Test
	void hardwareInformationComesFromTheNativeProcessor() throws Exception
	{
		HttpResponse<byte[]> response = MediaEngine.post(Map.of("action", "getHardwareInformation"));
		// The answer's "hardwareInformation" component holds a JSON object.
		JSONObject info = new JSONObject(MediaEngine.text(MediaEngine.components(response.body()).get("hardwareInformation")));
		assertEquals(Runtime.getRuntime().availableProcessors(), info.getInt("number of hardware threads"));
	}

	@Test
	void loggingSettingsTakeEffectAndBadPeriodIsRefused() throws Exception
	{
		// Settings arrive as query parameters; a PUT here and a GET below are both accepted.
		assertEquals(200, MediaEngine.send("PUT", "MediaProcessor/logging?requests=true&elapsedTime=true&logPeriod=250", null).statusCode());
		assertTrue(MediaProcessorServlet.logRequests);
		assertTrue(MediaProcessorServlet.logElapsedTime);
		assertEquals(250, MediaProcessorServlet.logPeriod);
		// Only the parameters given are checked to change: requests turns off and the period drops
		// to 0.
		assertEquals(200, MediaEngine.send("GET", "MediaProcessor/logging?requests=false&logPeriod=0", null).statusCode());
		assertEquals(false, MediaProcessorServlet.logRequests);
		assertEquals(0, MediaProcessorServlet.logPeriod);
		// A period that is not a number is refused with 500 and leaves the previous value of 0 in
		// place.
		assertEquals(500, MediaEngine.send("PUT", "MediaProcessor/logging?logPeriod=often", null).statusCode());
		assertEquals(0, MediaProcessorServlet.logPeriod);
	}

	@Test
	void initializeForServerStartupAnswersNoContent() throws Exception
	{
		// Start-up initialization answers 204 No Content.
		assertEquals(204, MediaEngine.send("GET", "MediaProcessor/initializeForServerStartup", null).statusCode());
	}
}
