package dalveza.portfolio.server.mediaprocessorclient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Tells a media file's format from its leading bytes.
 */
public class DetectFileFormat
{
	public enum Format
	{
		CameraRaw, JPEG, PSD, EPS, Quark, TIFF, MrSid, GeoTIFF, GIF, Jpeg2000, JpegCodestream, PDF, Unknown
	}

	private static final int kHeaderSize = 4096;

	// Fills the buffer with the file's first bytes (zeros past its end or when it can't be read)
	public static void readHeader(String path, byte[] header)
	{
		try (InputStream in = new FileInputStream(path))
		{
			int total = 0;
			int n;
			while (total < header.length && (n = in.read(header, total, header.length - total)) > 0)
			{
				total += n;
			}
		}
		catch (IOException e)
		{
			// an unreadable file has no known format
		}
	}

	public static Format detect(String path)
	{
		byte[] h = new byte[kHeaderSize];
		readHeader(path, h);

		if (startsWith(h, 0, 0xFF, 0xD8, 0xFF)) return Format.JPEG;
		if (startsWith(h, 0, '8', 'B', 'P', 'S')) return Format.PSD;
		if (startsWith(h, 0, '%', 'P', 'D', 'F')) return Format.PDF;
		if (startsWith(h, 0, '%', '!', 'P', 'S') || startsWith(h, 0, 0xC5, 0xD0, 0xD3, 0xC6)) return Format.EPS;
		if (startsWith(h, 0, 'G', 'I', 'F', '8')) return Format.GIF;
		if (startsWith(h, 0, 'm', 's', 'i', 'd')) return Format.MrSid;
		if (startsWith(h, 0, 0x00, 0x00, 0x00, 0x0C, 'j', 'P', ' ', ' ', 0x0D, 0x0A, 0x87, 0x0A)) return Format.Jpeg2000;
		if (startsWith(h, 0, 0xFF, 0x4F, 0xFF, 0x51)) return Format.JpegCodestream;
		if (startsWith(h, 2, 'I', 'I', 'X', 'P', 'R') || startsWith(h, 2, 'M', 'M', 'X', 'P', 'R')) return Format.Quark;
		if (isCameraRaw(h)) return Format.CameraRaw;
		if (startsWith(h, 0, 'I', 'I', 0x2A, 0x00) || startsWith(h, 0, 'M', 'M', 0x00, 0x2A)
				|| startsWith(h, 0, 'I', 'I', 0x2B, 0x00) || startsWith(h, 0, 'M', 'M', 0x00, 0x2B)) return Format.TIFF;
		return Format.Unknown;
	}

	// raw formats whose signature differs from a plain TIFF's
	private static boolean isCameraRaw(byte[] h)
	{
		return (startsWith(h, 0, 'I', 'I', 0x2A, 0x00) && startsWith(h, 8, 'C', 'R'))   // Canon CR2
			|| startsWith(h, 6, 'H', 'E', 'A', 'P', 'C', 'C', 'D', 'R')                 // Canon CRW
			|| startsWith(h, 4, 'f', 't', 'y', 'p', 'c', 'r', 'x')                      // Canon CR3
			|| startsWith(h, 0, 'I', 'I', 'R', 'O') || startsWith(h, 0, 'I', 'I', 'R', 'S') // Olympus ORF
			|| startsWith(h, 0, 'I', 'I', 'U', 0x00)                                     // Panasonic RW2
			|| startsWith(h, 0, 'F', 'U', 'J', 'I', 'F', 'I', 'L', 'M')                 // Fujifilm RAF
			|| startsWith(h, 0, 0x00, 'M', 'R', 'M')                                    // Minolta MRW
			|| startsWith(h, 0, 'F', 'O', 'V', 'b');                                    // Sigma X3F
	}

	// the raw .tif files of a Canon EOS-1Ds are TIFFs that name the camera in their first IFD
	public static boolean isCanonEOS1DS(byte[] header)
	{
		boolean isTiff = startsWith(header, 0, 'I', 'I', 0x2A, 0x00) || startsWith(header, 0, 'M', 'M', 0x00, 0x2A);
		return isTiff && new String(header, StandardCharsets.ISO_8859_1).contains("Canon EOS-1Ds");
	}

	private static boolean startsWith(byte[] h, int offset, int... signature)
	{
		if (h.length < offset + signature.length) return false;
		for (int i = 0; i < signature.length; i++)
		{
			if ((h[offset + i] & 0xFF) != signature[i]) return false;
		}
		return true;
	}
}
