// Stand-in for android.arch.lifecycle.Observer (android.arch.lifecycle:livedata-core, not served by Maven Central),
// with the members that the served support libraries call.
package android.arch.lifecycle;

public interface Observer<T> {

    void onChanged(T t);
}
