/*
 * Interface constant supplying one shared DefaultSink as the default DevOverrides.
 */
package app.core;

public interface SinkHolder {
    DevOverrides DEFAULT_SINK = new DefaultSink();


}
