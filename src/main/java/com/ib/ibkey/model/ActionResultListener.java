package com.ib.ibkey.model;

/**
 * Receives the result of a model's action; the result is null when nothing was pending.
 */
public interface ActionResultListener
{
	void onActionResult(IbKeyModel.ActionResult result);
}
