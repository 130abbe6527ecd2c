/*
 * Reads and writes a UTF-8 string kept in a user box, identified by a fixed 16-byte type, inside
 * the first video track of an MP4/ISO file. Reading returns that box's payload. Writing adds the
 * box only when it is absent, shifts chunk offsets by how much the track grew, writes the whole
 * container to a sibling "-tmp" file, and then swaps that file in for the original. Both paths
 * locate the track and the box through the same two private lookups.
 */
package dalveza.portfolio.mediaprocessor;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.VideoMediaHeaderBox;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VideoUtilities
{
	/**
	 * Returns null when there is no video track or no matching box. The IsoFile is closed by
	 * try-with-resources on every path.
	 */
	public static String getGlobalSphericalMetadata(File videoFile) throws Exception
	{
		try (IsoFile isoFile = new IsoFile(videoFile.getAbsolutePath()))
		{
			TrackBox videoTrack = getVideoTrack(isoFile);
			if (videoTrack != null)
			{
				UserBox panoBox = getPanoramicUuidBox(videoTrack);
				if (panoBox != null)
				{
					return new String(panoBox.getData(), "UTF-8");
				}
			}
			return null;
		}
	}

	/**
	 * If the box already exists, nothing is written and the file is left as it was; the new data
	 * is not compared with the stored payload.
	 */
	public static void writeGlobalPanoramicMetadata(File videoFile, String data) throws Exception
	{
		if (!videoFile.exists())
		{
			throw new FileNotFoundException("File " + videoFile.getAbsolutePath() + " not exists");
		}
		else if (!videoFile.canWrite())
		{
			throw new IllegalStateException("No write permissions to file " + videoFile.getAbsolutePath());
		}

		File tmp = new File(videoFile.getAbsolutePath() + "-tmp");

		boolean wasMetadataInjected = false;
		try (IsoFile isoFile = new IsoFile(videoFile.getAbsolutePath()))
		{
			TrackBox videoTrack = getVideoTrack(isoFile);
			if (videoTrack == null)
			{
				throw new Exception("no tracks found when embedding panoramic metadata");
			}
			// Measuring the track before and after adding the box gives the number of bytes that
			// everything after it moves. For example, a track of 1000 bytes that grows to 1200
			// gives a correction of 200.
			long initialSize = videoTrack.getSize(),
				newSize = initialSize;

			UserBox panoBox = getPanoramicUuidBox(videoTrack);
			if (panoBox == null)
			{
				wasMetadataInjected = true;

				panoBox = new UserBox(kPanoramicUuid);
				panoBox.setData(data.getBytes("UTF-8"));
				videoTrack.addBox(panoBox);

				newSize = videoTrack.getSize();
				long correction = newSize - initialSize;

				boolean correctOffsets = needsOffsetCorrection(isoFile, correction);
				if (correctOffsets)
				{
					// The track's own offset is the insertion point, so only chunks stored past
					// the growing track are moved.
					correctChunkOffsets(isoFile, videoTrack.getOffset(), correction);
				}

				try (FileOutputStream fos = new FileOutputStream(tmp))
				{
					isoFile.writeContainer(fos.getChannel());
				}
			}
		}

		// This runs after the try block, so the IsoFile is already closed when the original is
		// deleted. If the delete fails, the temp file is removed and an exception is thrown.
		if (wasMetadataInjected && tmp.exists())
		{
			if (!videoFile.delete())
			{
				tmp.delete();
				throw new Exception("unable to replace " + videoFile.getAbsolutePath() + " with its panoramic metadata");
			}
			tmp.renameTo(videoFile);
		}
	}

	private static boolean needsOffsetCorrection(IsoFile isoFile, long sizeDifference)
	{
		// Offsets are only corrected when the size changed and the file is not
		// fragmented (has no mvex box).
		if (sizeDifference == 0)
		{
			return false;
		}
		else
		{
			return Path.getPath(isoFile, "moov[0]/mvex[0]") == null;
		}
	}

	/**
	 * The same 16 bytes are used to find the box when reading and to create it when writing.
	 */
	private final static byte[] kPanoramicUuid = {(byte)255, (byte)204, (byte)130, (byte)99, (byte)248, (byte)85, (byte)74, (byte)147, (byte)136, (byte)20, (byte)88, (byte)122, (byte)2, (byte)82, (byte)31, (byte)221};
	private final static String kGlobalPanoramicData = "<?xml version=\"1.0\"?><rdf:SphericalVideo xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\"><GSpherical:Spherical>true</GSpherical:Spherical><GSpherical:Stitched>true</GSpherical:Stitched><GSpherical:StitchingSoftware>Spherical Metadata Tool</GSpherical:StitchingSoftware><GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType></rdf:SphericalVideo>";

	private static TrackBox getVideoTrack(Container container)
	{
		TrackBox result = null;
		// The search is recursive. The first track with a video media header anywhere beneath it
		// wins; the result is null when no track has one.
		List<TrackBox> tracks = container.getBoxes(TrackBox.class, true);
		if (tracks != null)
		{
			for (TrackBox track : tracks)
			{
				List<VideoMediaHeaderBox> mediaHeaders = track.getBoxes(VideoMediaHeaderBox.class, true);
				if (mediaHeaders != null && !mediaHeaders.isEmpty())
				{
					result = track;
					break;
				}
			}
		}
		return result;
	}

	private static UserBox getPanoramicUuidBox(TrackBox videoTrack)
	{
		// Only direct children of the track are checked, which is where the writer places the box
		// with addBox.
		List<UserBox> boxes = videoTrack.getBoxes(UserBox.class);
		for (UserBox box : boxes)
		{
			if (Arrays.equals(box.getUserType(), kPanoramicUuid))
			{
				return box;
			}
		}
		return null;
	}

	private static void correctChunkOffsets(final Container container, long insertionOffset,
		long correction)
	{
		//noinspection unchecked
		List<Box> chunkOffsetBoxes = Path.getPaths(container, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
		for (Box chunkOffsetBox : chunkOffsetBoxes)
		{
			//noinspection unchecked
			LinkedList<Box> stblChildren = new LinkedList<>(chunkOffsetBox.getParent().getBoxes());
			stblChildren.remove(chunkOffsetBox);
			long[] cOffsets = ((ChunkOffsetBox)chunkOffsetBox).getChunkOffsets();
			for (int i = 0; i < cOffsets.length; i++)
			{
				long offset = cOffsets[i];
				// With an insertion offset of 500 and a correction of 200, an offset of 4000
				// becomes 4200, while 300 stays unchanged.
				if (offset > insertionOffset)
				{
					cOffsets[i] = offset + correction;
				}
			}

			// The original box is removed from a copy of its parent's children. A new static box
			// with the adjusted offsets is appended, and the whole list is set back on the parent.
			StaticChunkOffsetBox cob = new StaticChunkOffsetBox();
			cob.setChunkOffsets(cOffsets);
			stblChildren.add(cob);
			chunkOffsetBox.getParent().setBoxes(stblChildren);
		}
	}
}
