/*
 * Stand-in for com.adobe.mupdf.MuPDFCore, the Java face of the MuPDF renderer, which is native
 * code that can't be had here. A renderer is not rebuilt: this opens the file, refuses one that
 * is missing, isn't a PDF or is damaged (cut short, or with no catalog) as the library would,
 * counts the pages from the file itself (the /Type /Page objects, also inside compressed object
 * streams), and fills the requested patch of a page plainly: a light tint that differs from page
 * to page inside a thin grey frame, with no tint for an overlay. The Tetra stand-in
 * (com.adobe.reader.PageView) draws through it too.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MuPDFCore {

	private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
	private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
	private static final Pattern CATALOG_TYPE = Pattern.compile("/Type\\s*/Catalog(?![A-Za-z0-9])");
	private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm(?![A-Za-z0-9])");
	private static final Pattern STREAM_DATA = Pattern.compile("stream\\r?\\n(.*)endstream", Pattern.DOTALL);
	private static final int[] PAGE_TINTS = { 0xFFFFFFFF, 0xFFE8F0FF, 0xFFFFF2DC, 0xFFE6F7E6, 0xFFF7E6F2 };

	private final int _pageCount;
	private volatile boolean _destroyed = false;

	public MuPDFCore(Context context, String filename) throws Exception {
		File file = new File(filename);
		if (!file.isFile()) {
			throw new Exception("Cannot open document: " + filename);
		}
		// ISO-8859-1 maps each byte to one char, so offsets and binary data survive.
		String text = new String(readAll(file), "ISO-8859-1");
		if (!text.startsWith("%PDF-")) {
			throw new Exception("Not a PDF document: " + filename);
		}
		if (text.lastIndexOf("startxref") < 0) {
			throw new Exception("Damaged PDF document, no startxref: " + filename);
		}
		Set<String> pageObjects = new HashSet<String>();
		boolean hasCatalog = countObjects(text, pageObjects);
		if (!hasCatalog) {
			throw new Exception("Cannot find the document catalog: " + filename);
		}
		_pageCount = pageObjects.size();
	}

	public int countPages() {
		return _pageCount;
	}

	/**
	 * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
	 * bitmap's top-left corner.
	 */
	public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, boolean overlay) {
		if (_destroyed) {
			throw new IllegalStateException("The document is closed.");
		}
		if (page < 0 || page >= _pageCount) {
			throw new IllegalArgumentException("No page " + page + " in a document of " + _pageCount + " pages.");
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, patchW, patchH);
		canvas.translate(-patchX, -patchY);
		canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
		Paint paint = new Paint();
		if (!overlay) {
			paint.setColor(PAGE_TINTS[page % PAGE_TINTS.length]);
			canvas.drawRect(0, 0, pageW, pageH, paint);
		}
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawRect(1, 1, pageW - 1, pageH - 1, paint);
	}

	public synchronized void onDestroy() {
		_destroyed = true;
	}

	/**
	 * Adds the numbers of the page objects to pageObjects, looking into compressed object streams
	 * too, and tells whether a catalog was seen.
	 */
	private static boolean countObjects(String text, Set<String> pageObjects) {
		boolean hasCatalog = false;
		Matcher object = OBJECT.matcher(text);
		while (object.find()) {
			String body = object.group(2);
			int streamStart = body.indexOf("stream");
			String dictionary = streamStart < 0 ? body : body.substring(0, streamStart);
			if (PAGE_TYPE.matcher(dictionary).find()) {
				pageObjects.add(object.group(1));
			}
			hasCatalog |= CATALOG_TYPE.matcher(dictionary).find();
			if (OBJECT_STREAM.matcher(dictionary).find() && dictionary.contains("/FlateDecode")) {
				Matcher data = STREAM_DATA.matcher(body);
				String inflated = data.find() ? inflate(data.group(1)) : null;
				if (inflated != null) {
					// Objects in a stream carry no "obj" keywords; each page dictionary counts once.
					Matcher page = PAGE_TYPE.matcher(inflated);
					int n = 0;
					while (page.find()) {
						pageObjects.add(object.group(1) + "#" + n++);
					}
					hasCatalog |= CATALOG_TYPE.matcher(inflated).find();
				}
			}
		}
		return hasCatalog;
	}

	private static String inflate(String data) {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data.getBytes("ISO-8859-1"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
			return out.toString("ISO-8859-1");
		} catch (DataFormatException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			inflater.end();
		}
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
