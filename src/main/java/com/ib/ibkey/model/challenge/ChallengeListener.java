/*
 * Receives the three outcomes that SeamlessModel delivers: a generated passcode, the seamless
 * start result and the seamless finish result.
 */
package com.ib.ibkey.model.challenge;

import com.ib.ibkey.model.IbKeyModel;

public interface ChallengeListener
{
	void onChallengeResult(GeneratePasscodeAction.PasscodeResult result);

	void onStartSeamlessResult(SeamlessModel.SeamlessStartResult result);

	void onFinishSeamlessResult(IbKeyModel.ActionResult result);
}
