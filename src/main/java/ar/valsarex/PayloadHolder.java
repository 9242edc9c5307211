/*
 * Wraps the single Payload given at construction, returned by getPayload.
 */
package ar.valsarex;

import pdf.Payload;

public class PayloadHolder
{
  private final Payload payload;

  public Payload getPayload()
  {
    return payload;
  }

  public PayloadHolder(String text, Payload payload)
  {
    this.payload = payload;
  }
}
