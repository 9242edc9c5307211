/*
 * Gets a new password in three steps, each with its own action, result slot and notifier.
 * requestChallenge fetches a session's challenge; requestPassword with PIN and challenge has
 * GeneratePasscodeAction build the passcode; requestPassword with the passcode fetches the
 * password. None of the steps go through startAction, so the model does not serialise them and the
 * caller drives their order. Each result waits in its AtomicReference until the listener takes and
 * clears it, and setListener replays all three slots to a newly set listener.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.ResultCallback;
import AlvoVik.ResultCode;

import com.ib.ibkey.model.challenge.GeneratePasscodeAction;
import com.ib.settings.ParcelableSecureString;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * New password flow: fetch the challenge of a session, answer it with a passcode made from the
 * user's PIN, then fetch the password that the server issues for that passcode.
 */
public class PasswordModel extends IbKeyModel
{
	public static final String TAG = registerId("PWD");

	/**
	 * Each method may be called with null when setListener finds that slot empty.
	 */
	public interface PasswordModelListener
	{
		void onChallengeResult(ChallengeResult result);

		void onSubmitResult(GeneratePasscodeAction.PasscodeResult result);

		void onPasswordResult(PasswordResult result);
	}

	/**
	 * The success constructor implicitly calls ActionResult's no-error constructor; the error
	 * constructor leaves the challenge null, so getChallenge returns null for an error.
	 */
	public static class ChallengeResult extends ActionResult
	{
		private final SecureString	challenge;

		ChallengeResult(String challenge)
		{
			this.challenge = new SecureString(challenge);
		}

		ChallengeResult(ResultCode code)
		{
			super(code);
			challenge = null;
		}

		public String getChallenge()
		{
			return challenge != null ? challenge.getDecryptedValue() : null;
		}
	}

	/**
	 * On error the password is null; getPassword returns the wrapper itself, not the decrypted
	 * text.
	 */
	public static class PasswordResult extends ActionResult
	{
		private final ParcelableSecureString	password;

		PasswordResult(String password)
		{
			this.password = new ParcelableSecureString(password);
		}

		PasswordResult(ResultCode code)
		{
			super(code);
			password = null;
		}

		public ParcelableSecureString getPassword()
		{
			return password;
		}
	}

	/**
	 * One slot per step, so a result of one step never overwrites a pending result of another.
	 */
	private final AtomicReference<ChallengeResult>	challengeResult	= new AtomicReference<ChallengeResult>();
	private final AtomicReference<GeneratePasscodeAction.PasscodeResult>
													submitResult	= new AtomicReference<GeneratePasscodeAction.PasscodeResult>();
	private final AtomicReference<PasswordResult>	passwordResult	= new AtomicReference<PasswordResult>();
	private PasswordModelListener					listener;

	@Override
	protected String getModelName()
	{
		return TAG;
	}

	PasswordModel(ModelProvider app, String model)
	{
		super(app, model);
	}

	/**
	 * A listener attached late still gets the results that arrived while none was set.
	 */
	public void setListener(PasswordModelListener l)
	{
		listener = l;
		if (l != null)
		{
			// Replays in flow order: challenge, submit, then password; each empty slot produces a
			// call with null.
			notifyChallengeResult();
			notifySubmitResult();
			notifyPasswordResult();
		}
	}

	private void notifyChallengeResult()
	{
		final PasswordModelListener current = listener;
		// getAndSet(null) takes and clears in one step, so a result reaches the listener once.
		if (current != null)
			current.onChallengeResult(challengeResult.getAndSet(null));
		else if (challengeResult.get() != null)
			log.log("notifyChallengeResult notification skipped due to missing listener." + getWorker(), true);
	}

	private void notifySubmitResult()
	{
		final PasswordModelListener current = listener;
		if (current != null)
			current.onSubmitResult(submitResult.getAndSet(null));
		else if (submitResult.get() != null)
			log.log("notifySubmitResult notification skipped due to missing listener." + getWorker(), true);
	}

	private void notifyPasswordResult()
	{
		final PasswordModelListener current = listener;
		if (current != null)
			current.onPasswordResult(passwordResult.getAndSet(null));
		else if (passwordResult.get() != null)
			log.log("notifyPasswordResult notification skipped due to missing listener." + getWorker(), true);
	}

	public void requestChallenge(String sessionId)
	{
		// Marks the transaction started; the model's finished state is not checked here.
		isCanceled();
		new ChallengeAction(getServerReporter(), sessionId).start();
	}

	/**
	 * Generates the passcode for the challenge from the PIN; the passcode goes to onSubmitResult.
	 */
	public void requestPassword(String pin, String challenge)
	{
		isCanceled();
		new GeneratePasscodeAction(getServerReporter(), challenge, pin, true,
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
				// The value handed to onResult is saved as the provider's last executed value and
				// logged at debug level, since report is false.
				execute(challenge, false);
			}

			@Override
			public void onPasscode(GeneratePasscodeAction.PasscodeResult result)
			{
				// The passcode result is stored before the listener is told.
				submitResult.set(result);
				// Called directly rather than posted through the main-thread handler, so the
				// listener runs on whichever thread calls onPasscode.
				notifySubmitResult();
			}
		}).start();
	}

	public void requestPassword(SecureString passcode)
	{
		// PasswordAction keeps the given SecureString reference itself and decrypts it only on its
		// worker thread.
		new PasswordAction(getServerReporter(), passcode).start();
	}

	private class ChallengeAction extends ActionThread
	{
		private final String	sessionId;

		ChallengeAction(ApiSession session, String sessionId)
		{
			super("PasswordChallengeAction", session);
			this.sessionId = sessionId;
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("PasswordChallengeAction notify")
			{
				@Override
				public void run()
				{
					notifyChallengeResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.requestPasswordChallenge(getApp().getWorker(), sessionId, new AlvoVik.ResultCallback()
			{
				@Override
				public void onTransferResult(String challenge, String twsCallback,
						String gatewayVerify, boolean forceDisplay)
				{
					// Only logs; no result is stored or posted on this path, so the listener hears
					// nothing from it.
					log.log("***requestPasswordChallenge() transfer challenge=" + challenge, true);
				}

				@Override
				public void onSuccess(String challenge, String gatewayVerify)
				{
					log.log("***requestPasswordChallenge() success!", true);
					// gatewayVerify is not used; only the challenge is kept.
					complete(new ChallengeResult(challenge));
				}

				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***requestPasswordChallenge() fail: " + errorCode);
					complete(new ChallengeResult(errorCode));
				}

				void complete(ChallengeResult result)
				{
					// Stored before notifyListener posts the notifier, which reads the slot on the
					// main thread.
					challengeResult.set(result);
					notifyListener();
				}
			});
		}
	}

	private class PasswordAction extends ActionThread
	{
		private final SecureString	passcode;

		PasswordAction(ApiSession session, SecureString passcode)
		{
			super("PasswordAction", session);
			this.passcode = passcode;
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("PasswordAction notify")
			{
				@Override
				public void run()
				{
					notifyPasswordResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.requestPassword(getApp().getWorker(), passcode.getDecryptedValue(), new AlvoVik.ResultCallback()
			{
				@Override
				public void onTransferResult(String password, String twsCallback,
						String gatewayVerify, boolean forceDisplay)
				{
					// The password is deliberately left out of the log line; nothing is stored on
					// this path.
					log.log("***requestPassword() transfer result", true);
				}

				@Override
				public void onSuccess(String password, String gatewayVerify)
				{
					log.log("***requestPassword() success!", true);
					complete(new PasswordResult(password));
				}

				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***requestPassword() fail: " + errorCode);
					complete(new PasswordResult(errorCode));
				}

				void complete(PasswordResult result)
				{
					// Stored before posting, so notifyPasswordResult on the main thread finds it.
					passwordResult.set(result);
					notifyListener();
				}
			});
		}
	}
}
