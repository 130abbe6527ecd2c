/*
 * Chooses how a media file is processed and gives concrete handlers shared helpers.
 * getInstanceForFile picks a ServiceProfile from the detected content format, falling back to the
 * file extension and then to DefaultProfile. It wraps the profile in a DefaultMediaHandler, or in
 * a CameraRawMediaHandler for DNG and camera raw extensions. Office extensions get an
 * OfficeMediaHandler before any detection runs. Subclasses implement handleMedia and can use the
 * facilities list, getTaskNameForType and createSubRequest.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.mediaprocessorclient.DetectFileFormat;
import dalveza.portfolio.server.mediaprocessorclient.HttpConstants;

import java.io.File;
import java.util.Map;

public abstract class MediaHandler {
    /**
     * Every processing engine as its shared singleton; each handler object holds its own array
     * referring to the same instances.
     */
    public final MediaProcessingFacility[] facilities = {
            ExifToolFacility.instance(), NativeMediaProcessorFacility.instance(),
            TikaFacility.instance(), PortfolioFileProcessorFacility.instance(),
            DCRawFacility.instance(), DngFacility.instance(),
            FFmpegFacility.instance(),
            MuPDFFacility.instance(),
            PDFBoxFacility.instance(), GhostscriptFacility.instance(),
            GeoMediaProcessorFacility.instance(),
            GeoMediaProcessorFacility.RasterFacility.instance(),
            NullFacility.instance()
    };

    public abstract Map<String, MediaProcessingFacility.Result> handleMedia(MediaProcessorRequest request) throws Exception;

    /**
     * Extension checks bracket content detection. Office extensions return before the file is
     * inspected, and a dng or camera raw extension replaces whatever profile detection chose. A
     * .dng file detected as TIFF therefore still gets DngProfile and a CameraRawMediaHandler.
     */
    static protected MediaHandler getInstanceForFile(File file) {
        ServiceProfile profile = null;
        String extension = Utilities.getExtension(file);
        if (MediaTypes.isOfficeExtension(extension)) {
            return new OfficeMediaHandler();
        }

        DetectFileFormat.Format format = detectFileFormat(file);
        switch (format) {
            case CameraRaw:
                profile = ServiceProfile.CameraRawProfile;
                break;
            case JPEG:
                profile = ServiceProfile.CommonRasterProfile;
                break;
            case PSD:
                profile = ServiceProfile.PhotoshopProfile;
                break;
            case EPS:
                profile = ServiceProfile.PostscriptProfile;
                break;
            // Quark leaves profile null, so DefaultProfile applies.
            case Quark:
                break;
            case TIFF:
                profile = ServiceProfile.TiffProfile;
                break;
            case MrSid:
            case GeoTIFF:
                profile = ServiceProfile.GeoMediaProfile;
                break;
            case GIF:
                profile = ServiceProfile.CommonRasterProfile;
                break;
            case Jpeg2000:
                profile = ServiceProfile.JP2Profile;
                break;
            case JpegCodestream:
                profile = ServiceProfile.JpegCodestreamProfile;
                break;
            case PDF:
                // PDFs over 2147483648 bytes (2 GiB, one past the largest int) get
                // LargePdfProfile; exactly that size still counts as a normal PDF.
                profile = file.length() > 2147483648L ? ServiceProfile.LargePdfProfile : ServiceProfile.PdfProfile ;
                break;
            // Any other detected format falls back to the extension table, and a null result from
            // it becomes DefaultProfile below.
            default:
                profile = getProfileFromExtension(file);
                break;
        }

        if (profile == null) {
            profile = ServiceProfile.DefaultProfile;
        }

        MediaHandler result;
        if ("dng".equals(extension) || MediaTypes.isCameraRawExtension(extension)) {
            profile = "dng".equals(extension) ? ServiceProfile.DngProfile : ServiceProfile.CameraRawProfile;
            result = new CameraRawMediaHandler(profile);
        } else {
            result = new DefaultMediaHandler(profile);
        }
        return result;
    }

    /**
     * TIFF results are refined to GeoTIFF when ExifToolFacility.isGeoTIFF reports one; if that
     * check throws, a warning is logged and the format stays TIFF.
     */
    static protected DetectFileFormat.Format detectFileFormat(File file) {
        DetectFileFormat.Format result = DetectFileFormat.detect(file.getAbsolutePath());
        if (result == DetectFileFormat.Format.TIFF) {
            try {
                if (ExifToolFacility.isGeoTIFF(file)) {
                    result = DetectFileFormat.Format.GeoTIFF;
                }
            } catch (Exception e) {
                Utilities.getLogger().warn("Unable to determine if tiff is a geotiff.", e);
            }
        }
        return result;
    }

    /**
     * Maps an extension to a profile by exact string comparison against lowercase names.
     * Extensions not listed here that are neither camera raw nor transcodable get null.
     */
    private static ServiceProfile getProfileFromExtension(File file) {
        ServiceProfile result = null;

        String extension = Utilities.getExtension(file);

        switch (extension) {
            case "bmp":
            case "gif":
            case "ico":
            case "jpe":
            case "jpeg":
            case "jpg":
            case "png":
            case "tga":
            case "ttf":
                result = ServiceProfile.CommonRasterProfile;
                break;
            case "jp2":
            case "jpx":
            case "jpm":
            case "jpf":
                result = ServiceProfile.JP2Profile;
                break;
            case "j2k":
            case "j2c":
            case "jpc":
                result = ServiceProfile.JpegCodestreamProfile;
                break;
            case "pdf":
            case "ai":
                result = ServiceProfile.PdfProfile;
                break;
            case "ps":
            case "eps":
                result = ServiceProfile.PostscriptProfile;
                break;
            case "psd":
                result = ServiceProfile.PhotoshopProfile;
                break;
            case "txt":
            case "text":
            case "rtf":
            case "html":
            case "htm":
                result = ServiceProfile.TextProfile;
                break;
            case "svg":
                result = ServiceProfile.SvgProfile;
                break;
            case "dng":
                result = ServiceProfile.DngProfile;
                break;
            case "tif":
            case "tiff":
                result = ServiceProfile.TiffProfile;
                break;
            case "shp":
            case "kml":
            case "lan":
            case "las":
            case "laz":
            case "sid":
            case "toc":
            case "img":
            case "dt0":
            case "dt1":
            case "dt2":
            case "bil":
            case "bip":
            case "bsq":
            case "pix":
            case "ntf":
            case "doq":
            case "bpf":
                result = ServiceProfile.GeoMediaProfile;
                break;
            case "zip":
            case "hdr":
            case "ecw":
            case "tfw":
            case "jgw":
            case "bpw":
            case "pgw":
            case "dbf":
                // These extensions map explicitly to UnsupportedProfile instead of falling through
                // to the default.
                result = ServiceProfile.UnsupportedProfile;
                break;
            default:
                if (MediaTypes.isCameraRawExtension(extension)) {
                    result = ServiceProfile.CameraRawProfile;
                } else if (MediaTypes.isExtensionSupportedForTranscode(extension)) {
                    result = ServiceProfile.AudioVideoProfile;
                }
        }
        return result;
    }

    // Returns the name of the first task of the given type (and metadata type, if one is given), or null.
    protected static String getTaskNameForType(Map<String, MediaProcessingFacility.Task> tasks, MediaProcessingFacility.TaskType type, MediaProcessingFacility.MetadataType metadataType) {
        // When several tasks match, the name returned follows the map's iteration order.
        for (String name : tasks.keySet()) {
            MediaProcessingFacility.Task task = tasks.get(name);
            if (task.type == type && (metadataType == null || task.metadataType == metadataType)) {
                return name;
            }
        }
        return null;
    }

    /**
     * Creates a child of parent through createSubrequest and gives it its own media file, tasks
     * and work folder.
     */
    public static MediaProcessorRequest createSubRequest(MediaProcessorRequest parent, File mediaFile, Map<String, MediaProcessingFacility.Task> tasks, File workFolder) {
        MediaProcessorRequest result = parent.createSubrequest();
        result.addProperty(HttpConstants.Property.mediaFile, mediaFile);
        result.addTasks(tasks);
        result.addProperty(HttpConstants.Property.workFolder, workFolder);
        return result;
    }
}
