/*
 * Runs key generation on an ApiSession as an ActionThread and reports the outcome to a
 * PasscodeCallback. perform calls generateKeys with the decrypted challenge and seed. The session
 * callback stores a PasscodeResult in pendingResult and calls notifyListener, and the notifier
 * passes that result to onPasscode and clears the slot. On success for a key that was not
 * pre-registered, the callback's onResult also receives the challenge.
 */
package com.ib.ibkey.model.challenge;

import AlvoVik.ApiSession;
import AlvoVik.KeyGenerationCallback;
import AlvoVik.ResultCode;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.ModelProvider;
import com.ib.settings.AppLogger;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public class GeneratePasscodeAction extends IbKeyModel.ActionThread
{
	public interface PasscodeCallback extends IbKeyModel.ChallengeCallback
	{
		void onPasscode(GeneratePasscodeAction.PasscodeResult result);

		String getType();
	}

	public static class PasscodeResult extends IbKeyModel.ActionResult
	{
		/**
		 * Null for results built from a ResultCode; only success results carry a passcode.
		 */
		private final SecureString passcode;

		public String getPasscode()
		{
			return passcode.getDecryptedValue();
		}

		public SecureString getPasscodeHolder()
		{
			return passcode;
		}

		PasscodeResult(String p)
		{
			passcode = new SecureString(p);
		}

		PasscodeResult(ResultCode code)
		{
			super(code);
			passcode = null;
		}
	}

	private AtomicReference<PasscodeResult> pendingResult = new AtomicReference<PasscodeResult>();

	private final SecureString seedValue;
	private final SecureString challenge;
	private final PasscodeCallback callback;
	private final boolean	generateFlag;
	private final AppLogger	logger;

	public GeneratePasscodeAction(ApiSession session, String transferChallenge, String seed,
			boolean generate, PasscodeCallback callback)
	{
		super("GeneratePasscodeAction", session);
		this.callback = callback;
		this.challenge = new SecureString(transferChallenge);
		// A null seed is stored as an empty string, so perform always passes a non-null seed.
		this.seedValue = new SecureString(seed == null ? "" : seed);
		this.generateFlag = generate;
		// getType is called here, so callback must be non-null when the action is built.
		this.logger = new AppLogger(callback.getType() + " IBK:");
	}

	@Override
	protected final NamedRunnable createNotifier()
	{
		return new NamedRunnable("GeneratePasscodeAction notify")
		{
			@Override
			public void run()
			{
				// getAndSet(null) delivers each stored result once; if the notifier runs with
				// nothing stored, onPasscode receives null.
				callback.onPasscode(pendingResult.getAndSet(null));
			}
		};
	}

	@Override
	protected void perform(ApiSession session)
	{
		session.generateKeys(ModelProvider.isFeatureEnabled(), generateFlag,
				challenge.getDecryptedValue(), seedValue.getDecryptedValue(), null,
				new KeyGenerationCallback()
				{
					@Override
					public void onError(ResultCode c)
					{
						logger.logMessage("***generate() fail: " + c);
						finish(new PasscodeResult(c));
					}

					@Override
					public void onSuccess(String seed, boolean preRegistered)
					{
						logger.log("***generate() success!", true);
						// The seed that the session reports is what is stored as the passcode.
						finish(new PasscodeResult(seed));
						// finish runs first, so the passcode result is stored and notifyListener
						// called before onResult receives the challenge.
						if (!preRegistered)
							callback.onResult(challenge.getDecryptedValue());
					}

					void finish(PasscodeResult result)
					{
						pendingResult.set(result);
						notifyListener();
					}
				});
	}
}
