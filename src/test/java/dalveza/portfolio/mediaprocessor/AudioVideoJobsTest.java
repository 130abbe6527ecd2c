/*
 * Integration tests that build audio and video clips with ffmpeg in a temporary folder and send
 * them to the media engine with component requests. They check the returned info, movie metadata,
 * thumbnails and MP4 previews, and probe the previews with ffprobe. Each request is a run of XML
 * comp fragments joined together, some of them borrowed from RasterJobsTest.
 */
package dalveza.portfolio.mediaprocessor;

import static dalveza.portfolio.mediaprocessor.MediaEngine.run;
import static dalveza.portfolio.mediaprocessor.MediaEngine.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioVideoJobsTest
{
	/**
	 * Requests the movie metadata component, whose XML attributes the tests search as plain text.
	 */
	static final String MOVIE = "<comp type=\"metadata\" name=\"movie\" metadata-type=\"movie\"/>";
	/**
	 * A spherical-video block that marks a clip as spherical once it is written into the clip's
	 * global metadata.
	 */
	static final String SPHERICAL = "<rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" "
		+ "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\"><GSpherical:Spherical>true</GSpherical:Spherical></rdf:SphericalVideo>";

	/**
	 * JUnit gives each test a fresh temporary folder, where every generated file lives and every
	 * tool runs.
	 */
	@TempDir
	Path folder;

	// an MP4 of 320 x 240 at 5 frames a second with a stereo tone
	File video(String name, int seconds) throws Exception
	{
		// Two synthetic inputs, a test pattern and a 440 Hz sine, are muxed into H.264 with AAC;
		// -ac 2 makes the audio stereo, which the movie check expects as channels="2".
		run(folder, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=5:duration=" + seconds,
			"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=" + seconds, "-ac", "2",
			"-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", name);
		return folder.resolve(name).toFile();
	}

	@Test
	void videoInfoMetadataFrameAndPreview() throws Exception
	{
		// A 65 second clip asks for thumb, info, movie metadata and a preview bounded to 160 x
		// 120; 320 x 240 fits that box exactly at half size, so the preview must be 160 wide.
		Map<String, byte[]> answer = MediaEngine.processFile(video("clip.mp4", 65), RasterJobsTest.THUMB + RasterJobsTest.INFO + MOVIE
			+ "<comp type=\"derivative\" name=\"preview\" format=\"MP4\" max-video-dimension-x=\"160\" max-video-dimension-y=\"120\" max-duration=\"1\"/>");
		GeneralInfo info = RasterJobsTest.info(answer.get("info"));
		assertEquals(320, info.width);
		String movie = text(answer.get("movie"));
		assertTrue(movie.contains("frame-rate=\"5.0\"") && movie.contains("channels=\"2\"") && movie.contains("sample-rate=\"44100\""), movie);
		assertTrue(movie.contains("video-codec=\"") && movie.contains("is-spherical=\"false\""), movie);
		assertTrue(movie.contains(" duration=\"65.0"), movie);
		assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[0]);
		Path preview = Files.write(folder.resolve("preview.mp4"), answer.get("preview"));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width:format=duration",
			"-of", "csv=p=0", preview.toString()).start();
		// ffprobe prints the stream width and then the format duration on separate lines, so
		// splitting on whitespace puts the width at index 0 and the duration at index 1.
		String[] probed = new String(probe.getInputStream().readAllBytes()).trim().split("\\s+");
		assertEquals("160", probed[0]);
		// The preview may not run past 60.5 seconds, although its source lasts 65.
		assertTrue(Double.parseDouble(probed[1]) <= 60.5, probed[1]);
	}

	@Test
	void frameOfAStreamWithoutDurationAndFrameToADestination() throws Exception
	{
		// A raw MPEG-2 elementary stream, with no container around it, checks that a thumb can
		// still be taken from a stream without a stated duration.
		run(folder, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=5:duration=3", "-f", "mpeg2video", "stream.m2v");
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("stream.m2v").toFile(), RasterJobsTest.THUMB);
		assertEquals(256, MediaEngine.imageSize(folder, answer.get("thumb"))[0]);
		Path destination = folder.resolve("frame.jpg");
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("action", "processFile");
		fields.put("path", video("clip.mp4", 1).getAbsolutePath());
		// With a destination attribute, the frame is written to that file and the answer carries
		// the path as text instead of image bytes.
		fields.put("components", "<xml><comp type=\"derivative\" name=\"thumb\" format=\"JPEG\" destination=\"" + destination + "\"/></xml>");
		assertEquals(destination.toString(), text(MediaEngine.components(MediaEngine.post(fields).body()).get("thumb")));
		assertTrue(Files.exists(destination));
	}

	@Test
	void rotatedVideoSwapsInfoSize() throws Exception
	{
		File clip = video("plain.mp4", 1);
		// Copying the streams while setting rotate=270 on the video track leaves the pixels at 320
		// x 240, yet the engine must report 240 wide and 320 high.
		run(folder, "ffmpeg", "-v", "error", "-i", clip.getName(), "-c", "copy", "-metadata:s:v:0", "rotate=270", "rotated.mp4");
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("rotated.mp4").toFile(), RasterJobsTest.INFO);
		GeneralInfo info = RasterJobsTest.info(answer.get("info"));
		assertEquals(240, info.width);
		assertEquals(320, info.height);
	}

	@Test
	void sphericalVideoKeepsItsBoxInThePreview() throws Exception
	{
		File clip = video("sphere.mp4", 1);
		// The spherical block is written into the source first; the preview is then checked to
		// carry it too.
		VideoUtilities.writeGlobalPanoramicMetadata(clip, SPHERICAL);
		Map<String, byte[]> answer = MediaEngine.processFile(clip, MOVIE + "<comp type=\"derivative\" name=\"preview\" format=\"MP4\" "
			+ "max-video-dimension-x=\"160\" max-video-dimension-y=\"120\"/>");
		assertTrue(text(answer.get("movie")).contains("is-spherical=\"true\""), text(answer.get("movie")));
		Path preview = Files.write(folder.resolve("preview.mp4"), answer.get("preview"));
		assertNotNull(VideoUtilities.getGlobalSphericalMetadata(preview.toFile()));
	}

	@Test
	void audioIconInfoAndMetadata() throws Exception
	{
		// A mono 22050 Hz MP3 gets a thumb 128 wide, unlike the 256 of pictures, and info counts
		// one image.
		run(folder, "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=22050:duration=1", "-ac", "1", "tone.mp3");
		Map<String, byte[]> answer = MediaEngine.processFile(folder.resolve("tone.mp3").toFile(), RasterJobsTest.THUMB + RasterJobsTest.INFO + MOVIE);
		assertEquals(128, MediaEngine.imageSize(folder, answer.get("thumb"))[0]);
		assertEquals(1, RasterJobsTest.info(answer.get("info")).nimages);
		String movie = text(answer.get("movie"));
		assertTrue(movie.contains("channels=\"1\"") && movie.contains("sample-rate=\"22050\"") && movie.contains("audio-codec=\"MP3"), movie);
	}
}
