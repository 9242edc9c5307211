// Stand-in for android.arch.lifecycle.MutableLiveData (android.arch.lifecycle:livedata-core, not served by Maven
// Central), with the members that the served support libraries call.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
