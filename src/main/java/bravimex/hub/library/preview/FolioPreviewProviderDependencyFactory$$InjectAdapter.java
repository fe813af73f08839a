/*
 * Lets Dagger build FolioPreviewProviderDependencyFactory through both constructor and field
 * injection. attach requests seven bindings by type-name key, and getDependencies splits them into
 * two sets. The six constructor arguments are needed to call the constructor, and the _helper
 * field is needed to inject members afterwards. get resolves the arguments, constructs the object
 * and only then sets _helper. The constructor therefore cannot use _helper, but createDiskCache
 * reads it, so an instance must pass through get or injectMembers before a disk cache is created.
 */
package bravimex.hub.library.preview;

import bravimex.hub.distribution.DistributionService;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.persistence.ApplicationOpenHelper;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioPreviewProviderDependencyFactory} which uses constructor and member injection.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  /**
   * The parameter_ bindings are declared in the same order as the constructor's parameters, and
   * get passes them in that order.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<FileUtils> parameter_fileUtils;
  private Binding<BitmapFactory> parameter_bitmapFactory;
  private Binding<StreamFactory> parameter_streamFactory;
  private Binding<DistributionService> parameter_distributionService;

  /**
   * This is the only binding for a field and not a constructor argument; it fills the
   * package-visible _helper after construction.
   */
  private Binding<ApplicationOpenHelper> field__helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    super("bravimex.hub.library.preview.FolioPreviewProviderDependencyFactory", "members/bravimex.hub.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    parameter_fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    parameter_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("bravimex.hub.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_streamFactory = (Binding<StreamFactory>) linker.requestBinding("bravimex.hub.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    parameter_distributionService = (Binding<DistributionService>) linker.requestBinding("bravimex.hub.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    field__helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("bravimex.hub.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_executor);
    getBindings.add(parameter_fileUtils);
    getBindings.add(parameter_bitmapFactory);
    getBindings.add(parameter_streamFactory);
    getBindings.add(parameter_distributionService);
    // _helper goes into the members set instead of getBindings because it is assigned to an object
    // that already exists and is not needed to call the constructor.
    injectMembersBindings.add(field__helper);
  }

  @Override public FolioPreviewProviderDependencyFactory get() {
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(parameter_signalFactory.get(), parameter_executor.get(), parameter_fileUtils.get(), parameter_bitmapFactory.get(), parameter_streamFactory.get(), parameter_distributionService.get());
    // This must come after construction; without it _helper stays null, and createDiskCache would
    // hand null to DiskPreviewCache.RecordManager.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Sets only _helper; this can also be applied to an instance that was constructed elsewhere.
    object._helper = field__helper.get();
  }

}
