package bravimex.hub.pdf;

import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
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
    // Listed as a members dependency because the executor is injected into a field, not the
    // constructor.
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    // Fields are set by injectMembers after the constructor returns.
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
