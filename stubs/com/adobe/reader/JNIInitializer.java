/*
 * Stand-in for com.adobe.reader.JNIInitializer, which loads the PDF library's native code. The
 * library's stand-ins in stubs/ are plain Java and need no .so, so the library is always ready.
 */
package com.adobe.reader;

public class JNIInitializer {

	/**
	 * Returns whether the library can be used; the path of the native library is not needed.
	 */
	public static boolean ensureInit(String libraryPath) {
		return true;
	}
}
