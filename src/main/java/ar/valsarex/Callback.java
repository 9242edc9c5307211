/*
 * Contract for an object that tests messages for acceptance, can be reset and exposes a key and a
 * label.
 */
package ar.valsarex;

public interface Callback
{
  boolean  accepts(Object msg);

  void     reset();

  String   getKey();

  String   getLabel();
}
