/*
 * An IbKeyModel that adds nothing but its model name, the id that registerId returned for "WLCM".
 */
package com.ib.ibkey.model;

public class WelcomeRecoveryModel extends IbKeyModel
{
	public static String	welcomeType	= registerId("WLCM");

	@Override
	protected String getModelName()
	{
		return welcomeType;
	}

	WelcomeRecoveryModel(ModelProvider app, String model)
	{
		super(app,  model);
	}
}
