/*
 * Links and supplies the injected dependencies of FolioArchive for the Dagger object graph. attach
 * resolves one binding for each of the seven injected fields, plus a members-only binding for the
 * Operation supertype. getDependencies reports those same bindings to the linker. get builds a
 * FolioArchive with its no-argument constructor and then calls injectMembers, which fills the
 * seven fields and then lets the supertype binding inject the inherited members. attach must run
 * before get or injectMembers, because every binding field stays null until then.
 */
package bravimex.hub.library.operation;

import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection adapter for {@link FolioArchive}.
 */
public final class FolioArchive$$InjectAdapter
        extends
        Binding<FolioArchive>
        implements
        MembersInjector<FolioArchive>,
        Provider<FolioArchive>
{
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DownloadManager> _downloadManager;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<Operation> supertype;

    public FolioArchive$$InjectAdapter()
    {
        // The first key names the provided type and the second the members-injection key; false
        // marks the binding as not a singleton, so each get call builds a new instance.
        super("bravimex.hub.library.operation.FolioArchive",
                "members/bravimex.hub.library.operation.FolioArchive", false, FolioArchive.class);
    }

    /**
     * Requests the bindings for the injected fields and the supertype.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils",
                FolioArchive.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "bravimex.hub.configuration.SettingsService", FolioArchive.class);
        _authenticationProvider =
                (Binding<AuthenticationProvider>) linker.requestBinding(
                        "bravimex.hub.auth.AuthenticationProvider",
                        FolioArchive.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
                "bravimex.hub.library.model.LibraryModel", FolioArchive.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "bravimex.hub.utils.concurrent.BackgroundExecutor",
                FolioArchive.class);
        _downloadManager = (Binding<DownloadManager>) linker.requestBinding(
                "bravimex.hub.library.operation.DownloadManager", FolioArchive.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding(
                "bravimex.hub.content.MediaPlaybackManager", FolioArchive.class);
        // The members/ prefix asks only for field injection of Operation's own members, not for a
        // way to construct an Operation.
        supertype = (Binding<Operation>) linker.requestBinding(
                "members/bravimex.hub.library.operation.Operation", FolioArchive.class,
                false, true);
    }

    /**
     * Adds the bindings needed to inject the members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings)
    {
        // Only the members-injection set is filled; getBindings is left alone because construction
        // uses the plain constructor with no injected arguments.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_mediaPlaybackManager);
        injectMembersBindings.add(supertype);
    }

    /**
     * Javax.inject.Provider method to construct the class.
     */
    @Override
    public FolioArchive get()
    {
        // The protected no-argument constructor is reachable because this adapter is in the same
        // package.
        FolioArchive result = new FolioArchive();
        injectMembers(result);
        return result;
    }

    /**
     * MembersInjector method to inject the fields.
     */
    @Override
    public void injectMembers(FolioArchive object)
    {
        object._fileUtils = _fileUtils.get();
        object._settingsService = _settingsService.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._executor = _executor.get();
        object._downloadManager = _downloadManager.get();
        object._mediaPlaybackManager = _mediaPlaybackManager.get();

        // Inherited fields are injected last, after the seven assignments above.
        supertype.injectMembers(object);
    }
}
