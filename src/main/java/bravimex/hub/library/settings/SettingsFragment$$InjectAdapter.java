/*
 * Dagger binding that builds and fills a SettingsFragment. attach looks up the bindings for
 * SettingsService, StorageUtils and FileUtils by key through the linker, and getDependencies
 * reports them. get creates the fragment and passes it to injectMembers, which copies each
 * binding's current value into the fragment's package-private fields. attach must run before get
 * or injectMembers, because the three binding fields stay null until then.
 */
package bravimex.hub.library.settings;

import bravimex.hub.configuration.SettingsService;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} implementation which injects a {@link SettingsFragment} class.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment>
{
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public SettingsFragment$$InjectAdapter()
    {
        // The first key is used to provide the fragment and the second to inject its members;
        // false marks the binding as not a singleton, so every get call returns a new fragment.
        super("bravimex.hub.library.settings.SettingsFragment", "members/bravimex.hub.library.settings.SettingsFragment", false, SettingsFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("bravimex.hub.configuration.SettingsService", SettingsFragment.class);
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("bravimex.hub.utils.StorageUtils", SettingsFragment.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("bravimex.hub.utils.FileUtils", SettingsFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> dependentBindings)
    {
        // Only dependentBindings is filled, because this binding needs these three in order to
        // inject members.
        dependentBindings.add(_settingsService);
        dependentBindings.add(_storageUtils);
        dependentBindings.add(_fileUtils);
    }

    @Override
    public SettingsFragment get()
    {
        SettingsFragment result = new SettingsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsFragment object)
    {
        // Each get() is called when injection happens, so the fragment receives whatever instance
        // each binding provides at that point.
        object._settingsService = _settingsService.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }
}
