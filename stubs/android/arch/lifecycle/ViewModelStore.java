// Stand-in for android.arch.lifecycle.ViewModelStore (android.arch.lifecycle:viewmodel, not served by Maven Central),
// with the members that the served support libraries call.
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {

    private final HashMap<String, ViewModel> mMap = new HashMap<>();

    final void put(String key, ViewModel viewModel) {
        ViewModel oldViewModel = mMap.put(key, viewModel);
        if (oldViewModel != null) {
            oldViewModel.onCleared();
        }
    }

    final ViewModel get(String key) {
        return mMap.get(key);
    }

    /**
     * Clears the held ViewModels; each one is told through onCleared.
     */
    public final void clear() {
        for (ViewModel vm : mMap.values()) {
            vm.onCleared();
        }
        mMap.clear();
    }
}
