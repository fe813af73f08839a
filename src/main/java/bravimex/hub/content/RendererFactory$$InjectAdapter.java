/*
 * Builds a RendererFactory for the dependency-injection library. attach() looks up a binding for
 * each of the six dependencies. get() passes the BackgroundExecutor to the constructor, then
 * injectMembers() fills the five @Inject fields. attach must run before get or injectMembers,
 * because the binding fields stay null until then. getDependencies reports the executor as a
 * construction dependency and the other five as member-injection dependencies, so the linker can
 * prepare them.
 */
package bravimex.hub.content;

import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code RendererFactory}'s members and constructor. Injection of
 * the fields occurs after construction.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
    implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;

  public RendererFactory$$InjectAdapter() {
    // The two keys name the class for provision and for members injection. true marks the binding
    // as a singleton, matching the @Singleton on RendererFactory.
    super("bravimex.hub.content.RendererFactory", "members/bravimex.hub.content.RendererFactory",
          true, RendererFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified type name, and RendererFactory.class is passed as the class
    // that requires the binding.
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding(
            "bravimex.hub.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding(
            "bravimex.hub.pdf.PdfManager", RendererFactory.class);
    folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding(
            "bravimex.hub.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding(
            "bravimex.hub.image.BitmapFactory", RendererFactory.class);
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding(
            "bravimex.hub.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding(
            "bravimex.hub.utils.FileUtils", RendererFactory.class);
  }

  /**
   * Used internally to collect dependencies for member-injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	// Only the executor goes into getBindings, because it is the sole constructor argument.
	getBindings.add(executorBinding);
	injectMembersBindings.add(pdfManagerBinding);
	injectMembersBindings.add(folioViewUtilsBinding);
	injectMembersBindings.add(bitmapFactoryBinding);
	injectMembersBindings.add(threadUtilsBinding);
	injectMembersBindings.add(fileUtilsBinding);
  }

  /**
   * Returns a new {@code RendererFactory} instance with its
   * constructor dependencies injected. Member injections are performed
   * immediately after construction.
   */
  @Override
  public RendererFactory get() {
	// Fields are assigned only after the constructor returns, so the constructor can use the
	// executor but none of the injected fields.
	RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on {@code RendererFactory}.
   */
  @Override
  public void injectMembers(RendererFactory instance) {
	// Assigns the package-private fields directly, so those fields cannot become private without
	// changing this class too.
	instance._pdfManager = pdfManagerBinding.get();
	instance._folioViewUtils = folioViewUtilsBinding.get();
	instance._bitmapFactory = bitmapFactoryBinding.get();
	instance._threadUtils = threadUtilsBinding.get();
	instance._fileUtils = fileUtilsBinding.get();
  }
}
