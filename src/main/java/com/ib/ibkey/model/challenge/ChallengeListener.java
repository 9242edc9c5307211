package com.ib.ibkey.model.challenge;

import com.ib.ibkey.model.IbKeyModel;

/**
 * Receives the passcode, seamless start and finish results, each possibly null when nothing is
 * pending.
 */
public interface ChallengeListener
{
	void onPasscode(GeneratePasscodeAction.PasscodeResult result);

	void onSeamlessStart(SeamlessModel.SeamlessStartResult result);

	void onDisableEnableResult(IbKeyModel.ActionResult result);
}
