/*
 * Names a message kind and carries its version number.
 */
package app.fyi.message;

public interface MessageKind {

  String getName();

  int getVersion();

}
