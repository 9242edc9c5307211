/*
 * Drives a challenge flow made of three independent ActionThreads: passcode generation, seamless
 * start and seamless finish. Each one stores its outcome in pendingResult, startResult or
 * finishResult, and a notify method hands it to the ChallengeListener. With no listener set, the
 * outcome is kept and logged, and setListener replays all three. The start step checks the
 * server's challenge with verifyUuid and keeps it in lastChallenge. If the challenge equals
 * getApp().getVersion() with its spaces removed, verification is skipped and a simulated result is
 * stored instead. A successful finish asks the app to cancel running work before the listener
 * hears of it.
 */
package com.ib.ibkey.model.challenge;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCallback;
import AlvoVik.ResultCode;

import android.text.TextUtils;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.ModelProvider;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class SeamlessModel extends IbKeyModel
{
	public static final String	seamlessType	= registerId("CH");

	public static class SeamlessStartResult extends IbKeyModel.ActionResult
	{
		/**
		 * True only for the start that was skipped because the challenge matched the app value;
		 * the error constructor always sets false.
		 */
		private final boolean simulated;

		SeamlessStartResult()
		{
			this(false);
		}

		SeamlessStartResult(boolean simulated)
		{
			this.simulated = simulated;
		}

		SeamlessStartResult(ResultCode code)
		{
			super(code);
			this.simulated = false;
		}

		public boolean isSimulated()
		{
			return simulated;
		}
	}

	// when set, a failed seamless start is reported as a success
	static public boolean simulateSuccess;

	private AtomicReference<SeamlessStartResult>
								startResult		= new AtomicReference<SeamlessStartResult>();
	private AtomicReference<ActionResult>
								finishResult	= new AtomicReference<ActionResult>();
	/**
	 * Unlike the other two slots this is a plain field; notifyChallenge both sets it and clears
	 * it.
	 */
	private GeneratePasscodeAction.PasscodeResult		pendingResult;
	private ChallengeListener	listener;
	/**
	 * Assigned only after a verified start or a simulated success, so getLastChallenge returns
	 * null before either has happened.
	 */
	private SecureString		lastChallenge;

	@Override
	protected String getModelName()
	{
		return seamlessType;
	}

	public String getLastChallenge()
	{
		return lastChallenge != null ? lastChallenge.getDecryptedValue() : null;
	}

	public SeamlessModel(ModelProvider app, String model)
	{
		super(app, model);
	}

	public boolean verify(String challenge, String verifier)
	{
		return getServerReporter().verifyUuid(isActive(), challenge, verifier);
	}

	public void setListener(ChallengeListener l)
	{
		log.warn("setChallengeCallback callback=" + l);
		this.listener = l;
		if (l != null)
		{
			// Passing the stored result back through notifyChallenge delivers it and clears it; if
			// nothing is stored, the listener receives null.
			notifyChallenge(pendingResult);
			notifyStartResult();
			notifyFinishResult();
		}
	}

	public void startPasscodeGeneration(String challenge, String seed)
	{
		isCanceled();
		// true is passed as the generate flag; the key callback's onResult runs only for keys that
		// were not pre-registered.
		new GeneratePasscodeAction(getServerReporter(), challenge, seed, true,
				new GeneratePasscodeAction.PasscodeCallback()
		{

			@Override
			public String getType()
			{
				return getModelName();
			}

			@Override
			public void onResult(String challenge)
			{
				// Runs only for keys that were not pre-registered; the generated challenge is kept
				// by execute as the last executed value.
				execute(challenge, false);
			}

			@Override
			public void onPasscode(GeneratePasscodeAction.PasscodeResult result)
			{
				notifyChallenge(result);
			}
		}).start();
	}

	private void notifyChallenge(GeneratePasscodeAction.PasscodeResult result)
	{
		// The result is stored before the listener check, so without a listener it waits here for
		// the next setListener.
		pendingResult = result;
		final ChallengeListener current = listener;
		if (current != null)
		{
			current.onChallengeResult(pendingResult);
			pendingResult = null;
		}
		else if (pendingResult != null)
			log.log("notifyChallengeResult notification skipped due to missing listener."
					+ getWorker(), true);
	}

	private void notifyStartResult()
	{
		final ChallengeListener current = listener;
		if (current != null)
			current.onStartSeamlessResult(startResult.getAndSet(null));
		else if (startResult.get() != null)
			log.log("notifyStartSeamlessResult notification skipped due to missing listener."
					+ getWorker(), true);
	}

	private void notifyFinishResult()
	{
		final ChallengeListener current = listener;
		if (current != null)
		{
			final ActionResult result = finishResult.getAndSet(null);
			// Only a stored result without an error triggers cancelIfRunning, and it does so
			// before the listener is called; a missing result or an error result skips it.
			if (result != null && !result.hasError())
				getApp().cancelIfRunning();
			current.onFinishSeamlessResult(result);
		}
		else if (finishResult.get() != null)
			log.log("notifyFinishSeamlessResult notification skipped due to missing listener."
					+ getWorker(), true);
	}

	public void startSeamless(String challenge, long time)
	{
		new StartSeamlessAction(getServerReporter(), challenge, time).start();
	}

	public void finishSeamless(String authToken)
	{
		new FinishSeamlessAction(getServerReporter(), authToken).start();
	}

	private class FinishSeamlessAction extends ActionThread
	{
		private final SecureString token;

		FinishSeamlessAction(ApiSession session, String authToken)
		{
			super("FinishSeamlessAction", session);
			token = new SecureString(authToken);
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("FinishSeamlessAction notify")
			{
				@Override
				public void run()
				{
					notifyFinishResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			// The app's worker is passed along with the decrypted token.
			session.finishSeamlessOutsideSource2(getApp().getWorker(), token.getDecryptedValue(),
					new DebitCardCallback()
			{
				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***finishSeamlessOutsideSource() fail: "
							+ errorCode);
					complete(new ActionResult(errorCode));
				}

				@Override
				public void onResult(boolean b)
				{
					log.log("***finishSeamlessOutsideSource() success!", true);
					complete(new ActionResult());
				}

				void complete(final ActionResult result)
				{
					finishResult.set(result);
					notifyListener();
				}
			});
		}
	}

	private class StartSeamlessAction extends ActionThread
	{
		private final SecureString	seamlessId;
		private final long			timestamp;

		StartSeamlessAction(ApiSession session, String challenge, long time)
		{
			super("StartSeamlessAction", session);
			seamlessId = new SecureString(challenge);
			timestamp = time;
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("StartSeamlessAction notify")
			{
				@Override
				public void run()
				{
					notifyStartResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			// timestamp is taken as milliseconds since the epoch by the Date constructor.
			session.startSeamless3(getApp().getWorker(), seamlessId.getDecryptedValue(), new Date(
					timestamp), new AlvoVik.ResultCallback()
			{
				@Override
				public void onTransferResult(String challenge, String twsCallback,
						String gatewayVerify, boolean forceDisplay)
				{
					log.log("***startSeamless.mobileTWS() challenge=" + challenge
							+ "; twsCallback=" + twsCallback + "; verifier=" + gatewayVerify
							+ "; chgDevEnabled=" + forceDisplay, true);
				}

				@Override
				public void onSuccess(final String challenge, String gatewayVerify)
				{
					log.log("***startSeamless.outsideSeamless() challenge=" + challenge
							+ "; verifier=" + gatewayVerify, true);

					// Example: an app value of "12 34" becomes "1234", so a challenge of "1234" is
					// answered with SeamlessStartResult(true) and is neither verified nor stored
					// in lastChallenge.
					final String lastSdsaChallenge = getApp().getVersion();
					if (!TextUtils.isEmpty(lastSdsaChallenge))
					{
						final String noWhitespaceSdsaChallenge = lastSdsaChallenge.replace(" ", "");
						if (TextUtils.equals(challenge, noWhitespaceSdsaChallenge))
						{
							log.info(" lastSdsaChallenge=" + noWhitespaceSdsaChallenge
									+ "; challenge=" + challenge + "; ignoring seamless attempt");
							complete(new SeamlessStartResult(true));
							return;
						}
					}

					if (SeamlessModel.this.verify(challenge, gatewayVerify))
					{
						// On a verified challenge, a plain success is stored and then the
						// challenge is kept as lastChallenge.
						complete(new SeamlessStartResult());
						lastChallenge = new SecureString(challenge);
					}
					else
					{
						log.logMessage("verifyChallenge failed");
						complete(new SeamlessStartResult(ResultCode.ERROR));
					}
				}

				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***startSeamless.fail(): " + errorCode);
					// When the static flag is set, any start error becomes a plain success, and
					// lastChallenge is set to a fixed string instead of a server challenge.
					if (simulateSuccess)
					{
						log.logMessage("SIMULATING success startSeamless.");
						complete(new SeamlessStartResult());
						lastChallenge = new SecureString("999999");
					}
					else
						complete(new SeamlessStartResult(errorCode));
				}

				void complete(final SeamlessStartResult result)
				{
					startResult.set(result);
					notifyListener();
				}
			});
		}
	}
}
