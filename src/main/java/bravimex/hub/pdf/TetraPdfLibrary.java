package bravimex.hub.pdf;

import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;

/**
 * This class serves as the entry point for PDF parsing, layout and
 * rendering. The class has the following responsibilities:
 * <UL>
 * <LI> Cache PdfDocument objects.
 * <LI> Uses an ARViewer object to control the underlying PDF library.
 * </UL>
 *
 */
public class TetraPdfLibrary extends PdfLibrary
{
   /**
    * Creating more than one instance replaces the shared static ARViewer, because _initialized is
    * per instance while _arViewer is static.
    */
   public  TetraPdfLibrary(Context context)
   {
      super(context);

      //must call ahead of any ARApp calls
      _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");

      // On failure _arViewer stays null, so postToWorkerThread silently drops runnables and
      // trimCache does nothing.
      if(_initialized)
      {
         ARApp.init(_appContext);

         //ARViewer is a non-Android UI class that provides methods to open a
         //PDF document and to access things like the bitmap pool
         _arViewer = new ARViewer(_appContext, this);
      }
      else
      {
         DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
      }
   }

   @Override
   public synchronized PdfDocument newPdfDocument(String filePath)
   {
      // A null or empty path throws, but a failed library init returns null. Callers must handle
      // both.
      if(filePath == null || filePath.isEmpty())
      {
         throw new IllegalArgumentException("PDF filePath argument is invalid.");
      }
      if(!_initialized)
      {
         return null;
      }

      PdfDocument pdfDoc;

      //evict all LRU bitmaps since we're switching to a new PDF document
      ARApp.getBitmapPool().onNewPDFDocument();

      pdfDoc = _pdfDocMap.get(filePath);
      if(pdfDoc == null)
      {
         DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

         pdfDoc = new TetraPdfDocument(this, filePath);

         //insert into cache
         _pdfDocMap.put(filePath, pdfDoc);
      }

      //AddRef *caching*.  As long as this PdfDocument is kept in the cache, the PDF file is left open.
      //PdfLibrary will close the file/document once all its references have been released.
      pdfDoc.AddRef();

      return pdfDoc;
   }

   @Override
   public void postToWorkerThread(Runnable runnable)
   {
      if (_arViewer != null)
      {
         _arViewer.postToWorkerThread(runnable);
      }
   }

   @Override
   public synchronized void releaseResources()
   {
      // The base class releases first, then the viewer cache is trimmed, then the bitmap pool is
      // freed.
      super.releaseResources();
      trimCache(null);
      ARApp.getBitmapPool().releaseResource();
   }

   public synchronized void trimCache(ARDocViewManager mgr)
   {
      if(_arViewer != null)
      {
         _arViewer.trimCache(mgr);
      }
   }

   private static ARViewer _arViewer = null;
}
