/*
 * Supplies RecoveryModel2 with a start step that calls startUuidRecovery on the session. It names
 * itself with the id that registerId returned for "URC".
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;

public class UrcRecoveryModel extends RecoveryModel2
{
	public static String urcType = registerId("URC");

	@Override
	protected String getModelName()
	{
		return urcType;
	}

	UrcRecoveryModel(ModelProvider app, String model)
	{
		super(app, model);
	}

	@Override
	protected StartRecoveryAction createStartAction(String userId, String password)
	{
		final RecoveryModel2.StartRecoveryCall call = new RecoveryModel2.StartRecoveryCall()
		{
			@Override
			public void invoke(ApiSession session, String oneTimePassword, String gatewayVerify,
					DebitCardCallback callback)
			{
				// IbKeyModel.isActive() goes first, and the user id and password that
				// StartRecoveryAction decrypted arrive here as oneTimePassword and gatewayVerify.
				session
						.startUuidRecovery(IbKeyModel.isActive(), oneTimePassword, gatewayVerify,
								callback);
			}
		};
		return new StartRecoveryAction(getServerReporter(), call, userId, password);
	}
}
