/*
 * A DevOverrides subclass that adds nothing; SinkHolder uses it as its default.
 */
package app.core;

public class DefaultSink extends DevOverrides {
}
