/*
 * Picks the processing facility that should handle a media task, based on the kind of file being
 * processed. Each static profile covers one family of files and is built once, when the class is
 * first initialised. Each profile holds one facility per task kind, and `facilityForTask` reads
 * the task's type, format, embed flag and metadata type to pick one of those fields. A null result
 * means the profile has no facility for that task. The one exception is a SID derivative request,
 * which fills in the geo derivative field on the shared profile the first time it is asked for.
 */
package dalveza.portfolio.mediaprocessor;

class ServiceProfile {
    /**
     * Returns the configured facility, or null when the task's kind or metadata type has no entry
     * in this profile. Callers must treat null as "not handled by this profile". The method has
     * one side effect: a SID derivative request on a profile without a geo facility stores the geo
     * singleton in that profile.
     */
    MediaProcessingFacility facilityForTask(MediaProcessingFacility.Task task) {
        MediaProcessingFacility result = null;
        // For derivatives the chosen field depends on the requested output format, compared
        // without regard to case. For example "dng", "DNG" and "Dng" all select the DNG field, and
        // any format other than DNG or SID falls through to the general derivative field.
        if (task.type == MediaProcessingFacility.TaskType.derivative) {
            if (task.format.compareToIgnoreCase("DNG") == 0) {
                result = dngDerivativeFacility;
            } else if (task.format.compareToIgnoreCase("SID") == 0) {
                // profiles without a geo facility fall back to the geo media processor
                if (null == geoDerivativeFacility)
                    geoDerivativeFacility = GeoMediaProcessorFacility.instance();
                // After the first SID request on a profile, the field stays set, so later calls
                // skip the assignment. Because profiles are static and shared, this change is
                // visible to every later caller of that profile.
                result = geoDerivativeFacility;
            } else {
                result = derivativeFacility;
            }
        } else if (task.type == MediaProcessingFacility.TaskType.metadata) {
            // Embedding is only routed for XMP. An embed task with any other metadata type leaves
            // the result null, even if the profile has extraction facilities for that type.
            if (task.embed) {
                if (task.metadataType == MediaProcessingFacility.MetadataType.xmp) {
                    result = xmpEmbeddingFacility;
                }
            } else {
                // Each metadata type maps to exactly one field. A type with no case here, or a
                // field that is unset, yields null.
                switch (task.metadataType) {
                    case xmp:
                        result = xmpExtractionFacility;
                        break;
                    case exif:
                        result = exifExtractionFacility;
                        break;
                    case iptc:
                        result = iptcExtractionFacility;
                        break;
                    case docText:
                        result = docTextExtractionFacility;
                        break;
                    case av:
                        result = avMetadataExtractionFacility;
                        break;
                    case office:
                        result = officeMetadataExtractionFacility;
                        break;
                    case geo:
                        result = geoMetadataExtractionFacility;
                        break;
                }
            }
        } else if (task.type == MediaProcessingFacility.TaskType.generalInfo) {
            // General-info tasks ignore format and metadata type and always use the single
            // general-info field.
            result = generalInfoFacility;
        }
        // A task type that matches none of the three branches also returns null.
        return result;
    }

    /**
     * Each field below starts out null. A profile only supports the task kinds whose fields are
     * assigned in the static block.
     */
    MediaProcessingFacility derivativeFacility;
    MediaProcessingFacility dngDerivativeFacility;
    MediaProcessingFacility xmpExtractionFacility;
    MediaProcessingFacility exifExtractionFacility;
    MediaProcessingFacility iptcExtractionFacility;
    MediaProcessingFacility officeMetadataExtractionFacility;
    MediaProcessingFacility avMetadataExtractionFacility;
    MediaProcessingFacility geoDerivativeFacility;
    MediaProcessingFacility geoMetadataExtractionFacility;
    MediaProcessingFacility docTextExtractionFacility;
    MediaProcessingFacility xmpEmbeddingFacility;
    MediaProcessingFacility generalInfoFacility;

    /**
     * Profiles are published as mutable public statics. They are assigned once in the static
     * initialiser, but nothing here prevents reassignment.
     */
    public static ServiceProfile DefaultProfile;

    public static ServiceProfile CommonRasterProfile;

    public static ServiceProfile PostscriptProfile;

    public static ServiceProfile TiffProfile;
    public static ServiceProfile CameraRawProfile;
    public static ServiceProfile DngProfile;
    public static ServiceProfile OfficeProfile;
    public static ServiceProfile PdfProfile;
    public static ServiceProfile LargePdfProfile;
    public static ServiceProfile TextProfile;
    public static ServiceProfile AudioVideoProfile;
    public static ServiceProfile PhotoshopProfile;
    public static ServiceProfile GeoMediaProfile;
    public static ServiceProfile JP2Profile;
    public static ServiceProfile JpegCodestreamProfile;
    public static ServiceProfile SvgProfile;
    public static ServiceProfile UnsupportedProfile;

    static {
        // The static block runs once, at class initialisation. Every profile that assigns a
        // facility receives the same singleton instance from that facility's `instance()` method.
        // The default profile routes derivatives and general info through the portfolio file
        // processor, and handles only XMP and document-text metadata.
        DefaultProfile = new ServiceProfile();
        DefaultProfile.derivativeFacility = PortfolioFileProcessorFacility.instance();
        DefaultProfile.generalInfoFacility = PortfolioFileProcessorFacility.instance();
        DefaultProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
        DefaultProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
        DefaultProfile.docTextExtractionFacility = TikaFacility.instance();

        // Fields explicitly set to null here have the same effect as leaving them unassigned.
        // `facilityForTask` returns null for those task kinds.
        CommonRasterProfile = new ServiceProfile();
        CommonRasterProfile.derivativeFacility = NativeMediaProcessorFacility.instance();
        CommonRasterProfile.dngDerivativeFacility = DngFacility.instance();
        CommonRasterProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
        CommonRasterProfile.exifExtractionFacility = ExifToolFacility.instance();
        CommonRasterProfile.iptcExtractionFacility = NativeMediaProcessorFacility.instance();
        CommonRasterProfile.officeMetadataExtractionFacility = null;
        CommonRasterProfile.avMetadataExtractionFacility = null;
        CommonRasterProfile.docTextExtractionFacility = null;
        CommonRasterProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
        CommonRasterProfile.generalInfoFacility = NativeMediaProcessorFacility.instance();
        // Setting the geo derivative up front means SID requests for raster files need no lazy
        // fill. Geo metadata uses the raster variant rather than the plain geo facility.
        CommonRasterProfile.geoDerivativeFacility = GeoMediaProcessorFacility.instance();
        CommonRasterProfile.geoMetadataExtractionFacility = GeoMediaProcessorFacility.RasterFacility.instance();

        // This profile assigns no geo derivative, so a SID derivative request here takes the lazy
        // fallback in `facilityForTask`. Derivatives, text extraction and general info all go
        // through Ghostscript.
        PostscriptProfile = new ServiceProfile();
        PostscriptProfile.derivativeFacility = GhostscriptFacility.instance();
        PostscriptProfile.dngDerivativeFacility = null;
        PostscriptProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
        PostscriptProfile.exifExtractionFacility = null;
        PostscriptProfile.iptcExtractionFacility = null;
        PostscriptProfile.officeMetadataExtractionFacility = null;
        PostscriptProfile.avMetadataExtractionFacility = null;
        PostscriptProfile.docTextExtractionFacility = GhostscriptFacility.instance();
        PostscriptProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
        PostscriptProfile.generalInfoFacility = GhostscriptFacility.instance();

        // The TIFF profile uses the same facility set as the common raster profile. Keeping them
        // separate lets either profile be changed independently.
        TiffProfile = new ServiceProfile();
        TiffProfile.derivativeFacility = NativeMediaProcessorFacility.instance();
        TiffProfile.dngDerivativeFacility = DngFacility.instance();
        TiffProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
        TiffProfile.exifExtractionFacility = ExifToolFacility.instance();
        TiffProfile.iptcExtractionFacility = NativeMediaProcessorFacility.instance();
        TiffProfile.officeMetadataExtractionFacility = null;
        TiffProfile.avMetadataExtractionFacility = null;
        TiffProfile.docTextExtractionFacility = null;
        TiffProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
        TiffProfile.generalInfoFacility = NativeMediaProcessorFacility.instance();
        TiffProfile.geoDerivativeFacility = GeoMediaProcessorFacility.instance();
        TiffProfile.geoMetadataExtractionFacility = GeoMediaProcessorFacility.RasterFacility.instance();

        // XMP embedding is null for camera raw files, so an embed request returns null. XMP
        // extraction, however, is routed to ExifTool rather than the native processor.
        CameraRawProfile = new ServiceProfile();
        CameraRawProfile.derivativeFacility = DCRawFacility.instance();
        CameraRawProfile.dngDerivativeFacility = DngFacility.instance();
        CameraRawProfile.xmpExtractionFacility = ExifToolFacility.instance();
        CameraRawProfile.exifExtractionFacility = ExifToolFacility.instance();
        CameraRawProfile.iptcExtractionFacility = null;
        CameraRawProfile.officeMetadataExtractionFacility = null;
        CameraRawProfile.avMetadataExtractionFacility = null;
        CameraRawProfile.docTextExtractionFacility = null;
        CameraRawProfile.xmpEmbeddingFacility = null;
        CameraRawProfile.generalInfoFacility = DCRawFacility.instance();

        // DNG files use the raw decoder for ordinary derivatives and general info. A DNG-format
        // output request is sent to the DNG facility instead.
        DngProfile = new ServiceProfile();
        DngProfile.derivativeFacility = DCRawFacility.instance();
        DngProfile.dngDerivativeFacility = DngFacility.instance();
        DngProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
        DngProfile.exifExtractionFacility = ExifToolFacility.instance();
        DngProfile.iptcExtractionFacility = null;
        DngProfile.officeMetadataExtractionFacility = null;
        DngProfile.avMetadataExtractionFacility = null;
        DngProfile.docTextExtractionFacility = null;
        DngProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
        DngProfile.generalInfoFacility = DCRawFacility.instance();


        // Office documents populate only four fields. XMP, EXIF and IPTC requests, and any
        // embedding, therefore return null.
        OfficeProfile = new ServiceProfile();
        OfficeProfile.derivativeFacility = PortfolioFileProcessorFacility.instance();
        OfficeProfile.generalInfoFacility = PortfolioFileProcessorFacility.instance();
        OfficeProfile.officeMetadataExtractionFacility = TikaFacility.instance();
        OfficeProfile.docTextExtractionFacility = TikaFacility.instance();

        // The DNG derivative field here points to the same MuPDF facility as ordinary derivatives.
        // A DNG output request for a PDF therefore reaches MuPDF like any other format.
        PdfProfile = new ServiceProfile();
        PdfProfile.derivativeFacility = MuPDFFacility.instance();
        PdfProfile.dngDerivativeFacility = MuPDFFacility.instance();
        PdfProfile.xmpExtractionFacility = TikaFacility.instance();
        PdfProfile.docTextExtractionFacility = TikaFacility.instance();
        PdfProfile.xmpEmbeddingFacility = PDFBoxFacility.instance();
        PdfProfile.generalInfoFacility = TikaFacility.instance();

        // The large-PDF profile delegates derivatives, general info and XMP extraction to ExifTool
        // only. It has no text extraction and no embedding.
        LargePdfProfile = new ServiceProfile();
        LargePdfProfile.derivativeFacility = ExifToolFacility.instance();
        LargePdfProfile.generalInfoFacility = ExifToolFacility.instance();
        LargePdfProfile.xmpExtractionFacility = ExifToolFacility.instance();

        TextProfile = new ServiceProfile();
        TextProfile.derivativeFacility = PortfolioFileProcessorFacility.instance();
        TextProfile.generalInfoFacility = PortfolioFileProcessorFacility.instance();
        TextProfile.docTextExtractionFacility = TikaFacility.instance();



        // Audio/video routes derivatives, general info and AV metadata to FFmpeg. XMP extraction
        // and embedding go through the native processor.
        AudioVideoProfile = new ServiceProfile();
        // facilities for derivatives e info
        AudioVideoProfile.derivativeFacility = FFmpegFacility.instance();
        // facilities for metadata tasks
        AudioVideoProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
        AudioVideoProfile.exifExtractionFacility = ExifToolFacility.instance();
        AudioVideoProfile.iptcExtractionFacility = null;
        AudioVideoProfile.officeMetadataExtractionFacility = null;
        AudioVideoProfile.avMetadataExtractionFacility = FFmpegFacility.instance();

        AudioVideoProfile.docTextExtractionFacility = null;
        AudioVideoProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
        AudioVideoProfile.generalInfoFacility = FFmpegFacility.instance();


        // Photoshop files split work: derivatives come from the native processor, while general
        // info and all three of XMP, EXIF and IPTC extraction come from ExifTool.
        PhotoshopProfile = new ServiceProfile();
        // facilities for derivatives e info
        PhotoshopProfile.derivativeFacility = NativeMediaProcessorFacility.instance();
        PhotoshopProfile.generalInfoFacility = ExifToolFacility.instance();
        PhotoshopProfile.dngDerivativeFacility = DngFacility.instance();
        // facilities for metadata tasks
        PhotoshopProfile.xmpExtractionFacility = ExifToolFacility.instance();
        PhotoshopProfile.exifExtractionFacility = ExifToolFacility.instance();
        PhotoshopProfile.iptcExtractionFacility = ExifToolFacility.instance();
        PhotoshopProfile.officeMetadataExtractionFacility = null;
        PhotoshopProfile.avMetadataExtractionFacility = null;
        PhotoshopProfile.docTextExtractionFacility = null;
        PhotoshopProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();

        // Geo media routes nearly everything, including general info, derivatives of any format
        // and XMP embedding, to the geo processor. EXIF extraction is the exception and goes to
        // ExifTool.
        GeoMediaProfile = new ServiceProfile();
        // facilities for derivatives e info
        GeoMediaProfile.derivativeFacility = GeoMediaProcessorFacility.instance();
        GeoMediaProfile.generalInfoFacility = GeoMediaProcessorFacility.instance();
        GeoMediaProfile.geoDerivativeFacility = GeoMediaProcessorFacility.instance();
        GeoMediaProfile.geoMetadataExtractionFacility = GeoMediaProcessorFacility.instance();
        GeoMediaProfile.dngDerivativeFacility = null;
        // facilities for metadata tasks
        GeoMediaProfile.xmpExtractionFacility = GeoMediaProcessorFacility.instance();
        GeoMediaProfile.exifExtractionFacility = ExifToolFacility.instance();
        GeoMediaProfile.iptcExtractionFacility = null;
        GeoMediaProfile.officeMetadataExtractionFacility = null;
        GeoMediaProfile.avMetadataExtractionFacility = null;
        GeoMediaProfile.docTextExtractionFacility = null;
        GeoMediaProfile.xmpEmbeddingFacility = GeoMediaProcessorFacility.instance();

        // The JP2 and JPEG codestream profiles differ only in XMP embedding, which is ExifTool
        // here and null for codestreams.
        JP2Profile = new ServiceProfile();
        JP2Profile.xmpEmbeddingFacility = ExifToolFacility.instance();
        JP2Profile.exifExtractionFacility = ExifToolFacility.instance();
        JP2Profile.iptcExtractionFacility = null;
        JP2Profile.xmpExtractionFacility = ExifToolFacility.instance();
        JP2Profile.geoDerivativeFacility = GeoMediaProcessorFacility.instance();
        JP2Profile.geoMetadataExtractionFacility = GeoMediaProcessorFacility.instance();
        JP2Profile.derivativeFacility = GeoMediaProcessorFacility.instance();
        JP2Profile.generalInfoFacility = GeoMediaProcessorFacility.instance();
        JP2Profile.dngDerivativeFacility = null;
        JP2Profile.officeMetadataExtractionFacility = null;
        JP2Profile.avMetadataExtractionFacility = null;
        JP2Profile.docTextExtractionFacility = null;

        // An XMP embed request for a JPEG codestream returns null.
        JpegCodestreamProfile = new ServiceProfile();
        JpegCodestreamProfile.xmpEmbeddingFacility = null;
        JpegCodestreamProfile.exifExtractionFacility = ExifToolFacility.instance();
        JpegCodestreamProfile.iptcExtractionFacility = null;
        JpegCodestreamProfile.xmpExtractionFacility = ExifToolFacility.instance();
        JpegCodestreamProfile.geoDerivativeFacility = GeoMediaProcessorFacility.instance();
        JpegCodestreamProfile.geoMetadataExtractionFacility = GeoMediaProcessorFacility.instance();
        JpegCodestreamProfile.derivativeFacility = GeoMediaProcessorFacility.instance();
        JpegCodestreamProfile.generalInfoFacility = GeoMediaProcessorFacility.instance();
        JpegCodestreamProfile.dngDerivativeFacility = null;
        JpegCodestreamProfile.officeMetadataExtractionFacility = null;
        JpegCodestreamProfile.avMetadataExtractionFacility = null;
        JpegCodestreamProfile.docTextExtractionFacility = null;

        // SVG supports only derivatives and general info; every metadata task returns null.
        SvgProfile = new ServiceProfile();
        SvgProfile.derivativeFacility = NativeMediaProcessorFacility.instance();
        SvgProfile.generalInfoFacility = NativeMediaProcessorFacility.instance();



        // Every field of the unsupported profile is null, so every task returns null. The
        // exception is a SID derivative, which the lazy fallback fills in.
        UnsupportedProfile = new ServiceProfile();
    }
}
