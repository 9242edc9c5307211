// Stand-in for android.arch.lifecycle.ViewModelProvider (android.arch.lifecycle:viewmodel, not served by Maven
// Central), with the members that the served support libraries call.
package android.arch.lifecycle;

public class ViewModelProvider {

    private static final String DEFAULT_KEY = "android.arch.lifecycle.ViewModelProvider.DefaultKey";

    /**
     * Creates ViewModels for a ViewModelProvider.
     */
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final Factory mFactory;
    private final ViewModelStore mViewModelStore;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        mFactory = factory;
        mViewModelStore = store;
    }

    /**
     * Returns the ViewModel of this class held by the store, creating and storing one through the
     * factory when there is none.
     */
    public <T extends ViewModel> T get(Class<T> modelClass) {
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        String key = DEFAULT_KEY + ":" + canonicalName;
        ViewModel viewModel = mViewModelStore.get(key);
        if (modelClass.isInstance(viewModel)) {
            return modelClass.cast(viewModel);
        }
        T created = mFactory.create(modelClass);
        mViewModelStore.put(key, created);
        return created;
    }
}
