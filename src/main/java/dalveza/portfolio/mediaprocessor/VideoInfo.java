/*
 * Plain holder for a media file's video and audio properties, set through public fields that start
 * at zero, false or "".
 */
package dalveza.portfolio.mediaprocessor;

public class VideoInfo
{
	public int width = 0;
	public int height = 0;
    public double displayAspectRatio = 0;
	public int durationInMilliseconds = 0;
	public int videoBitrate = 0;
	public float videoFPS = 0;
    public float videoTBR = 0; // preferred over videoFPS when set
	public float posterTime = 0;
	public int audioBitrate = 0;
	public int audioFrequency = 0;
    public int audioChannels = 0;
	public Boolean containsVideo = false;
	public Boolean containsAudio = false;
    public String videoCodec = "";
    public String audioCodec = "";
	public Boolean interlaced = false;
	public Boolean imxVTag = false;

	public int rotation = 0;
	public boolean isSpherical = false;

    /**
     * Example: TBR 0 with FPS 29.97 gives 29.97; TBR 25 gives 25.
     */
    float GetFramesPerSecond() {
        return videoTBR > 0.0 ? videoTBR : videoFPS;
    }

}
