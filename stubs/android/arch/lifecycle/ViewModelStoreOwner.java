// Stand-in for android.arch.lifecycle.ViewModelStoreOwner (android.arch.lifecycle:viewmodel, not served by Maven
// Central), with the members that the served support libraries call.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {

    ViewModelStore getViewModelStore();
}
