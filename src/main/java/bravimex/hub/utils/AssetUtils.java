/*
 * Checks the app's bundled assets for an index.html in the banner and library folders, logging and
 * returning false when the asset listing throws an IOException.
 */
package bravimex.hub.utils;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
	private Context _context;
	
	@Inject
	public AssetUtils(Context context){
		_context = context;
	}
	
	public boolean evaluateBannerAvailability(){
		try {
			// Only the top level of the banner folder is listed, so an index.html inside a
			// subfolder does not count.
			String[] files = _context.getAssets().list("banner");
			for (String fileName : files){
				if ("index.html".equals(fileName)) return true;
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
		}
		return false;
	}
	
	public boolean isHtmlLibraryAvailable(){
		boolean exists = false;
		try {
			exists = Arrays.asList(_context.getAssets().list("library")).contains("index.html");
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
		}
		return exists;
	}
}
