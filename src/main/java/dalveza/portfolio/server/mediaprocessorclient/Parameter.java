/*
 * Lists the parameters a component can carry, and each constant is bound to a fixed string token
 * through its constructor. The constant name is what Java code uses, and token() gives the
 * lowercase, hyphenated spelling used outside it. Renaming a constant therefore leaves the XML and
 * JSON unchanged, but editing a token changes them.
 */
package dalveza.portfolio.server.mediaprocessorclient;

/**
 * Component parameters: each token is the attribute name in the components XML
 * and the key in the JSON sent to the native media processor.
 */
public enum Parameter
{
	/**
	 * This token does not follow the constant's name: the attribute and key are just "format".
	 */
	DerivativeFormat("format"),
	Resolution("resolution"),
	DimensionUnits("dimension-units"),
	MaxDimensionX("max-dimension-x"),
	MaxDimensionY("max-dimension-y"),
	MaxVideoDimensionX("max-video-dimension-x"),
	MaxVideoDimensionY("max-video-dimension-y"),
	MaxDuration("max-duration"),
	Upscale("upscale"),
	JpegQuality("jpeg-quality"),
	Colorspace("colorspace"),
	AlwaysColorCorrect("always-color-correct"),
	StripColorProfile("strip-color-profile"),
	Colors("colors"),
	ICCProfileRGB("icc-profile-rgb"),
	ICCProfileCMYK("icc-profile-cmyk"),
	RetainTransparency("retain-transparency"),
	ShouldRemoveAlpha("should-remove-alpha"),
	Orientation("orientation"),
	Destination("destination"),
	ResizeType("resize-type"),
	ResizePercent("resize-percent"),
	CropToFit("crop-to-fit"),
	CropX("crop-x"),
	CropY("crop-y"),
	CropWidth("crop-width"),
	CropHeight("crop-height"),
	CompressionType("compression-type"),
	BigEndianTiff("big-endian-tiff"),
	DngEmbedRaw("dng-embed-raw"),
	DngJpegPreview("dng-jpeg-preview"),
	DngCameraRawVersion("dng-camera-raw-version"),
	SidCompressionRatio("sid-compression-ratio"),
	ApplyDynamicRangeStretch("apply-dynamic-range-stretch"),
	SphericalPercentEnlarge("spherical-percent-enlarge"),
	SaveMetadata("save-metadata"),
	ExtractQuickly("extract-quickly"),
	UseGeoMediaProcessor("use-geo-media-processor"),
	MetadataType("metadata-type"),
	MetadataContent("metadata-content"),
	Watermark("watermark"),
	WatermarkType("watermark-type"),
	WatermarkPosition("watermark-position"),
	WatermarkFont("watermark-font"),
	WatermarkFontStyle("watermark-font-style"),
	WatermarkFontSize("watermark-font-size"),
	WatermarkTransparency("watermark-transparency"),
	WatermarkColor("watermark-color"),
	WatermarkIsTiled("watermark-is-tiled"),
	WatermarkTileSpacing("watermark-tile-spacing");

	private final String token;

	/**
	 * Enum constructors are implicitly private, and each constant above passes its token here
	 * exactly once.
	 */
	Parameter(String token)
	{
		this.token = token;
	}

	/**
	 * Callers should use this, not name(): MaxDimensionX.token() is "max-dimension-x", while
	 * name() gives "MaxDimensionX".
	 */
	public String token()
	{
		return token;
	}
}
