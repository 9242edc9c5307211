// Stand-in for android.arch.lifecycle.ViewModel (android.arch.lifecycle:viewmodel, not served by Maven Central),
// with the members that the served support libraries call.
package android.arch.lifecycle;

public abstract class ViewModel {

    /**
     * Called when the owning ViewModelStore is cleared.
     */
    protected void onCleared() {
    }
}
