/*
 * Lets Dagger build the singleton PdfManager. attach looks up the BackgroundExecutor binding,
 * getDependencies reports it, and get passes its instance to the constructor, so attach must run
 * before get.
 */
package bravimex.hub.pdf;

import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("bravimex.hub.pdf.PdfManager", "members/bravimex.hub.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported only as a constructor dependency, because nothing is injected into PdfManager's
    // fields.
    getBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    return new PdfManager(_backgroundExecutor.get());
  }

}
