package com.ib.ibkey.model;

/**
 * A model whose flow has a start step with the user's credentials and a finish step with the
 * server's token, reporting both to a listener of type L.
 */
public abstract class IbKeyModelAction<L> extends IbKeyModel
{
	protected IbKeyModelAction(ModelProvider app, String model)
	{
		super(app, model);
	}

	public abstract void execute(String userId, String password);

	public abstract void setListener(L listener);

	public abstract void executeAsync(String authToken, String serverVerify);
}
