package bravimex.hub.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Static helpers for inspecting and building URIs.
 */
public class UriUtils {

	/**
	 * True for http and https URIs; false for null.
	 */
	public static boolean isHttpUri(Uri uri) {
		if (uri == null || uri.getScheme() == null) {
			return false;
		}
		String scheme = uri.getScheme().toLowerCase(Locale.ENGLISH);
		return scheme.equals("http") || scheme.equals("https");
	}

	/**
	 * True for file URIs; false for null.
	 */
	public static boolean isFileUri(Uri uri) {
		return uri != null && "file".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * The mime type that the URI's file extension maps to, or null when it is unknown.
	 */
	public static String getMimeType(Uri uri) {
		if (uri == null) {
			return null;
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if (Strings.isNullOrEmpty(extension)) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Whether the URI can be resolved now: an http(s) URI needs a connection, any other scheme
	 * (file, navto, goto, ...) always can.
	 */
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		return uri != null && (!isHttpUri(uri) || networkUtils.isOnline());
	}

	/**
	 * Joins two parts of a path or URL with exactly one "/" between them. For example,
	 * "http://host/" and "/path" give "http://host/path". An empty second part returns the first.
	 */
	public static String combinePathParts(String first, String second) {
		if (Strings.isNullOrEmpty(second)) {
			return first;
		}
		if (Strings.isNullOrEmpty(first)) {
			return second;
		}
		boolean firstEndsWithSlash = first.endsWith("/");
		boolean secondStartsWithSlash = second.startsWith("/");
		if (firstEndsWithSlash && secondStartsWithSlash) {
			return first + second.substring(1);
		}
		if (firstEndsWithSlash || secondStartsWithSlash) {
			return first + second;
		}
		return first + "/" + second;
	}

	/**
	 * True when the text parses as a URI with a scheme.
	 */
	public static boolean isUriValid(String uriString) {
		if (Strings.isNullOrEmpty(uriString)) {
			return false;
		}
		try {
			return stringToJavaUri(uriString).getScheme() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * True when the text is a valid URI with the file scheme.
	 */
	public static boolean isFileUriValid(String uriString) {
		return isUriValid(uriString) && isFileUri(Uri.parse(uriString.trim()));
	}

	/**
	 * Parses the text, trimmed, as a java.net.URI.
	 */
	public static URI stringToJavaUri(String uriString) throws URISyntaxException {
		return new URI(uriString.trim());
	}
}
