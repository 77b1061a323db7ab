package util;

public class GroupUtil {
	/**
	 * pastikan path disertai base dir, misalnya /website
	 */
	public static String correctPath(String path) {
		// The path must be non-empty. For example, "docs" becomes "/website/docs", while "/docs"
		// is returned unchanged.
		if (path.charAt(0) == '/') {
			return path;
		}
		return "/website/" + path;
	}
}
