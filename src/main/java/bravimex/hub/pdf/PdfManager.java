/*
 * Chooses which PDF library the app uses and keeps a prioritized task scheduler over the
 * background executor. Each library is created lazily, at most once, through a holder class, the
 * first time getPdfLibrary selects it.
 */
package bravimex.hub.pdf;

import bravimex.hub.MainApplication;
import bravimex.hub.utils.PdfUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {
  BackgroundExecutor _backgroundExecutor;

  PrioritizedTaskScheduler<Integer> _taskScheduler;

  @Inject
  public PdfManager(BackgroundExecutor backgroundExecutor) {
    _backgroundExecutor = backgroundExecutor;
    _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);
  }

  public PdfLibrary getPdfLibrary() {
    // The flag is read on every call, so if it changes, both libraries can end up created. Each
    // holder's static initializer runs once, on first access, under the JVM class initialization
    // lock.
    return (PdfUtils.enableMuPDF) ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
  }

  private static class MuPdfLibraryHolder {
    public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
  }

  private static class TetraPdfLibraryHolder {
    public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
  }
}
