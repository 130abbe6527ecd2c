/*
 * Runs the external ffprobe, ffmpeg, ExifTool and MediaInfo tools on a media file and turns their
 * console text into results for a request. process probes the source once through getVideoInfo,
 * which splits ffprobe's output into comma-separated fields and hands each field to small parsers
 * that fill a VideoInfo. Each task then reuses that VideoInfo: it transcodes through
 * BuildFFMpegArguments and CalculateTargetDimensions, grabs a thumbnail frame through
 * getVideoFrame, or formats size or audio/video metadata as XML. The only shared mutable state is
 * a class-wide map from short codec names to descriptive names, loaded once under a lock on the
 * first probe. All tools are located under the server home's media engine folder.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.mediaprocessorclient.GeneralInfo;
import dalveza.portfolio.server.mediaprocessorclient.IconManager;
import dalveza.portfolio.util.ProcessUtilities;

import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFmpegFacility extends MediaProcessingFacility
{
	/**
	 * Fields of an ffprobe duration in the order they appear; parseOutputForDuration moves to the
	 * next constant on each ':' or '.' separator, so reordering the constants changes how
	 * durations parse.
	 */
	private enum eTimeComponent
	{
		 hours, 
		 minutes,
		 seconds,
		 milliseconds
	};

	private static int DEFAULT_HEIGHT = 480;					// Default video height in pixels.
	private static int DEFAULT_WIDTH = 640;						// Default video width in pixels.

	@SuppressWarnings("unused")
	private static int DEFAULT_MAX_LENGTH_MINUTES = 3;			// Default maximum video duration in minutes.

	private static int DEFAULT_FPS = 30;						// Default video frames per second.
	private static int DEFAULT_AUDIO_FREQUENCY = 44100;			// Default audio frequency in Hz.
	private static int DEFAULT_AUDIO_BITRATE = 64;				// Default audio bit rate in kb.
	private static int DEFAULT_AUDIO_CHANNELS = 2;				// Default audio channels.
	private static int DEFAULT_THREADS = 2;						// Default number of threads to use while transcoding.

	private static int CRF_LOW = 24;
	private static int CRF_MEDIUM = 22;
	private static int CRF_HIGH = 16;
	private static int QMIN_LOW = 10;
	private static int QMAX_LOW = 22;
	private static int QMIN_MEDIUM = 6;
	private static int QMAX_MEDIUM = 12;
	private static int QMIN_HIGH = 3;
	private static int QMAX_HIGH = 6;

	/**
	 * Rows of AAC sample rate in Hz and per-channel bit rate in kb/s, sorted from highest rate
	 * down; calculateAudioFrequencyAndBitrate takes the first row whose rate does not exceed the
	 * source rate, so the descending order is required.
	 */
	private static int aac_sample_rates_per_channel[][] =
		{
			{ 96000, 64 },
			{ 88200, 64 },
			{ 64000, 64 },
			{ 48000, 64 },
			{ 44100, 32 },
			{ 32000, 32 },
			{ 24000, 32 },
			{ 22050, 32 },
			{ 16000, 24 },
			{ 12000, 24 },
			{ 11025, 24 },
			{  8000, 24 },
			{  7350, 16 }
		};

	/**
	 * Substrings searched for in ffprobe's console output; the leading spaces on unit tokens such
	 * as " fps" and " Hz" make them match only a unit that follows a number within a
	 * comma-separated field.
	 */
	private static final String kDurationToken = "Duration:";
	private static final String kVideoToken = "Video:";
	private static final String kAudioToken = "Audio:";
	private static final String kBitrateToken = "bitrate:";
	private static final String kFPSToken = " fps";
	private static final String kTBRToken = " tbr";

	private static final String kFrequencyToken = " Hz";
	private static final String kStereoToken = " stereo";
	private static final String kMonoToken = " mono";
	private static final String kChannelsToken = " channels";
	private static final String k5_1_AudioToken = " 5.1";
	private static final String kAAC = "Audio: aac";
	/**
	 * Seeing this text anywhere in ffprobe output makes getVideoInfo throw, which ends process for
	 * the whole request.
	 */
	private static final String kInvalidDataWarning = "Invalid data found when processing input";
	private static final String kInvalidBFrameWarning = "Invalid and inefficient vfw-avi packed B frames detected";
	private static final String kResampleFailed = "Can not resample";

	private static final String kPosterTimeToken = "Poster Time";
	/**
	 * Searched in MediaInfo output; a line holding both "Scan type" and "Interlaced" marks the
	 * video interlaced, which adds the yadif filter when transcoding.
	 */
	private static final String kScanTypeToken = "Scan type";
	private static final String kInterlacedToken = "Interlaced";

	private static final String kYuv422PixelFmtToken = "yuv422";
	private static final String kYuv411PixelFmtToken = "yuv411";

	/**
	 * ffprobe -codecs prints legend lines above a dashed divider; initializeCodecsSynchronized
	 * ignores every line up to the first one containing this.
	 */
	private static final String kCodecDividerToken = "------";
	/**
	 * The surrounding spaces let the ratio be found inside a field such as "1920x1080 [SAR 1:1 DAR
	 * 16:9]" without matching other text.
	 */
	private static final String kDARToken = " DAR ";
	private static final String kRotationToken = "rotate";
	private static final String kDisplayMatrixRotationToken = "rotation of"; // ffprobe 5 and later: "displaymatrix: rotation of -90.00 degrees"

	/**
	 * Written only inside initializeCodecsSynchronized and read without locking in getVideoInfo.
	 * The volatile flag is set after all puts, so a reader that sees it true also sees the filled
	 * map. If loading fails, the flag stays false and the map stays empty, so codec names stay as
	 * ffprobe printed them and the next probe tries again.
	 */
	private static Map<String, String> codecMap = new HashMap<String, String>();
	private static volatile boolean isCodecMapInitialized = false;

	/**
	 * If any of these tags appears in the video codec text, imxVTag is set, and that flag is the
	 * only way VBI cropping can be enabled.
	 */
	private final static List<String> imxTagList;
	static
	{
        List<String> tmp = new ArrayList<String>();
        tmp.add("mx3p"); // IMX30 PAL
        tmp.add("mx4p"); // IMX40 PAL
        tmp.add("mx5p"); // IMX50 PAL
        tmp.add("mx3n"); // IMX30 NTSC
        tmp.add("mx4n"); // IMX40 NTSC
        tmp.add("mx5n"); // IMX50 NTSC
        imxTagList = Collections.unmodifiableList(tmp);
	}

	private static final Logger log = LoggerFactory.getLogger(FFmpegFacility.class);

	/**
	 * Created eagerly; the private constructor leaves instance() as the only way to get it.
	 */
	private static FFmpegFacility instance = new FFmpegFacility();

	public static String FFMPEG_FACILITY_ID = "FFMPEG_FACILITY";

	public static FFmpegFacility instance() { return instance; }
	private FFmpegFacility() {}

	@Override
	public String facilityId() { return FFMPEG_FACILITY_ID; }

	/**
	 * Results are keyed by task name. The probe runs before the task loop and outside its try, so
	 * an ffprobe invalid-data message throws out of process and no results are returned. An
	 * exception inside one task is only logged and leaves that task without an entry. A task type
	 * or metadata type that is not handled below also yields no entry.
	 */
	@Override
	public Map<String, Result> process(MediaProcessorRequest request) throws Exception 
	{
		checkProcessParameters(request);
		File workFolder 						= request.getWorkFolder();
		File file	 							= request.getMediaFile();
		Map<String, Task> tasks 				= request.getTasks();
		Map<String, Result> results 			= new HashMap<String, Result>();
		
		// get the video info no matter what tasks are to be performed
		VideoInfo videoInfo						= getVideoInfo(file.getAbsolutePath(), true, true);
		
		for (String name: tasks.keySet())
		{
			Task task 							= tasks.get(name);

			try
			{
				if (task.type == TaskType.derivative)
				{
					log.debug("derivative format " + task.format);
					if (MediaTypes.isVideoExtension(task.format))
					{
						Boolean returnFileContents = false;
						// Negative limits are clamped to 0, which BuildFFMpegArguments treats as
						// no duration cap.
						int maxDuration = Math.max(task.maxDuration, 0);
						String videoPath = task.destination;
						// Without a destination, the output goes to a uniquely named file in the
						// work folder and the Result carries that File; with one, the Result
						// carries only the destination path.
						if ((videoPath == null) || (videoPath.length() == 0))
						{
							returnFileContents = true;
							videoPath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + "."+task.format.toLowerCase();
						}
						log.debug("derivative destination " + videoPath);
						// Only the height limit goes through computeSphericalVideoHeight, so
						// spherical video can be larger vertically; the width limit is passed
						// unchanged.
						transcodeVideo(videoInfo, file.getAbsolutePath(), videoPath, task.maxVideoDimensionX, computeSphericalVideoHeight(videoInfo.isSpherical, task.maxVideoDimensionY), maxDuration);
						Result r = null;
						if (returnFileContents)
						{
							r = new Result(new File(videoPath));
						}
						else
						{
							r = new Result(task.destination);
						}
						results.put(name, r);
					}
					else // thumbnail
					{
						// Every derivative format that is not a video extension is handled as a
						// still thumbnail, and its work file is always JPEG.
						Boolean returnFileContents = false;
						String thumbPath = task.destination;
						if ((thumbPath == null) || (thumbPath.length() == 0))
						{
							returnFileContents = true;
							thumbPath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".jpg";
						}
						log.debug("derivative destination " + thumbPath);
						Result r = null;
						
						String ext = Utilities.getExtension(file);
						// An audio-only source has no frame to grab, so the icon bytes from
						// IconManager become the result.
						if (MediaTypes.isAudioExtension(ext))
						{
							byte[] icon = IconManager.getIconForFile(file.getAbsolutePath());
							r = new Result(icon);
						}
						else
						{
							// The frame is written to thumbPath and then given to the raster
							// pipeline as a work file, together with a copy of the task whose
							// destination is cleared. The copy keeps the same task name so its
							// result can be looked up by that name.
							getVideoFrame(videoInfo, file.getAbsolutePath(), thumbPath, true);
							Task subtask = new Task (task);
							subtask.destination = null;
							Map<String, Task> subtasks = new HashMap<String, Task>();
							subtasks.put(name, subtask);
							Map<String, Result> subTaskResults = Utilities.getResultsForRasterWorkfile(request, new File(thumbPath), subtasks, false, null);
							// When the caller gave a destination, the returned Result only names
							// that path.
							if (returnFileContents)
							{
								r = subTaskResults.get(name);
							}
							else
							{
								r = new Result(task.destination);
							}
						}
						results.put(name, r);
					}
				}
				else if (task.type == TaskType.generalInfo)
				{
					log.debug("process generalInfo");
					GeneralInfo info = new GeneralInfo();
					// For 90 and 270 degree rotation the stored picture is sideways to how it
					// displays, so the sides are swapped; e.g. a 1920x1080 stream tagged 90
					// reports width 1080 and height 1920.
					if ((videoInfo.rotation == 90) || (videoInfo.rotation == 270))
					{
						info.height = videoInfo.width;
						info.width = videoInfo.height;
					}
					else
					{
						info.width = videoInfo.width;
						info.height = videoInfo.height;
					}
					// Resolution, color space and image count are fixed values, not read from the
					// file.
					info.hres = 72.0;
					info.vres = 72.0;
					info.colorspace = "RGB";
					info.nimages = 1;
					Result r = new Result(info.toXml());
					results.put(name, r);
				}
				else if (task.type == TaskType.metadata)
				{
					log.debug("process metadata type " + task.metadataType);
					if (task.metadataType == MetadataType.av)
					{
						StringBuilder metadata 		= new StringBuilder();
						metadata.append("<xml><movie ");
						// Duration is reported in seconds, and frame-count is duration times frame
						// rate, truncated; e.g. 83045 ms at 29.97 fps gives duration 83.045 and
						// frame-count 2488.
						float durationInSeconds 	= (((float)videoInfo.durationInMilliseconds)/1000.0f);
						metadata.append("duration=\"");
						metadata.append(durationInSeconds);
						metadata.append("\"");
						long frameCount = (long)(durationInSeconds * videoInfo.GetFramesPerSecond());
						metadata.append(" frame-count=\"");
						metadata.append(frameCount);
						metadata.append("\"");
						metadata.append(" frame-rate=\"");
						metadata.append(videoInfo.GetFramesPerSecond());
						metadata.append("\"");
						metadata.append(" color-depth=\"24\"");
						metadata.append(" channels=\"");
						metadata.append(videoInfo.audioChannels);
						metadata.append("\"");
						metadata.append(" sample-rate=\"");
						metadata.append(videoInfo.audioFrequency);
						metadata.append("\"");

						metadata.append(" audio-codec=\"");
						metadata.append(videoInfo.audioCodec);
						metadata.append("\"");

						metadata.append(" video-codec=\"");
						metadata.append(videoInfo.videoCodec);
						metadata.append("\"");

						metadata.append(" is-spherical=\"");
						metadata.append(videoInfo.isSpherical);
						metadata.append("\"");

						metadata.append("/>");
						metadata.append("</xml>");
						Result r = new Result(metadata.toString());
						results.put(name, r);
					}
				}
			}
			catch (Exception e)
			{
				log.error("unexpected error in ffmpeg processing", e);
			}
		}
		
		return results;
	}

	/**
	 * Builds the ffmpeg command from the probed info, runs it and waits for its console text. For
	 * MP4-to-MP4 video it then copies the source's spherical metadata into the written preview.
	 */
	private static Boolean transcodeVideo(VideoInfo info,
			String sourceFilepath, String outputFilepath, int maxWidth, int maxHeight, int maxDuration) throws Exception
	{
		log.debug("Entering transcodeVideo.");

		Boolean success = true;

		Boolean downsampleToStereo = false;
		// VBI cropping is only requested here; BuildFFMpegArguments applies it only to IMX-tagged
		// video taller than 32 lines.
		Boolean cropVBI 		= true;
		// Passed on as the -threads value, which BuildFFMpegArguments adds only for large non-FLV
		// outputs.
		int maxThreads = 4;

		log.debug(String.format("downsampleToStereo: %s.", downsampleToStereo ? "true": "false"));

		// A zero duration, or no bitrate for either stream, means the probe found nothing usable;
		// the transcode still runs, and later steps fall back to defaults where values are zero.
		if ((info.durationInMilliseconds == 0) || ((info.videoBitrate == 0) && (info.audioBitrate == 0)))
		{
			log.error("Failed to extract information from media file. Some settings will revert to defaults.");
		}
		
		long timeout = 60 * 60 * 1000; // 60 minutes.
		ArrayList<String> ffmpegArguments = new ArrayList<String>();
		
		if (info.durationInMilliseconds < 10 && !info.containsVideo && info.containsAudio)
		{
			log.warn("Transcoding short audio clip through intermediate MP3.");
			BuildFFMpegArguments(sourceFilepath, outputFilepath, info, downsampleToStereo, cropVBI, maxThreads, maxWidth, maxHeight, maxDuration, ffmpegArguments);
		}
		else
		{
			BuildFFMpegArguments(sourceFilepath, outputFilepath, info, downsampleToStereo, cropVBI, maxThreads, maxWidth, maxHeight, maxDuration, ffmpegArguments);
		}

		log.debug("FFmpeg arguments: " + ffmpegArguments.toString());

		// Blocks until ffmpeg exits and returns its console text; that text is only logged and
		// searched for the resample error, never checked for success.
		String output = ProcessUtilities.invokeProcessAndReadOutputIntoString(ffmpegArguments);
		
		log.debug("FFmpeg returned " + output);

		// If ffmpeg says it cannot downmix more than two channels, the command is rebuilt with
		// downsampling off and run again over the same output path.
		if (downsampleToStereo && (output.indexOf("Resampling with input channels greater than 2 unsupported") >= 0))
		{
			log.warn("FFmpeg was unable to downsample audio channels to stereo. Generating preview file with original audio channels.");
			ffmpegArguments.clear();
			BuildFFMpegArguments(sourceFilepath, outputFilepath, info, false, cropVBI, maxThreads, maxWidth, maxHeight, maxDuration, ffmpegArguments);
			output = ProcessUtilities.invokeProcessAndReadOutputIntoString(ffmpegArguments);
		}

		// Spherical metadata is copied only for MP4-to-MP4 video; a failure here is logged and
		// leaves the already written preview in place.
		if (info.containsVideo && isFileMP4(sourceFilepath) && isFileMP4(outputFilepath))
		{
			try
			{
				String globalPanoramicMetadata = VideoUtilities.getGlobalSphericalMetadata(new File(sourceFilepath));
				if (globalPanoramicMetadata != null)
					VideoUtilities.writeGlobalPanoramicMetadata(new File(outputFilepath), globalPanoramicMetadata);
			}
			catch (Exception e)
			{
				log.error("unable to write spherical metadata to video preview", e);
			}
		}
		
		return success;
	}

	/**
	 * Writes one frame of the source to outputFilePath with ffmpeg. The frame time is the poster
	 * time when it lies inside the clip; otherwise it is 5 seconds capped at half the duration, 0
	 * when frame rate and time base disagree more than tenfold, or 1 second when the duration is
	 * unknown. Errors are logged, not thrown, so the caller cannot tell from this method whether
	 * the file was written.
	 */
	private static void getVideoFrame(VideoInfo info,
			String sourceFilepath, String outputFilePath, Boolean cropVBI)
	{
		String output = "";
		float offsetInSeconds = 5.0f;
		List<String> command = new ArrayList<String>();

		// Audio-only files stop here; a file with neither stream still gets an attempt, since the
		// probe itself may have failed.
		if (!info.containsVideo)
		{
			if (info.containsAudio)
			{
				log.error("Cannot create frame from file that does not contain a video stream.");
				return;
			}
			log.error("Failed to find a video or audio stream. Will attempt to create a preview using default settings");
		}

		if (info.durationInMilliseconds == 0)
		{
			log.error("Failed to extract duration information from media file. Using a frame from one second into the video.");
			offsetInSeconds = 1.0f;
		}
		else
		{
			// Make sure desired offset does not exceed movie length:
			float durationInSeconds = info.durationInMilliseconds / 1000;
            // durationInMilliseconds / 1000 is integer division, so 8500 ms gives 8 seconds. The
            // poster time is used only when it is strictly positive and before the end.
            if (info.posterTime > 0.0 && info.posterTime < durationInSeconds)
                offsetInSeconds = info.posterTime;
            else
            {
                // A frame rate and time base rate more than ten times apart, either way, make the
                // duration suspect, so the frame is taken from the start.
                if (info.videoFPS > 0.0 && info.videoTBR > 0.0 && ((info.videoFPS / info.videoTBR) > 10.0 || (info.videoFPS / info.videoTBR) < 0.1))
                {
                    log.warn(String.format("Video FPS and TBR for file \"%s\" are off by a factor of ten, duration may be incorrect. Setting thumbnail frame to zero.", sourceFilepath));
                    offsetInSeconds = 0.0f;
                }

                // Caps the offset at half the duration; e.g. an 8 second clip turns the 5 second
                // default into 4, while a 60 second clip keeps 5.
                if ((offsetInSeconds < 0.0) || (offsetInSeconds > (durationInSeconds / 2.0f)))
                    offsetInSeconds = durationInSeconds / 2.0f;
            }

			log.debug("offsetInSeconds=" + offsetInSeconds + ": " + sourceFilepath);
		}
		
		command.add(getAppPath("ffmpeg"));
		command.add("-loglevel");
		command.add("fatal");
		command.add("-y");
		command.add("-i");
		command.add(sourceFilepath);
		// -ss placed after -i applies to the output, and -r 1 with -vframes 1 makes ffmpeg write a
		// single frame.
		command.add("-ss");
		command.add(Float.toString(offsetInSeconds));
		command.add("-r");
		command.add("1");
		command.add("-vframes");
		command.add("1");

		int targetWidth 		= info.width;
		int targetHeight 		= info.height;

		// Cropping needs an IMX tag and a height above 32, the number of lines the crop removes.
		cropVBI 				= cropVBI && info.imxVTag && (targetHeight > 32);

		// No size limits are passed, so only VBI cropping, aspect correction and the rotation swap
		// can change the frame size here.
		Rectangle dimensions = CalculateTargetDimensions(targetWidth, targetHeight, 0, 0, info.displayAspectRatio, cropVBI, info.rotation);
		targetWidth 			= dimensions.width;
		targetHeight 			= dimensions.height;
		
		StringBuilder vfStream = new StringBuilder();

		if (cropVBI)
		{
			vfStream.append("crop=in_w:in_h-32:0:32:0");
			// out_w is the width of the optional output rectangle, and defaults to in_w;
			// out_h is the height of the optional output rectangle, and defaults to in_h;
			// x is the x position of the rectangle corresponding to the top-left corner of the optional cropped rectangle, and defaults to (in_w-out_w)/2;
			// y is the y position of the rectangle corresponding to the top-left corner of the optional cropped rectangle, and defaults to (in_h-out_h)/2.
		}

		if (vfStream.length() != 0)
		{
			command.add("-vf");
			command.add(vfStream.toString());
		}

		// -s is added only when the computed size differs from the probed size, so an unrotated,
		// uncropped frame keeps its stored size.
		if (targetWidth > 0 && targetHeight > 0 && (targetWidth != info.width || targetHeight != info.height))
		{
			command.add("-s");
			command.add(String.format("%dx%d", targetWidth, targetHeight));
		}

		command.add("-an");
		command.add(outputFilePath);

		try
		{
			output = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
			log.debug("FFmpeg returned" + output);
		}
		catch(Exception ex)
		{
			log.error("Failed to read output of FFmpeg", ex);
		}
	}

	/**
	 * Runs ffprobe on the file and fills a VideoInfo from its console text. When a video stream
	 * was found, it may also run ExifTool for the poster time and MediaInfo for interlacing. If
	 * any of these tools fails to run, the values gathered so far are returned; only ffprobe's
	 * invalid-data message throws.
	 */
	private static VideoInfo getVideoInfo(String filePath, Boolean getPosterTime, Boolean getScanType) throws Exception
	{
		VideoInfo info = new VideoInfo();
		
		// Only MP4 paths are checked for spherical metadata; an error there is logged at debug
		// level and leaves isSpherical as VideoInfo set it.
		if (isFileMP4(filePath))
		{
			try 
			{
				info.isSpherical = null != VideoUtilities.getGlobalSphericalMetadata(new File(filePath));
			} 
			catch (Exception e) 
			{
				log.debug("exception looking for spherical metadata", e);
			}
		}
		
		// Loads the codec name map before parsing so the codec names found below can be
		// translated.
		initializeCodecs();

		info.displayAspectRatio 	= 0.0;

		// Each flag lets the first match win. Later fields or lines cannot overwrite a value once
		// it is found, so with several video streams the first one listed supplies the size,
		// bitrate and rates.
		Boolean foundDuration 		= false;
		Boolean foundVideoDimensions = false;
		Boolean foundVideoBitrate 	= false;
		Boolean foundVideoFPS 		= false;
		Boolean foundVideoTBR 		= false;
		Boolean foundAudioBitrate 	= false;
		Boolean foundAudioFrequency = false;
		Boolean foundAudioChannels 	= false;
		Boolean foundVideoCodec 	= false;
		Boolean foundAudioCodec 	= false;
		Boolean foundRotation 		= false;

		String output = "";
		List<String> command = new ArrayList<String>();

	    command.add(getAppPath("ffprobe"));
	    command.add(filePath);
	    
		try
		{
			output = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
		}
		catch(Exception ex)
		{
			log.error("Failed to read output from FFprobe", ex);
			return info;
		}

		String[] lines 					= output.split("\n");

		for (String line: lines)
		{
			// An invalid-data message aborts the probe with an exception; the B-frame warning is
			// only logged, and the rest of that line is not parsed.
			if (line.indexOf(kInvalidDataWarning) >= 0)
				throw new Exception("FFprobe does not understand the format of file " + filePath);
			else if (line.indexOf(kInvalidBFrameWarning) >= 0)
				log.warn("FFprobe found invalid B frames in file " + filePath);
			else
			{
				int durationPos 			= line.indexOf(kDurationToken);
				int videoPos 					= line.indexOf(kVideoToken);
				int audioPos 					= line.indexOf(kAudioToken);
				// Older ffprobe prints a "rotate : 90" tag and newer ffprobe prints a display
				// matrix line. The larger index only tests whether either text is present, and
				// parseOutputForRotation decides which form it is.
				int rotationPos 			= Math.max(line.indexOf(kRotationToken), line.indexOf(kDisplayMatrixRotationToken));

				if (durationPos >= 0 || videoPos >= 0 || audioPos >= 0 || rotationPos >= 0)
				{
					// A rotation line is parsed only for rotation, never for stream fields;
					// foundRotation is not checked first, so a later rotation line overwrites an
					// earlier one.
					if (rotationPos >= 0)
					{
						foundRotation = parseOutputForRotation(line, info);
						if (foundRotation)
							log.debug("Found video rotation " + info.rotation);
					}

					else
					{
						// Any line containing "Video:" marks the file as having video, even if
						// none of its fields parse.
						if (videoPos >= 0)
							info.containsVideo = true;

						// Stream lines are comma-separated, e.g. "Video: h264 (High), yuv420p,
						// 1920x1080 [SAR 1:1 DAR 16:9], 4000 kb/s, 29.97 fps, 29.97 tbr"; each
						// field is offered to every parser that has not yet succeeded.
						String[] tokens = line.split(",");
	
						for (String token: tokens)
						{
							// Get duration:
							if (durationPos >= 0 && !foundDuration)
							{
								// Every field of the duration line is tried until one parses;
								// normally the first field, e.g. "Duration: 00:01:23.45",
								// succeeds.
								foundDuration = parseOutputForDuration(token, info);
								if (foundDuration)
									log.debug("Found video duration " + info.durationInMilliseconds);
							}

							if (videoPos >= 0)
							{
								if (!foundVideoDimensions)
								{
									foundVideoDimensions = parseOutputForVideoDimension(token, info);
									if (foundVideoDimensions)
										log.debug("Found video dimensions %" + info.width + "x" + info.height);
								}
	
								if (!foundVideoBitrate)
								{
									foundVideoBitrate = parseOutputForBitrate(token, info, false);
									if (foundVideoBitrate)
										log.debug("Found video bitrate " + info.videoBitrate);
								}
	
								if (!foundVideoFPS)
								{
									foundVideoFPS = parseOutputForVideoFPS(token, info);
									if (foundVideoFPS)
										log.debug("Found video frames per second " + info.videoFPS);
								}
	
								if (!foundVideoTBR)
								{
									foundVideoTBR = parseOutputForVideoTBR(token, info);
									if (foundVideoTBR)
										log.debug("Found video tbr " + info.videoTBR);
								}

								if (!foundVideoCodec)
								{
									// The codec text is whatever follows "Video: " in the first
									// field. IMX tags are searched in the full text before it is
									// cut at the first space, so "h264 (High) (avc1 ...)" becomes
									// "h264", and codecMap then replaces it with a descriptive
									// name if it has one.
									int videoCodecPos = token.indexOf(kVideoToken);
									if (videoCodecPos >= 0)
									{
										info.videoCodec = token.substring(videoCodecPos + kVideoToken.length() + 1);
										for (String vTag : imxTagList)
										{
											if (info.videoCodec.indexOf(vTag) >= 0)
											{
												info.imxVTag = true;
												break;
											}
										}

										int spacePos = info.videoCodec.indexOf(" ");
										if (spacePos >= 0)
											info.videoCodec = info.videoCodec.substring(0, spacePos);

										String codecName = codecMap.get(info.videoCodec);
										if (codecName != null)
											info.videoCodec = codecName;
									}
								}
							}

							if (audioPos >= 0)
							{
								// Set for every field of an audio line, so any "Audio:" line marks
								// the file as having audio.
								info.containsAudio = true;

								if (!foundAudioBitrate)
								{
									foundAudioBitrate = parseOutputForBitrate(token, info, true);
									if (foundAudioBitrate)
										log.debug("Found audio bitrate " + info.audioBitrate);
								}

								if (!foundAudioFrequency)
								{
									foundAudioFrequency = parseOutputForAudioFrequency(token, info);
									if (foundAudioFrequency)
										log.debug("Found audio frequency " + info.audioFrequency + " Hz.");
								}
	
								if (!foundAudioChannels)
								{
									foundAudioChannels = parseOutputForAudioChannels(token, info);
									if (foundAudioChannels)
										log.debug("Found audio channels " + info.audioChannels);
								}

								if (!foundAudioCodec)
								{
									int audioCodecPos = token.indexOf(kAudioToken);
									if (audioCodecPos >= 0)
									{
										// Uses the same cut-at-space and codecMap lookup as the
										// video codec; e.g. "aac (LC) ..." becomes "aac" before
										// the lookup.
										info.audioCodec = token.substring(audioCodecPos + kAudioToken.length() + 1);
										int spacePos = info.audioCodec.indexOf(" ");
										if (spacePos >= 0)
											info.audioCodec = info.audioCodec.substring(0, spacePos);

										String codecName = codecMap.get(info.audioCodec);
										if (codecName != null)
											info.audioCodec = codecName;
									}
								}
							}
						}
					}
				}
			}
		}

		// ExifTool prints e.g. "Poster Time : 2.5 s"; the number after the first colon is parsed
		// and stops at the unit, giving 2.5.
		if (getPosterTime && info.containsVideo)
		{
			output = "";
			command = new ArrayList<String>();

		    command.add(getExifToolAppPath("exiftool"));
		    command.add("-PosterTime");
		    command.add(filePath);
		    
			try
			{
				output = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
				log.debug("ExifTool returned " + output);
				int posterTokenPos = output.indexOf(":");
				if (posterTokenPos >= 0)
				{
					info.posterTime = parseOutputForFloatingPointNumber(output, posterTokenPos + 1);
					log.debug("Poster time is " + info.posterTime);
				}
			}
			catch(Exception ex)
			{
				log.error("Failed to read output of ExifTool", ex);
				// Returning here also skips the MediaInfo interlace check below.
				return info;
			}
		}

		if (getScanType && info.containsVideo)
		{
			output 	= "";
			command = new ArrayList<String>();

		    command.add(getMediainfoPath());
		    command.add(filePath);
		    
			try
			{
				output = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
				log.debug("MediaInfo returned" + output);
				lines = output.split("\n");
				for (String line: lines)
				{
					// Only the first "Scan type" line counts; it marks the file interlaced when it
					// also contains "Interlaced".
					int scanTypePos = line.indexOf(kScanTypeToken);
					if (scanTypePos >= 0)
					{
						int interlacedPos = line.indexOf(kInterlacedToken);
						if (interlacedPos >= 0)
							info.interlaced = true;
						break;
					}
				}
			}
			catch(Exception ex)
			{
				log.error("Failed to read output of MediaInfo", ex);
				return info;
			}
		}

		return info;
	}

	/**
	 * Parses an hh:mm:ss.fraction time starting after "Duration:", or at the start of the field
	 * when that label is absent, skipping spaces and commas and stopping at any other character.
	 * It succeeds once at least the seconds part is reached; e.g. "Duration: 00:01:23.45" gives 45
	 * + 23000 + 60000 = 83045 ms, while "Duration: N/A" stops at 'N' and fails.
	 */
	private static Boolean parseOutputForDuration(String token, VideoInfo info)
	{
		int duration = 0;

		StringBuilder hourStream			= new StringBuilder();
		StringBuilder minuteStream 			= new StringBuilder();
		StringBuilder secondStream 			= new StringBuilder();
		StringBuilder millisecondStream 	= new StringBuilder();

		eTimeComponent currentTimeComponent = eTimeComponent.hours;

		int i			= 0;
		int durationPos	= token.indexOf(kDurationToken);
		if (durationPos >= 0)
			i = durationPos + kDurationToken.length();

		for (; i < token.length(); i++)
		{
			Character ch = token.charAt(i);
			if ((ch != ' ') && (ch != ','))
			{
				if ((ch == ':') || (ch == '.'))
				{
					// A separator after the fraction part ends the parse, so any text after it
					// cannot change the value.
					if (currentTimeComponent == eTimeComponent.milliseconds)
						break;
					currentTimeComponent = eTimeComponent.values()[currentTimeComponent.ordinal() + 1];
				}
				else if ((ch >= '0') && (ch <= '9'))
				{
					if (currentTimeComponent == eTimeComponent.hours)
						hourStream.append(ch);
					else if (currentTimeComponent == eTimeComponent.minutes)
						minuteStream.append(ch);
					else if (currentTimeComponent == eTimeComponent.seconds)
						secondStream.append(ch);
					else
						millisecondStream.append(ch);
				}
				else
					break;
			}
		}

		// Reaching seconds needs two separators, so a bare "12" or "1:30" is rejected.
		if (currentTimeComponent.ordinal() >= eTimeComponent.seconds.ordinal())
		{
			int hours = 0;
			int minutes = 0;
			int seconds = 0;
			int milliseconds = 0;

			if (hourStream.length() > 0)
			{
				hours = Integer.parseInt(hourStream.toString());
			}

			if (minuteStream.length() > 0)
			{
				minutes = Integer.parseInt(minuteStream.toString());
			}

			if (secondStream.length() > 0)
				seconds = Integer.parseInt(secondStream.toString());

			if (millisecondStream.length() > 0)
				milliseconds = Integer.parseInt(millisecondStream.toString());

			duration = milliseconds + (seconds * 1000) + (minutes * 60 * 1000) + (hours * 3600 * 1000);
			info.durationInMilliseconds = duration;

			return true;
		}
		
		return false;
	}

	/**
	 * Reads digits before an 'x' as width and digits after it as height, from the start of the
	 * field; e.g. " 1920x1080 [SAR 1:1 DAR 16:9]" gives 1920 and 1080. A field starting with a
	 * letter stops at once. A field with digits but no 'x', such as " 4000 kb/s", still writes
	 * width before returning false, so the width that counts comes from the first field that
	 * succeeds. A parse exception returns false.
	 */
	private static Boolean parseOutputForVideoDimension(String token, VideoInfo info)
	{
		try
		{			
			long width = 0;
			long height = 0;
			float aspectRatio = 0.0f;
			StringBuilder widthStream 	= new StringBuilder();
			StringBuilder heightStream 	= new StringBuilder();

			Boolean foundWidth = false;
			Boolean foundHeight = false;
			
			for (int i = 0; i < token.length(); i++)
			{
				Character ch = token.charAt(i);
				if ((ch != ' ') && (ch != ','))
				{
					// An 'x' at index 0 is not taken as the separator; any later 'x' switches the
					// digits collected to the height.
					if ((ch == 'x') && i > 0)
					{
						foundWidth = true;
					}
					else if ((ch >= '0') && (ch <= '9'))
					{
						if (!foundWidth)
							widthStream.append(ch);
						else
							heightStream.append(ch);
					}
					else
						break;
				}
			}
			
			if (widthStream.length() > 0)
			{
				info.width = Integer.parseInt(widthStream.toString());
				foundWidth = true;
			}
			
			if (heightStream.length() > 0)
			{
				info.height = Integer.parseInt(heightStream.toString());
				foundHeight = true;
			}
			
			if (foundWidth)
			{
				// The DAR digits around the colon, e.g. 16 and 9, give a ratio of about 1.778 that
				// is logged; width and height are the only VideoInfo fields this method sets.
				int pos = token.indexOf(kDARToken);
				if (pos >= 0)
				{
					pos += kDARToken.length();
					if (pos < token.length())
					{
						long darWidth = parseOutputForNumber(token, pos);
						pos = token.indexOf(":", pos);
						if (pos >= 0 && pos < (token.length() + 1))
						{
							long darHeight = 0;
							darHeight = parseOutputForNumber(token, pos+1);

							if (darWidth > 0 && darHeight > 0)
							{
								aspectRatio = (float)darWidth / (float)darHeight;
								log.debug("Display aspect ratio is " + aspectRatio);
							}
						}
						else
							log.error("Failed to find width:height dividing character in string " + token);
					}
					else
						log.error("Failed to parse width component of display aspect ratio in string " + token);
				}
				else
					log.warn("FFprobe did not return a display aspect ratio (DAR) from string " + token);
			}

			return (foundWidth && foundHeight);
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	/**
	 * Appends digits, and '.' when includeDecimal is set, from startPosition into numericStream,
	 * skipping spaces and commas and stopping at the first other character; returns whether
	 * anything was collected. Because spaces are skipped, " 12 34" collects "1234".
	 */
	private static Boolean parseNumericCharacters(String token, Boolean includeDecimal, int startPosition, StringBuilder numericStream)
	{
		for (int i = startPosition; i < token.length(); i++)
		{
			Character ch = token.charAt(i);
			if ((ch != ' ') && (ch != ','))
			{
				if (((ch >= '0') && (ch <= '9')) || (includeDecimal && (ch == '.')))
					numericStream.append(ch);
				else
					break;
			}
		}

		return numericStream.length() > 0;
	}

	/**
	 * Returns 0 when no digits are found; a digit run beyond int range makes Integer.parseInt
	 * throw, and the exception propagates to the caller.
	 */
	private static int parseOutputForNumber(String token, int startPosition)
	{
		int value = 0;
		StringBuilder numericStream 	= new StringBuilder();

		if (parseNumericCharacters(token, false, startPosition, numericStream))
		{
			value = Integer.parseInt(numericStream.toString());
		}

		return value;
	}

	/**
	 * Works like parseOutputForNumber but keeps '.', so " 29.97 fps" gives 29.97; text with two
	 * dots, such as "1.2.3", makes Float.parseFloat throw.
	 */
	private static float parseOutputForFloatingPointNumber(String token, int startPosition)
	{
		float value = 0.0f;
		StringBuilder numericStream 	= new StringBuilder();

		if (parseNumericCharacters(token, true, startPosition, numericStream))
		{
			value = Float.parseFloat(numericStream.toString());
		}

		return value;
	}

	/**
	 * Only fields containing " kb/s" count. The number is read after "bitrate:" when that label is
	 * present, otherwise from the start of the field; e.g. " 4000 kb/s" gives 4000.
	 */
	private static Boolean parseOutputForBitrate(String token, VideoInfo info, boolean isAudio)
	{
		try 
		{
			if (token.indexOf(" kb/s") >= 0)
			{
				int i = 0;
				int bitratePos = token.indexOf(kBitrateToken);
				if (bitratePos >= 0)
					i = bitratePos + kBitrateToken.length();
				if (isAudio)
					info.audioBitrate = parseOutputForNumber(token, i);
				else
					info.videoBitrate = parseOutputForNumber(token, i);
				return true;
			}
		}
		catch (Exception e) 
		{
		}
		return false;
	}

	/**
	 * The frame rate field begins with its number, e.g. " 29.97 fps", so parsing starts at
	 * position 0.
	 */
	private static Boolean parseOutputForVideoFPS(String token, VideoInfo info)
	{
		try 
		{
			if (0 <= token.indexOf(kFPSToken))
			{
				info.videoFPS = parseOutputForFloatingPointNumber(token, 0);
				return true;
			}
		}
		catch (Exception e) 
		{
		}
		return false;
	}

	/**
	 * Same scheme as parseOutputForVideoFPS, e.g. " 29.97 tbr" gives 29.97.
	 */
	private static Boolean parseOutputForVideoTBR(String token, VideoInfo info)
	{
		try 
		{
			if (0 <= token.indexOf(kTBRToken))
			{
				info.videoTBR = parseOutputForFloatingPointNumber(token, 0);
				return true;
			}
		}
		catch (Exception e) 
		{
		}
		return false;
	}

	/**
	 * In the display matrix form, the first word after "rotation of" is rounded and brought into
	 * 0..359; e.g. "-90.00" gives ((-90 % 360) + 360) % 360 = 270. In the tag form, the integer
	 * after the line's first colon is used as is; e.g. "rotate : 90" gives 90.
	 */
	private static Boolean parseOutputForRotation(String token, VideoInfo info)
	{
		Boolean result = false;
		int matrixPos = token.indexOf(kDisplayMatrixRotationToken);
		if (matrixPos >= 0)
		{
			String degrees = token.substring(matrixPos + kDisplayMatrixRotationToken.length()).trim().split(" ")[0];
			info.rotation = ((int) Math.round(Double.parseDouble(degrees)) % 360 + 360) % 360;
			result = true;
		}
		else if (0 <= token.indexOf(kRotationToken))
		{
			int i = 0;
			int rotationPos = token.indexOf(kRotationToken);
			if (rotationPos >= 0)
				i = rotationPos + kRotationToken.length();
			int colonPos = token.indexOf(":");
			if (colonPos >= 0)
				i = colonPos + 1;
			info.rotation = parseOutputForNumber(token, i);
			result = true;
		}

		return result;
	}

	/**
	 * Reads the leading integer of a field containing " Hz", e.g. " 48000 Hz" gives 48000.
	 */
	private static Boolean parseOutputForAudioFrequency(String token, VideoInfo info)
	{
		try 
		{
			if (0 <= token.indexOf(kFrequencyToken))
			{
				info.audioFrequency = parseOutputForNumber(token, 0);
				return true;
			}
		}
		catch (Exception e) 
		{
		}
		return false;
	}

	/**
	 * Takes the channel count from a layout field: mono gives 1, stereo 2, "N channels" N, and a
	 * dotted layout the sum of its single digits, e.g. " 5.1" gives 6 and " 7.1(wide)" gives 8,
	 * stopping at '('. A count of 0 fails, so a later field can still supply it.
	 */
	private static Boolean parseOutputForAudioChannels(String token, VideoInfo info)
	{
		int channels = 0;

		if (0 <= token.indexOf(kMonoToken))
			channels = 1;
		else if (0 <= token.indexOf(kStereoToken))
			channels = 2;
		else if (0 <= token.indexOf(kChannelsToken))
		{
			StringBuilder channelsStream 	= new StringBuilder();

			for (int i = 0; i < token.length(); i++)
			{
				Character ch = token.charAt(i);
				if ((ch != ' ') && (ch != ','))
				{
					if ((ch >= '0') && (ch <= '9'))
					{
						channelsStream.append(ch);
					}
					else
						break;
				}
			}
			if (channelsStream.length() > 0)
			{
				channels = Integer.parseInt(channelsStream.toString());
			}
		}
		else if (0 <= token.indexOf(".")) // we can expect something like this: "2.1"
		{
			for (int i = 0; i < token.length(); i++)
			{
				Character ch = token.charAt(i);
				if ((ch != ' ') && (ch != ',') && (ch != '.'))
				{
					if ((ch >= '0') && (ch <= '9'))
					{
						StringBuilder channelsStream 	= new StringBuilder();
						channelsStream.append(ch);
						int channelCount = 0;
						channelCount = Integer.parseInt(channelsStream.toString());
						channels = channels + channelCount;
					}
					else
						break;
				}
			}
		}

		if (channels > 0)
		{
			info.audioChannels 	= channels;
			return true;
		}

		return false;
	}

	/**
	 * Uses the deployment manifest's server home, falling back to a fixed install folder per OS
	 * when that call throws or returns null.
	 */
	private static File getServerHome()
	{
		File serverHome = null;
		
		try { serverHome = Manifest.getServerHome(); } catch (Exception e) {}
		if (serverHome == null)
			serverHome = new File(SystemUtils.IS_OS_WINDOWS ? "C:\\Program Files (x86)\\Dalveza\\Portfolio Server" : "/Applications/Dalveza/Portfolio Server");
		
		return serverHome;
	}
	
	private static String getExifToolAppPath(String appName)
	{
		return getMediaEngineBinPath() +
				File.separator + "ExifTool" +
				File.separator + appName +
				(SystemUtils.IS_OS_WINDOWS ? ".exe" : "");
	}
	
	/**
	 * All external tools live under this Bin folder: getAppPath adds FFmpeg/bin,
	 * getExifToolAppPath adds ExifTool and getMediainfoPath adds mediainfo, with .exe names on
	 * Windows.
	 */
	private static String getMediaEngineBinPath()
	{
		return getServerHome().getAbsolutePath() +
				File.separator + "applications" +
				File.separator + "media-engine" +
				File.separator + "Bin";
	}

	private static String getAppPath(String appName)
	{
		return getMediaEngineBinPath() +
				File.separator + "FFmpeg" +				
				File.separator + "bin" +
				File.separator + appName +
				(SystemUtils.IS_OS_WINDOWS ? ".exe" : "");
	}

	private static String getMediainfoPath()
	{
		return getMediaEngineBinPath() +
				File.separator + "mediainfo" +
				File.separator + (SystemUtils.IS_OS_WINDOWS ? "MediaInfo.exe" : "mediainfo");

	}

	/**
	 * Unlocked check of the volatile flag; the synchronized method checks again, so callers racing
	 * on first use load the map only once.
	 */
	private static void initializeCodecs()
	{
		if (!isCodecMapInitialized)
		{
			initializeCodecsSynchronized();
		}
	}

	/**
	 * Parses ffprobe -codecs output. Rows after the dashed divider that start with a space are
	 * codec rows whose first eight characters are flag columns; e.g. " DEV.LS h264   H.264 ...
	 * (decoders: ...)" maps "h264" to its description. If ffprobe fails to run, the method returns
	 * without setting the flag, so a later probe retries.
	 */
	private synchronized static void initializeCodecsSynchronized()
	{
		if (isCodecMapInitialized)
			return;
		List<String> command = new ArrayList<String>();
		command.add(getAppPath("ffprobe"));
	    command.add("-codecs");
	    
	    String output = "";
		try
		{
			output = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
		}
		catch(Exception ex)
		{
			log.error("Failed to read codec list from FFprobe", ex);
			return;
		}
		String[] lines 	= output.split("\n");
		Boolean foundFirstCodec = false;
		for (String line: lines)
		{
			if (!foundFirstCodec)
			{
				if (line.indexOf(kCodecDividerToken) >= 0)
					foundFirstCodec = true;
			}

			else
			{
				// The first empty line, or the first line not starting with a space, ends the
				// list.
				if ((line.length() == 0) ||
					(line.charAt(0) != ' '))
					break;					// We've reached the end of the codec list.

				// The codec name starts after the flag columns.
				int codecOffset = 8;

				if (line.length() > codecOffset)
				{
					String codecName = "";
					String friendlyName = "";
					// The name runs from column 8 to the next space; a row with no space after the
					// name leaves the name empty and is skipped.
					for (int i = codecOffset; i < line.length(); i++)
					{
						if (line.charAt(i) == ' ')
						{
							codecName = line.substring(codecOffset, i);
							friendlyName = line.substring(i);
							break;
						}
					}
					if (codecName.length() == 0)
					{
						log.warn("Failed to parse codec " + line);
						continue;
					}

					// Decoder and encoder lists in parentheses are cut off; a row with no
					// description falls back to the codec name itself.
					int decoderPos = friendlyName.indexOf(" (decoders:");
					if (decoderPos >= 0)
						friendlyName = friendlyName.substring(0, decoderPos);
					int encoderPos = friendlyName.indexOf(" (encoders:");
					if (encoderPos >= 0)
						friendlyName = friendlyName.substring(0, encoderPos);
					friendlyName = friendlyName.trim();
					if (friendlyName.length() == 0)
						friendlyName = codecName;

					codecMap.put(codecName, friendlyName);
				}
				else
					log.warn("Unreadable codec " + line);
			}
		}
		isCodecMapInitialized = true;
	}

	/**
	 * Derives the output size in this order: remove 32 VBI lines; use 640x480 when a side is 0;
	 * stretch the width to the display aspect ratio; swap sides and limits for 90/270 rotation;
	 * scale down to the height limit, then to the width limit, keeping both sides even. A limit of
	 * 0 means no limit, except that a height limit alone implies a 16:9 width. E.g. 1920x1080
	 * rotated 90 with maxHeight 720 gives 720x1280.
	 */
	public static Rectangle CalculateTargetDimensions(int targetWidth, int targetHeight, int maxWidth, int maxHeight, double displayAspectRatio, Boolean cropVBI, int rotation)
	{
		if (cropVBI)
		{
			log.warn("Cropping 32 VBI lines from video.");
			targetHeight -= 32;
		}

		// Checked after the crop, so a height that becomes 0 there also falls back to the
		// defaults.
		if ((targetHeight == 0) || (targetWidth == 0))
		{
			targetHeight 	= DEFAULT_HEIGHT;
			targetWidth 	= DEFAULT_WIDTH;
		}

		double sourceAspectRatio = (double)targetWidth / (double)targetHeight;

		// Correct width for source videos that are not in their display aspect ratio:
		if ((displayAspectRatio > 0.0) && (sourceAspectRatio > 0.0) && (sourceAspectRatio != displayAspectRatio))
		{
			log.warn("Source aspect ratio " + sourceAspectRatio + " does not match display aspect ratio " + displayAspectRatio + ", correcting width for display.");
			// Scales only the width by display ratio over stored ratio, so the height is kept;
			// e.g. 720x576 with a 16:9 display ratio becomes about 1024 wide.
			targetWidth = (int)((double)targetWidth * (displayAspectRatio / sourceAspectRatio));
		}

		// The limits are swapped along with the sides because they describe the displayed, rotated
		// picture.
		if ((rotation == 90) || (rotation == 270))
		{
			int swap	= targetHeight;
			targetHeight	= targetWidth;
			targetWidth	= swap;
			swap		= maxHeight;
			maxHeight	= maxWidth;
			maxWidth	= swap;
		}

		if (maxHeight > 0)
		{
			if (targetHeight > maxHeight)
			{
				log.warn("Video height " + targetHeight + " is larger than requested derivative height " + maxHeight + " reducing video dimensions.");
				// Both sides are scaled by the same ratio and rounded, e.g. 1920x1080 under
				// maxHeight 720 gives 1280x720; an odd result is reduced by one to stay even.
				double ratio 	= (double)maxHeight / (double)targetHeight;
				targetHeight 	= (int)(((double)targetHeight * ratio) + 0.5);
				targetWidth		= (int)(((double)targetWidth * ratio) + 0.5);
				if (targetHeight % 2 != 0)
					targetHeight -= 1; // Ensure height is even number
				if (targetWidth % 2 != 0)
					targetWidth -= 1; // Ensure width is even number
			}
			// With only a height limit, width is capped at the usual 16:9 width for the listed
			// heights, or otherwise at height times 16/9 truncated, e.g. 540 gives 960.
			if (maxWidth == 0)
			{
				switch (maxHeight)
				{
					case 360:
						maxWidth = 640;
						break;
					case 480:
						maxWidth = 854;
						break;
					case 720:
						maxWidth = 1280;
						break;
					case 1080:
						maxWidth = 1920;
						break;
					default:
						// 16:9 aspect ratio
						maxWidth = (int)((double)maxHeight * 1.777777777777778);
						break;
				}
			}
		}

		// Runs after the height step, so a picture wider than 16:9 can be scaled again by width;
		// e.g. 2560x1080 under maxHeight 720 becomes 1706x720, then 1280x540.
		if (maxWidth > 0 && targetWidth > maxWidth)
		{
			log.warn("Video width " + targetWidth + " is larger than requested derivative width " + maxWidth + " reducing video dimensions.");
			double ratio 	= (double)maxWidth / (double)targetWidth;
			targetHeight 	= (int)(((double)targetHeight * ratio) + 0.5);
			targetWidth 	= (int)(((double)targetWidth * ratio) + 0.5);
			if (targetHeight % 2 != 0)
				targetHeight -= 1; // Ensure height is even number.
			if (targetWidth % 2 != 0)
				targetWidth -= 1; // Ensure width is even number.
		}

		Rectangle targetDimensions = new Rectangle();
		targetDimensions.width = targetWidth;
		targetDimensions.height = targetHeight;
		return targetDimensions;

	}

	/**
	 * Compares the lowercased text after the last dot with ext, so ext must be given in lowercase;
	 * "clip.MP4" matches "mp4", and a path without a dot never matches.
	 */
	static boolean isExtension(String path, String ext) 
	{
		int pos = path.lastIndexOf('.');
		if (pos == -1) return false;
		return path.substring(pos + 1).toLowerCase().equals(ext);
	}

	private static Boolean isFileFLV(String path)	{ return isExtension(path, "flv"); }
	private static Boolean isFileMOV(String path)	{ return isExtension(path, "mov"); }
	private static Boolean isFileMP3(String path)	{ return isExtension(path, "mp3"); }
	private static Boolean isFileMP4(String path)	{ return isExtension(path, "mp4"); }

	private static Boolean isFileMPEG(String path)	{ return (isExtension(path, "mpg") || isExtension(path, "mpeg")); }

	/**
	 * Output format rules keyed on the output path's extension: MP4 and FLV get H.264 video and
	 * AAC audio, MOV and MP3 get MP3 audio, and MPEG and FLV are limited to stereo.
	 */
	private static Boolean shouldEncodeVideoToH264(String path)	{ return (isFileMP4(path) || isFileFLV(path)); }

	private static Boolean shouldEncodeAudioToAAC(String path)	{ return (isFileMP4(path) || isFileFLV(path)); }

	private static Boolean shouldEncodeAudioToMP3(String path) { return (isFileMOV(path) || isFileMP3(path)); }

	private static Boolean shouldEncodeAudioInStereo(String path) { return (isFileMPEG(path) || isFileFLV(path)); }

	/**
	 * Maps a rotation to an ffmpeg video filter: transpose=1 turns 90 degrees clockwise,
	 * transpose=2 turns 90 degrees counterclockwise, and both flips make 180; any other angle
	 * gives an empty string.
	 */
	private static String getCommandForRotation(int rotation)
	{
		String command = "";
		switch(rotation)
		{
			case  90: command = "transpose=1"; break;
			case 180: command = "vflip,hflip"; break;
			case 270: command = "transpose=2"; break;
		}
		return command;
	}

	/**
	 * Works in place on {frequency, bitrate, channels}. The first table rate at or below the
	 * source frequency is taken, and bitrate becomes that row's per-channel rate times channels;
	 * e.g. 48000 Hz stereo gives 128 kb/s and 44100 Hz stereo gives 64 kb/s. Below 7350 Hz nothing
	 * matches and the source values stay. If any value is zero, all three are replaced by 44100
	 * Hz, 64 kb/s and 2 channels.
	 */
	private static void calculateAudioFrequencyAndBitrate(long[] frequency_bitrate_channels)
	{
		// Pick the first AAC sample rate that does not exceed the source frequency:
		for (int i = 0; i < aac_sample_rates_per_channel.length; i++)
		{
			if (aac_sample_rates_per_channel[i][0] <= frequency_bitrate_channels[0])
			{
				frequency_bitrate_channels[0]	= aac_sample_rates_per_channel[i][0];
				frequency_bitrate_channels[1]	= aac_sample_rates_per_channel[i][1] * frequency_bitrate_channels[2]; // bit rate * numChannels
				log.debug("calculateAudioFrequencyAndBitrate found a matching sample rate. targetAudioFrequency: " + frequency_bitrate_channels[0] + ", targetAudioBitrate: " + frequency_bitrate_channels[1]);
				break;
			}
		}

		if ((frequency_bitrate_channels[0] == 0) || (frequency_bitrate_channels[1] == 0) || (frequency_bitrate_channels[2] == 0))
		{
			frequency_bitrate_channels[0] = DEFAULT_AUDIO_FREQUENCY;
			frequency_bitrate_channels[1] = DEFAULT_AUDIO_BITRATE;
			frequency_bitrate_channels[2] = DEFAULT_AUDIO_CHANNELS;

			log.warn("calculateAudioFrequencyAndBitrate using defaults.");
		}
	}

	/**
	 * Appends a complete ffmpeg command to ffmpegArguments in this order: tool path, input, video
	 * settings, rotation tag reset, H.264 options, audio settings, threads and duration cap. The
	 * output path comes last, where ffmpeg expects it. Every format choice follows the output
	 * file's extension.
	 */
	private static void BuildFFMpegArguments(String sourceFilepath, String outputFilepath, VideoInfo info,
			Boolean downsampleToStereo, Boolean cropVBI, int threads, int maxWidth, int maxHeight, int maxDurationInMinutes, ArrayList<String> ffmpegArguments)
	{
		ffmpegArguments.add(getAppPath("ffmpeg"));

		float targetVideoFPS 	= info.GetFramesPerSecond();
		long targetWidth 		= info.width;
		long targetHeight 		= info.height;
		long targetAudioBitrate	= info.audioBitrate;
		long targetAudioFrequency = info.audioFrequency;
		long targetAudioChannels = info.audioChannels;

		String value = "";

		ffmpegArguments.add("-loglevel");
		// ffmpeg warnings are kept only when debug logging is on, since its output is only written
		// to the log.
		ffmpegArguments.add(log.isDebugEnabled() ? "warning" : "fatal");

		ffmpegArguments.add("-y");

		ffmpegArguments.add("-i");
		ffmpegArguments.add(sourceFilepath);

		if (info.containsVideo)
		{
			if (shouldEncodeVideoToH264(outputFilepath))
			{
				ffmpegArguments.add("-vcodec");
				ffmpegArguments.add("libx264");
			}
			else
			{
				// Outputs that are not H.264 use a fixed quality scale, and MPEG output is raised
				// to at least 25 fps.
				ffmpegArguments.add("-q");
				ffmpegArguments.add("5");

				if (isFileMPEG(outputFilepath))
				{
					if (targetVideoFPS < 25.0)
						targetVideoFPS = 25.0f;
				}
			}

			// A zero frame rate, e.g. from a failed probe, leaves the rate to ffmpeg.
			if (targetVideoFPS > 0.0)
			{
				ffmpegArguments.add("-r");
				ffmpegArguments.add(Float.toString(targetVideoFPS));
			}

			ffmpegArguments.add("-preset");
			ffmpegArguments.add("medium");

			// Same IMX and height condition as in getVideoFrame.
			cropVBI = cropVBI && info.imxVTag && (targetHeight > 32);

			Rectangle dimensions = CalculateTargetDimensions((int)targetWidth, (int)targetHeight, maxWidth, maxHeight, info.displayAspectRatio, cropVBI, info.rotation);
			targetWidth 			= dimensions.width;
			targetHeight 			= dimensions.height;
			if (targetWidth > 0 && targetHeight > 0 && (targetWidth != info.width || targetHeight != info.height))
			{
				ffmpegArguments.add("-s");
				ffmpegArguments.add(String.format("%dx%d", targetWidth, targetHeight));
			}
			
			StringBuilder vfStream 	= new StringBuilder();
			
			if (cropVBI)
			{
				vfStream.append("crop=in_w:in_h-32:0:32:0");
				// crop=out_w:out_h:x:y:exact
				// out_w is the width of the optional output rectangle, and defaults to in_w;
				// out_h is the height of the optional output rectangle, and defaults to in_h;
				// x is the x position of the rectangle corresponding to the top-left corner of the optional cropped rectangle, and defaults to (in_w-out_w)/2;
				// y is the y position of the rectangle corresponding to the top-left corner of the optional cropped rectangle, and defaults to (in_h-out_h)/2.
			}

			// The crop runs before deinterlacing in a single filter chain, e.g.
			// "crop=in_w:in_h-32:0:32:0,yadif".
			if (info.interlaced)
			{
				if (cropVBI)
					vfStream.append(",");
				vfStream.append("yadif");
			}
			
			if (vfStream.length() != 0)
			{
				ffmpegArguments.add("-vf");
				ffmpegArguments.add(vfStream.toString());
			}
		}

		// Reset the rotation tag of the output video stream.
		if (info.rotation > 0)
		{
			// Only the output stream's rotate tag is set here, to 0, whenever a rotation was
			// probed; no rotation filter is added.
			ffmpegArguments.add("-metadata:s:v:0");
			ffmpegArguments.add("rotate=0");
		}

		if (shouldEncodeVideoToH264(outputFilepath))
		{
			/* From x264 manual...
			--rc-lookahead <integer>
				Number of frames to used by ratecontrol when determining quantizers or bitrates.
				Must be between 0 and the maximum value for --keyint. Maximum encoding delay is
				2 frames less than rc-lookahead assuming no B-frames are used.
			*/

			// Short clips get a reduced rc_lookahead.
			long frameCount = (long)(info.durationInMilliseconds / 1000 * info.GetFramesPerSecond());
			// Short clips lower rc_lookahead to their frame count minus a 6-frame margin.
			// frameCount uses whole seconds, so 1500 ms at 30 fps counts 30 frames and gives 24,
			// while clips under one second count 0 and keep the encoder default.
			if (frameCount > 0 && frameCount < 40)
			{
				long lookahead = frameCount;
				long frameCountMargin = 6; // 6 frame margin for rc_lookahead.
				if (lookahead > frameCountMargin)
					lookahead -= frameCountMargin;
				log.warn("Overriding rc_lookahead with value: " + lookahead);
				ffmpegArguments.add("-rc_lookahead");
				ffmpegArguments.add(Long.toString(lookahead));
			}

			// Forces 4:2:0 chroma output whatever the source pixel format is.
			ffmpegArguments.add("-pix_fmt");
			ffmpegArguments.add("yuv420p");
		}

		if (shouldEncodeAudioToAAC(outputFilepath))
		{
			if (shouldEncodeAudioInStereo(outputFilepath) || downsampleToStereo)
			{
				// The channel cap comes before the table lookup, so the bitrate is computed for
				// the capped count; e.g. 6 channels at 48000 Hz become 2 channels at 128 kb/s.
				if (targetAudioChannels > 2)
				{
					targetAudioChannels = 2;
				}
			}

			// Limit FLV audio to 44100 Hz.
			if (isFileFLV(outputFilepath) && (targetAudioFrequency > 44100))
				targetAudioFrequency = 44100;

			long[] frequency_bitrate_channels = { targetAudioFrequency, targetAudioBitrate, targetAudioChannels };
			
			calculateAudioFrequencyAndBitrate(frequency_bitrate_channels);

			targetAudioFrequency = frequency_bitrate_channels[0]; 
			targetAudioBitrate   = frequency_bitrate_channels[1];
			targetAudioChannels	 = frequency_bitrate_channels[2];

			// After calculateAudioFrequencyAndBitrate none of the three values is zero, so each
			// option is normally emitted.
			if (targetAudioFrequency > 0)
			{
				ffmpegArguments.add("-ar");
				value = Long.toString(targetAudioFrequency);
				ffmpegArguments.add(value);
			}

			if (targetAudioBitrate > 0)
			{
				// audio bitrate
				ffmpegArguments.add("-ab");
				value = String.format("%dk", targetAudioBitrate);
				ffmpegArguments.add(value);
			}

			if (targetAudioChannels > 0) // do this last
			{
				ffmpegArguments.add("-ac");
				value = Long.toString(targetAudioChannels);
				ffmpegArguments.add(value);
			}
		}
		else
		{
			// Other formats keep the source audio settings, except that MOV and MP3 outputs get
			// MP3 encoding and MPEG output is capped at two channels.
			if (shouldEncodeAudioToMP3(outputFilepath))
			{
				ffmpegArguments.add("-acodec");
				ffmpegArguments.add("libmp3lame");
			}
			if (shouldEncodeAudioInStereo(outputFilepath) || downsampleToStereo)
			{
				if (targetAudioChannels > 2)
				{
					ffmpegArguments.add("-ac");
					ffmpegArguments.add("2");
				}
			}
		}

		// The estimate is whole seconds times pixel count; e.g. a 10 second 1920x1080 clip gives
		// 20736000, above the threshold, so -threads is added for non-FLV output.
		double ballparkSizeEstimate = (info.durationInMilliseconds / 1000) * (info.width * info.height);
		if (!isFileFLV(outputFilepath) && ballparkSizeEstimate > 10368000)
		{
			ffmpegArguments.add("-threads");
			ffmpegArguments.add(Integer.toString(threads));
		}

		// The cap is given in minutes and applies only when the source is longer; e.g. a 3 minute
		// cap on a 200 second clip adds -t 180.
		if (maxDurationInMinutes > 0)
		{
			if (info.durationInMilliseconds > (maxDurationInMinutes * 60 * 1000))
			{
				int targetDurationInSeconds = maxDurationInMinutes * 60;
				ffmpegArguments.add("-t");
				ffmpegArguments.add(Integer.toString(targetDurationInSeconds));
			}
		}
		ffmpegArguments.add(outputFilepath);
	}
	
	/**
	 * E.g. 480 becomes 720 and 720 becomes 1080, while any result above 1080 is held at 1080; a
	 * limit of 0 stays 0, so no height limit is added.
	 */
	private static int computeSphericalVideoHeight(boolean isSpherical, int nominalHeight)
	{
		// Spherical videos get one and a half times their nominal height, limited to 1080p.
		
		if (!isSpherical)
			return nominalHeight;
		
		int result = Math.round(1.5f * nominalHeight);
		final int kMaxHeight = 1080;
		if (result > kMaxHeight)
			result = kMaxHeight;
		
		return result;
	}
}
