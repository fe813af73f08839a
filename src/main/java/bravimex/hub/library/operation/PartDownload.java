/*
 * Fetches, checks and unpacks one folio part in three phases run in order by doWork: download
 * streams the server response into the part's temp file, validate hashes that file against the
 * part's md5, and install unpacks it into the part's root and marks the part installed. The temp
 * file links the phases and outlives a failed or interrupted run, since download picks up from its
 * current length. Each phase reports through updateProgress with a fresh Progress, so counters for
 * earlier phases stay at the total while later ones grow.
 */
package bravimex.hub.library.operation;

import bravimex.hub.ViewerExceptionCode;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.distribution.DistributionService;
import bravimex.hub.library.operation.exceptions.DistributionException;
import bravimex.hub.library.operation.exceptions.PartDownloadException;
import bravimex.hub.model.FolioPart;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.HttpUtils;
import bravimex.hub.utils.factories.StreamFactory;

import com.google.common.io.CountingInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one folio part: its zip is fetched into the part's temp file, resuming with a Range
 * request from the bytes already there, checked against the part's md5, extracted into the
 * part's root, and the part is then marked installed. The part is the owner, so this is its
 * state-changing operation while it runs. Progress counts the three phases as downloaded,
 * validated and extracted bytes.
 */
public class PartDownload extends Operation<PartDownload.Progress>
{
    /**
     * Used both as the size of every copy buffer and as the buffer size passed to the stream
     * factory.
     */
    private static final int BUFFER_SIZE = 16384;

    @Inject DistributionService _distributionService;
    @Inject HttpUtils           _httpUtils;
    @Inject StreamFactory       _streamFactory;
    @Inject FileUtils           _fileUtils;

    private final FolioPart<?> _part;

    public static class Progress extends DownloadProgress
    {
        public Progress(long totalBytes)
        {
            super(totalBytes);
        }

        /**
         * Arguments go to override in the order downloaded, extracted, validated, which differs
         * from the constructor's own order of extracted and validated.
         */
        Progress(long totalBytes, long bytesDownloaded, long bytesExtracted, long bytesValidated)
        {
            super(totalBytes);
            override(this, null, bytesDownloaded, bytesExtracted, bytesValidated);
        }
    }

    /**
     * The flags mark the part download as cancelable, pausable and with a known total size.
     */
    public PartDownload(FolioPart<?> part)
    {
        super(true);
        super._isCancelable = true;
        super._isPausable = true;
        super._isDeterminate = true;
        _part = part;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_part);
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The part's download size serves as the total for all three phases; the final progress
        // reports it for every phase.
        final long size = _part.getDownloadSize();
        updateProgress(new Progress(size));

        final File tempFile;
        try
        {
            // The file is taken per run, so a retried run resumes into the same temp file and
            // keeps its bytes.
            tempFile = _part.getTempFile(_key);
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "Unable to create the temp file of " + _part, e);
        }
        // The temp file's name is stored with the part, so a restart resumes into it.
        persistPart();

        // A PausedException thrown from download ends only that attempt; the next pass checks for
        // interruption again and then calls download, which asks for the rest from the file's
        // current length.
        boolean downloaded = false;
        while (!downloaded)
        {
            checkForInterruption();
            try
            {
                download(tempFile, size);
                downloaded = true;
            }
            catch (PausedException e)
            {
                // The connection is closed; after the resume the rest is asked for again.
            }
        }

        validate(tempFile, size);
        install(tempFile, size);
    }

    private void download(File tempFile, long size) throws Exception
    {
        // The file's length is the resume point, e.g. 400 bytes of a 1000-byte part leads to a
        // request from byte 400.
        long offset = tempFile.length();
        // With a size of 0 the shortcut is skipped, so the part is always requested.
        if (size > 0 && offset >= size)
        {
            // Fetched completely by an earlier run
            updateProgress(new Progress(size, offset, 0, 0));
            return;
        }

        String url = _distributionService.getPartDownloadURL(_part);
        // The offset is passed on to shape the request, so only the bytes after it are asked for.
        HttpURLConnection connection = _httpUtils.createConnection(url, null, offset);
        if (connection == null)
        {
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection for " + url);
        }

        InputStream in = null;
        OutputStream out = null;
        try
        {
            int responseCode;
            try
            {
                // A failing status yields no stream and ends below as a BAD_RESPONSE carrying the
                // status code.
                responseCode = connection.getResponseCode();
                in = HttpUtils.isHttpSuccessful(responseCode) ? connection.getInputStream() : null;
            }
            catch (IOException e)
            {
                throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to reach " + url, e);
            }
            if (in == null)
            {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                        "Part download failed. ", null, connection.getURL(), responseCode);
            }

            // Without a partial response the server sent the whole part, so the file starts over.
            boolean append = HttpUtils.canSupportRange(responseCode);
            if (!append)
            {
                // Example: with 400 bytes on disk and a response that canSupportRange rejects,
                // counting restarts at 0 and the file is opened without append, so it is
                // overwritten.
                offset = 0;
            }
            out = _streamFactory.createFileOutputStream(tempFile, append, BUFFER_SIZE);

            byte[] buffer = new byte[BUFFER_SIZE];
            while (true)
            {
                // Checked before every read, so a pause or cancel takes effect after at most one
                // buffer.
                checkForInterruption(true);
                int read;
                try
                {
                    read = in.read(buffer);
                }
                catch (IOException e)
                {
                    // Read and write failures get separate codes: a lost connection is reported as
                    // a network problem, a failed write as a file system one.
                    throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Connection lost to " + url, e);
                }
                if (read == -1)
                {
                    break;
                }
                try
                {
                    out.write(buffer, 0, read);
                }
                catch (IOException e)
                {
                    throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                            "Unable to write " + tempFile, e);
                }
                offset += read;
                // Progress is published after each buffer with the running offset, including the
                // bytes kept from earlier runs.
                updateProgress(new Progress(size, offset, 0, 0));
            }
        }
        finally
        {
            // Closing flushes what was written, so a later Range request continues from it.
            close(out);
            close(in);
            connection.disconnect();
        }
    }

    private void validate(File tempFile, long size) throws Exception
    {
        // A part without an md5 skips validation, and its validated counter stays at 0 until
        // install sets it to the total.
        String md5 = _part.getMd5();
        if (md5 == null || md5.length() == 0)
        {
            return;
        }

        MessageDigest digest = _streamFactory.getMD5Digest();
        InputStream in = null;
        long validated = 0;
        try
        {
            in = _streamFactory.createMonitoredFileInputStream(tempFile, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // Reads the whole temp file in chunks into the digest, reporting the validated byte
            // count as it goes.
            while ((read = in.read(buffer, 0, buffer.length)) != -1)
            {
                checkForInterruption();
                digest.update(buffer, 0, read);
                validated += read;
                updateProgress(new Progress(size, size, 0, validated));
            }
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION,
                    "Unable to read " + tempFile, e);
        }
        finally
        {
            close(in);
        }

        // BigInteger drops leading zero bytes, so the format pads the hex string back to the 32
        // digits of an md5; the comparison ignores case.
        String actual = String.format("%032x", new BigInteger(1, digest.digest()));
        if (!actual.equalsIgnoreCase(md5))
        {
            // The next attempt fetches the part from the start.
            tempFile.delete();
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5,
                    "The md5 of " + _part + " is " + actual + ", expected " + md5);
        }
    }

    private void install(File tempFile, long size) throws Exception
    {
        // A last chance to stop before the old content is deleted.
        checkForInterruption();

        // The root depends on the volume, so the folio's volume is set first.
        _part.setVolumeId(_key, _part.getFolio().getVolumeId());
        File root = _part.getRoot();
        if (root == null)
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                    "The storage of " + _part + " is not available");
        }

        // Content of an earlier version is replaced, and is not installed meanwhile.
        _part.setInstalled(_key, false);
        // The part stays not installed from here until every entry is written, so a failed
        // extraction never leaves it marked installed over partial content.
        if (root.exists())
        {
            _fileUtils.recursiveDelete(root, null);
        }
        if (_fileUtils.ensureDirExists(root) == null)
        {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + root);
        }

        CountingInputStream counter = null;
        ZipInputStream zip = null;
        try
        {
            // The counter sees the compressed bytes read from the temp file, so its count is
            // measured on the same scale as the download size.
            counter = new CountingInputStream(_streamFactory.createFileInputStream(tempFile, BUFFER_SIZE));
            zip = _streamFactory.createZipInputStream(counter);
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                checkForInterruption();
                // Entry names are resolved under the root by FileUtils.createFile.
                File target = _fileUtils.createFile(root, entry.getName());
                if (entry.isDirectory())
                {
                    _fileUtils.ensureDirExists(target);
                    continue;
                }
                // Parent directories are created because an archive need not list a directory
                // entry before the files inside it.
                _fileUtils.ensureDirExists(target.getParentFile());
                OutputStream out = _streamFactory.createFileOutputStream(target, false, BUFFER_SIZE);
                try
                {
                    int read;
                    while ((read = zip.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, read);
                    }
                }
                finally
                {
                    out.close();
                }
                // Reported once per entry: extracted bytes are the compressed bytes consumed so
                // far.
                updateProgress(new Progress(size, size, counter.getCount(), size));
            }
        }
        catch (IOException e)
        {
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION,
                    "Unable to extract " + _part + " into " + root, e);
        }
        finally
        {
            // Closing the zip stream also closes the counter under it; the counter is closed
            // directly only when the zip stream was never created.
            close(zip != null ? zip : counter);
        }

        // The installed version is taken from the server version only after all entries are
        // written, then the temp file is removed and the part persisted with its new state.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        _part.setInstalled(_key, true);
        tempFile.delete();
        persistPart();
        updateProgress(new Progress(size, size, size, size));
    }

    /**
     * A cancelled part leaves no partial file behind; any other failure keeps it for a Range
     * resume.
     */
    @Override
    protected void cleanUp()
    {
        if (isCancelled())
        {
            try
            {
                _part.getTempFile(_key).delete();
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Unable to delete the temp file of %s", _part);
            }
        }
    }

    /**
     * Persistence failures are logged, not thrown, so a database error does not fail a download
     * whose files are in place.
     */
    private void persistPart()
    {
        try
        {
            _part.persist();
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s", _part);
        }
    }

    /**
     * Null-tolerant close whose failures are logged as warnings, so cleanup in finally blocks
     * never hides the exception that is already in flight.
     */
    private static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e);
            }
        }
    }
}
