/*
 * Sorts a file extension, given without its dot, into media groups by checking it against fixed
 * lowercase sets. Every test returns false for null, and a test can look at more than one set:
 * document text also accepts office extensions, and transcoding accepts video or audio. An
 * extension can belong to several groups; for example "txt" is both plain text and document text.
 */
package dalveza.portfolio.domain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Media type tests on a file extension without its dot.
 */
public class MediaTypes
{
	private static final int kDocumentTextCharacterLimit = 100000;

	/**
	 * Builds a fresh mutable HashSet from the arguments, and any repeated extension collapses to
	 * one entry.
	 */
	private static Set<String> setOf(String... extensions)
	{
		return new HashSet<String>(Arrays.asList(extensions));
	}

	private static final Set<String> officeExtensions = setOf(
		"doc", "docx", "docm", "dot", "dotx", "dotm",
		"xls", "xlsx", "xlsm", "xlsb", "xlt", "xltx", "xltm",
		"ppt", "pptx", "pptm", "pps", "ppsx", "pot", "potx");

	private static final Set<String> cameraRawExtensions = setOf(
		"3fr", "ari", "arw", "bay", "cr2", "cr3", "crw", "dcr", "dcs", "erf", "fff", "iiq", "k25", "kdc",
		"mef", "mos", "mrw", "nef", "nrw", "orf", "pef", "raf", "raw", "rw2", "rwl", "sr2", "srf", "srw", "x3f");

	private static final Set<String> plainTextExtensions = setOf("txt", "text");

	private static final Set<String> documentTextExtensions = setOf(
		"pdf", "ai", "eps", "ps", "txt", "text", "rtf", "html", "htm", "xml", "odt", "ods", "odp");

	private static final Set<String> videoExtensions = setOf(
		"mp4", "m4v", "mov", "qt", "avi", "wmv", "asf", "mpg", "mpeg", "mpe", "m2v", "m2ts", "mts", "ts",
		"vob", "flv", "f4v", "mkv", "webm", "3gp", "3g2", "dv", "mxf", "ogv");

	private static final Set<String> audioExtensions = setOf(
		"mp3", "wav", "aif", "aiff", "aac", "m4a", "wma", "ogg", "oga", "flac", "au", "snd", "mid", "midi", "amr");

	/**
	 * Lowercases the argument before the lookup because every set holds lowercase entries, so
	 * "NEF" matches "nef". A null extension gives false rather than throwing, and ".nef" never
	 * matches because the sets hold no dots.
	 */
	private static boolean contains(Set<String> extensions, String extension)
	{
		return extension != null && extensions.contains(extension.toLowerCase());
	}

	public static boolean isOfficeExtension(String extension)
	{
		return contains(officeExtensions, extension);
	}

	public static boolean isCameraRawExtension(String extension)
	{
		return contains(cameraRawExtensions, extension);
	}

	/**
	 * This is the union of the document set and the office set, so "docx" is true even though
	 * documentTextExtensions does not list it.
	 */
	public static boolean isDocumentTextExtension(String extension)
	{
		return contains(documentTextExtensions, extension) || isOfficeExtension(extension);
	}

	public static boolean isPlainTextExtension(String extension)
	{
		return contains(plainTextExtensions, extension);
	}

	public static boolean isVideoExtension(String extension)
	{
		return contains(videoExtensions, extension);
	}

	public static boolean isAudioExtension(String extension)
	{
		return contains(audioExtensions, extension);
	}

	public static boolean isExtensionSupportedForTranscode(String extension)
	{
		return isVideoExtension(extension) || isAudioExtension(extension);
	}

	public static int getDocumentTextCharacterLimit()
	{
		return kDocumentTextCharacterLimit;
	}
}
