package bravimex.hub.utils;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * A files and file path utility class.
 */
public class FileUtils
{
    @Inject
    public FileUtils() { }

    //-------------------------------------------------------------------------
    // Public Operations
    //-------------------------------------------------------------------------

    /**
     *  Recursively delete everything in dir.
     */
    public boolean recursiveDelete(File dir, FileFilter optionalFilter)
    {
        // A null dir fails fast instead of counting as success.
        if (dir == null)
            throw new NullPointerException();

        // The filter is checked for every entry, files included. A rejected entry is kept yet
        // counts as success, so its parent's delete() then returns false.
        boolean success = true;
        if (dir.isDirectory())
        {
            // listFiles() returns null on an I/O error. Such a directory is treated as childless,
            // and its own delete fails if it is not empty.
            File[] children = dir.listFiles();
            if (children != null)
                for (File child : children)
                    success = recursiveDelete(child, optionalFilter) && success;
        }
        // Only delete dir itself when all of its children were deleted.
        if (success && (optionalFilter == null || optionalFilter.accept(dir)))
            success = dir.delete();

        return success;
    }

    public File createTempFile(String prefix, String suffix, File directory)
        throws IOException
    {
        return File.createTempFile(prefix, suffix, directory);
    }

    public File createFile(String path)
    {
        return new File(path);
    }

    public File createFile(File parent, String child)
    {
        return new File(parent, child);
    }

    public File appendPathToFile(File parent, String path)
    {
        // parent must be non-null. For example, absolute path "/data/x" plus "a/b" gives
        // "/data/x/a/b".
        return createFile(parent.getAbsolutePath() + File.separatorChar + path);
    }

    public StatFs createStatFs(String path)
    {
        return new StatFs(path);
    }

    public boolean pathExists(final String path)
    {
        return (new File(path)).exists();
    }

    /**
     * A file path may be stored using a different Unicode Normalization Form.
     * If the path doesn't exist as given, returns the first normalized form of
     * it that exists, otherwise the original path.
     */
    public String normalizeUnicodeInFilePath(final String inputPath)
    {
        // Check whether this path matches the path returned from the file system
        if (pathExists(inputPath))
            return inputPath;
        else
        {
            // Normalize this path using Unicode Normalization Form (Example: NFD and NFC)
            String normalizedPath;

            // Iterate through the set of all possible normalization forms, NFD first
            for (Normalizer.Form unicodeNormalizationForm : UNICODE_NORMALIZATION_FORMS)
            {
                // A form the input already has yields the same string, which has already failed
                // the exists check.
                if (Normalizer.isNormalized(inputPath, unicodeNormalizationForm))
                    continue;
                else
                {
                    normalizedPath = Normalizer.normalize(inputPath, unicodeNormalizationForm);
                    if (pathExists(normalizedPath))
                        return normalizedPath;
                }
            }
            // None of the forms exist, so the path comes back unchanged and callers still need
            // their own exists check.
            return inputPath;
        }
    }

    /**
     * Return a human readable representation of the number of bytes passed in.
     * The second part of the result pair is a short unit indicator for display.
     */
    public Pair<String, String> getReadableFileSize(final long bytes)
    {
        Pair<String, String> result;

        // Zero and negative sizes both show as "0" with an empty unit.
        if (bytes <= 0)
            result = new Pair<String, String>("0", "");
        else
        {
            // Largest power of 1024 not above bytes. For 1536: log10(1536)/log10(1024) ≈ 1.06,
            // giving index 1, and 1536/1024 shows as "1.5" in the kilo unit.
            int unitIndex = (int)(Math.log10(bytes) / Math.log10(1024));

            // At most one decimal place, with grouping; for example, 1000 shows as "1,000".
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
            result = new Pair<String, String>(
                decimalFormat.format(bytes / Math.pow(1024, unitIndex)),
                FILE_SIZE_UNITS[unitIndex]);
        }
        return result;
    }

    /**
     * Checks if the supplied {@code File} is currently available for
     * writing: its storage state is mounted, or the state is unknown and
     * {@link File#canWrite()} returns true.
     */
    public boolean canWriteCompat(final File file)
    {
        boolean canWrite = false;

        // A null file is reported as not writable.
        if (file != null)
        {
            final String storageState = EnvironmentCompat.getStorageState(file);

            // An unknown state falls back to canWrite(); any known state other than mounted gives
            // false.
            if (Environment.MEDIA_MOUNTED.equals(storageState)
                    || (EnvironmentCompat.MEDIA_UNKNOWN.equals(storageState) && file.canWrite()))
            {
                canWrite = true;
            }
        }

        return canWrite;
    }

    /**
     * Adds the given strings as path components to create a {@code File} instance (like
     * {@link File#File(File, String)}).
     */
    public File buildPath(final File base, final String... segments)
    {
        // A null base makes the first segment a relative File. With no segments, base is returned
        // as is, possibly null.
        File cur = base;
        for (String segment: segments)
        {
            if (cur == null) {
                cur = new File(segment);
            } else
            {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }

    /**
     * Make sure the passed directory exists.
     */
    public File ensureDirExists(final File dir)
    {
        if (!dir.exists() && !dir.mkdirs()
                // mkdirs() can fail even the directory was created.
                // Also, the directory can get deleted after the mkdirs() call.
                // Hence, we need to check exists() too.
                && !dir.exists()) {
            DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
            // null signals failure, so callers must check the result before using it.
            return null;
        }
        return dir;
    }

    /**
     * Delegates to {@link Files#readFirstLine(File, Charset)}.
     */
    public String readFirstLine(final File file, final Charset charset)
        throws IOException
    {
        return Files.readFirstLine(file, charset);
    }

    /**
     * Delegates to {@link Files#write(byte[], File)}.
     */
    public void write(final byte[] data, final File file)
        throws IOException
    {
        Files.write(data, file);
    }

    /**
     * Delegates to {@link Files#touch(File)}.
     */
    public void touch(final File file)
        throws IOException
    {
        Files.touch(file);
    }

    //-------------------------------------------------------------------------
    // Private Members
    //-------------------------------------------------------------------------

    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS =
    {
        Normalizer.Form.NFD,
        Normalizer.Form.NFC
    };

    /**
     * Read from resources when the class initializes, so resource strings must be available by
     * then. Order follows the powers of 1024: bytes, kilo, mega, giga, tera.
     */
    private static final String[] FILE_SIZE_UNITS =
    {
        MainApplication.getResourceString(R.string.file_size_prefix_bytes),
        MainApplication.getResourceString(R.string.file_size_prefix_kilo),
        MainApplication.getResourceString(R.string.file_size_prefix_mega),
        MainApplication.getResourceString(R.string.file_size_prefix_giga),
        MainApplication.getResourceString(R.string.file_size_prefix_tera)
    };
}
