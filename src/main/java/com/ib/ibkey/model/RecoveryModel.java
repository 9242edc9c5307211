/*
 * Supplies the start step for recovery after local data loss, which calls startRecovery with the
 * one-time password and gatewayVerify; the flow around it comes from RecoveryModel2.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;

/**
 * Recovery model for lost local data, whose start step calls startRecovery; the finish step comes
 * from RecoveryModel2.
 */
public class RecoveryModel extends RecoveryModel2
{
	public static final String TAG = registerId("REC");

	@Override
	protected String getModelName()
	{
		return TAG;
	}

	RecoveryModel(ModelProvider app, String model)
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
				// Passes the IbKeyModel.isActive() debug flag and forwards the callback unchanged,
				// so RecoveryModel2 receives the server's answer.
				session.startRecovery(IbKeyModel.isActive(), oneTimePassword, gatewayVerify, callback);
			}
		};
		// The user id and password reach StartRecoveryAction, not the start call itself.
		return new StartRecoveryAction(getServerReporter(), call, userId, password);
	}
}
