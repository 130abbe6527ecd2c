package dalveza.portfolio.server.mediaprocessorclient;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.util.PortfolioPath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Icons that stand for files that have no picture of their own, read from the
 * icon resources beside this class.
 */
public class IconManager
{
	private static final int kPlaceholderSize = 256;

	public static byte[] getIconForFile(String path) throws IOException
	{
		String extension = new PortfolioPath(path).getExtension();
		try (InputStream in = MediaTypes.isAudioExtension(extension) ? IconManager.class.getResourceAsStream("audio.png") : null)
		{
			if (in != null)
			{
				return in.readAllBytes();
			}
		}
		// missing art: a blank placeholder
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(kPlaceholderSize, kPlaceholderSize, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
