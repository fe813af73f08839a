package bravimex.hub.library.operation;

import bravimex.hub.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding representing static fields and methods that bear
 * {@code @Inject} annotations. Use this API to inject the static members
 * of a class.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  public BaseFolioDownload$$StaticInjection() {
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  /**
   * Fills the static field shared by every BaseFolioDownload. This must run before any instance
   * reads it.
   */
  @Override public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
