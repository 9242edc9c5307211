/*
 * Takes a user through key activation with a chain of background actions: execute logs in, and the
 * server's answer lists second factor types, asks for one second factor, or returns the phone
 * numbers; selectSecondFactor and sendSecondFactor carry the login on, sendSms registers the phone
 * and executeAsync activates under the PIN. Each action stores its outcome in one of the
 * AtomicReference fields and then calls notifyListener, whose notifier passes the stored value to
 * the ClientListener. When no listener is set, the value stays stored until setListener replays
 * it. secondFactorType remembers the factor last asked for, and sendSecondFactor falls back to it.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.AuthCallback;
import AlvoVik.CellPhoneCallback;
import AlvoVik.DebitCardCallback;
import AlvoVik.OrderType;
import AlvoVik.ResultCode;
import AlvoVik.SecondFactorCallback;
import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ib.auth.AuthToken;
import com.ib.ibkey.model.listeners.ClientListener;
import com.ib.ibkey.model.listeners.PhoneNumber;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Activates the key for a user on this device: the login with user name and password, the second
 * factor the server asks for, the phone that gets the SMS with the activation code, and at last
 * the activation under the user's new PIN. Results wait for a listener like in the other models.
 */
public abstract class ActivationModel extends IbKeyModelAction<ClientListener>
{
	public static final String	TAG	= registerId("ACT");

	/**
	 * Outcome of sending the phone number for the activation SMS.
	 */
	public static class SmsResult extends ActionResult
	{
		private final boolean	loginBroken;
		private final String	phoneNumber;

		/**
		 * Success form; the ResultCode constructor below gives the failure form, with no phone
		 * number and loginBroken false.
		 */
		SmsResult(boolean loginBroken, String phoneNumber)
		{
			this.loginBroken = loginBroken;
			this.phoneNumber = phoneNumber;
		}

		SmsResult(ResultCode code)
		{
			super(code);
			loginBroken = false;
			phoneNumber = null;
		}

		/**
		 * The server session of the login moved on, so the phone can no longer be changed.
		 */
		public boolean isLoginBroken()
		{
			return loginBroken;
		}

		public String getPhoneNumber()
		{
			return phoneNumber;
		}
	}

	/**
	 * The second factor the server asks for, with its challenge and picture when it has them.
	 */
	public static class SecondFactorResult extends ActionResult
	{
		private final SecondFactorType	type;
		private final String			challenge;
		private final Bitmap			image;
		private final String			url;

		public SecondFactorResult(SecondFactorType type, String challenge, Bitmap image, String url)
		{
			this.type = type;
			this.challenge = challenge;
			this.image = image;
			this.url = url;
		}

		public SecondFactorType getType()
		{
			return type;
		}

		public String getChallenge()
		{
			return challenge;
		}

		public Bitmap getImage()
		{
			return image;
		}

		public String getUrl()
		{
			return url;
		}
	}

	/**
	 * A single listener; the notify methods read it once into a local so that one delivery uses
	 * the same listener throughout.
	 */
	private ClientListener									listener;
	/**
	 * One slot per kind of result: a newer result overwrites one not yet delivered, and delivery
	 * takes the value with getAndSet, so each value goes out once.
	 */
	private final AtomicReference<ActionResult>				loginResult			= new AtomicReference<ActionResult>();
	private final AtomicReference<ArrayList<AuthToken>>		entries				= new AtomicReference<ArrayList<AuthToken>>();
	private final AtomicReference<SecondFactorResult>		secondFactorResult	= new AtomicReference<SecondFactorResult>();
	private final AtomicReference<SmsResult>				smsResult			= new AtomicReference<SmsResult>();
	private final AtomicReference<ActionResult>				activationResult	= new AtomicReference<ActionResult>();
	/**
	 * Only ever replaced by a list from toPhoneNumbers, so it is never null; volatile so that a
	 * list written on an action's thread is seen on other threads.
	 */
	private volatile List<PhoneNumber>						secondFactors		= Collections.emptyList();
	/**
	 * Set each time the server asks for a second factor; SendSecondFactorAction uses it when it is
	 * given a null type.
	 */
	private volatile SecondFactorType						secondFactorType;
	/**
	 * Holds the code typed from the SMS until executeAsync takes it as the default activation
	 * code.
	 */
	private final SecureString								smsActivationCode	= new SecureString();

	@Override
	protected String getModelName()
	{
		return TAG;
	}

	protected ActivationModel(ModelProvider provider, String name)
	{
		super(provider, name);
	}

	/**
	 * Builds the second factor result for the type; the QR code or picture URL may be null.
	 */
	protected abstract SecondFactorResult createSecondFactor(SecondFactorType type, String challenge, String qrUrl);

	/**
	 * Downloads the picture at the URL; null without a URL or when it cannot be read. Runs on the
	 * action's thread.
	 */
	protected Bitmap loadQRImage(String qrUrl)
	{
		if (qrUrl == null)
			return null;
		try
		{
			// The nested finally blocks close the stream and then disconnect, even when decoding
			// throws; a bad URL, a failed read or any other exception is logged and gives null.
			final HttpURLConnection connection = (HttpURLConnection) new URL(qrUrl).openConnection();
			try
			{
				final InputStream in = connection.getInputStream();
				try
				{
					return BitmapFactory.decodeStream(in);
				}
				finally
				{
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			log.logError("loadQRImage failed", e);
			return null;
		}
	}

	/** Phone numbers the server knows for the user, from the login. */
	public List<PhoneNumber> getSecondFactors()
	{
		return secondFactors;
	}

	/** The activation code typed from the SMS, or null before one is typed. */
	public String getSmsActivationCode()
	{
		// isNull tells "never set" apart from a stored value, so the getter can return null
		// instead of decrypting.
		return smsActivationCode.isNull() ? null : smsActivationCode.getDecryptedValue();
	}

	public void setSmsActivationCode(String code)
	{
		smsActivationCode.setValue(code);
	}

	@Override
	public void setListener(ClientListener l)
	{
		// A deactivated model ignores the new listener and keeps the current one.
		if (isDeactivated())
		{
			log.logMessage("Attempt to register to deactivated model!" + getWorker());
			return;
		}
		listener = l;
		if (l != null)
		{
			// Replays every pending result. Entries and a second factor go to the listener only
			// when they are present, while the login, SMS and activation notifications call the
			// listener even when nothing is pending, passing null.
			notifyEntries();
			notifySecondFactor();
			notifyLogin();
			notifySms();
			notifyActivation();
		}
	}

	/**
	 * Logs the user in to start the activation; the server answers with the second factors to
	 * choose from, the challenge of the one second factor, or at once with the phone numbers.
	 */
	@Override
	public void execute(String userName, String password)
	{
		isCanceled();
		// Read here on the caller's thread, so the value is fixed when execute is called rather
		// than when the action runs.
		final boolean firstUser = isFirstUser();
		new AuthAction("StartActivationAction", getServerReporter())
		{
			@Override
			protected void call(ApiSession session, AuthCallback callback)
			{
				// The anonymous action supplies only the server call; the answers are handled by
				// the shared callback in AuthAction.perform.
				session.startActivation(getApp().getWorker(), userName, password, firstUser, callback);
			}
		}.start();
	}

	/**
	 * Continues the login with the second factor the user chose.
	 */
	public void selectSecondFactor(AuthToken token)
	{
		// The chosen token is turned into its type on the caller's thread, before the action
		// starts.
		final SecondFactorType type = toSecondFactorType(token);
		new AuthAction("SelectSecondFactorAction", getServerReporter())
		{
			@Override
			protected void call(ApiSession session, AuthCallback callback)
			{
				session.selectSecondFactor(getApp().getWorker(), type, callback);
			}
		}.start();
	}

	/**
	 * Sends the user's answer to the second factor challenge.
	 */
	public void sendSecondFactor(final SecondFactorType type, final String response)
	{
		new SendSecondFactorAction(getServerReporter(), type, response).start();
	}

	/**
	 * Sends the phone that is to get the SMS with the activation code.
	 */
	public void sendSms(PhoneNumber phoneNumber)
	{
		new SendSmsAction(getServerReporter(), phoneNumber).start();
	}

	/**
	 * Activates the key under the PIN; the SMS activation code goes along when one was typed.
	 */
	@Override
	public void executeAsync(String pin, String activationCode)
	{
		// An explicit activation code takes precedence; otherwise the code set through
		// setSmsActivationCode is used, which may be null.
		new ActivateAction(getServerReporter(), pin, activationCode != null ? activationCode : getSmsActivationCode()).start();
	}

	private static AuthToken toAuthToken(SecondFactorType type)
	{
		// Builds the token from the type's version string alone, with an empty parameter map.
		return AuthToken.parse(type.getVersion(), Collections.<String, String>emptyMap());
	}

	/**
	 * "5.2a" is token 5, subtype 2 and suffix "a"; a token without subtype is just its number.
	 */
	private static SecondFactorType toSecondFactorType(AuthToken token)
	{
		// A subtype of zero or less drops both the subtype and the suffix, so token 7 gives "7"
		// even when it has a suffix.
		final String version = token.getTokenSubtype() > 0
				? token.getToken() + "." + token.getTokenSubtype() + token.getSuffix()
				: Integer.toString(token.getToken());
		return SecondFactorType.fromVersion(version);
	}

	private static List<PhoneNumber> toPhoneNumbers(ArrayList<OrderType> phones)
	{
		final List<PhoneNumber> list = new ArrayList<PhoneNumber>();
		// Null phones give an empty list, which keeps secondFactors non-null.
		if (phones != null)
		{
			for (OrderType phone : phones)
				list.add(new PhoneNumber(phone.getNumber(), phone.getCountryCode(),
						PhoneNumber.PhoneType.fromApiType(phone.getType())));
		}
		return list;
	}

	// -------------------------------------------------------------------- notifications

	private void notifyEntries()
	{
		final ClientListener current = listener;
		// The list is taken before the listener is checked; without a listener it is put back with
		// compareAndSet, which leaves in place a newer list set in the meantime.
		final ArrayList<AuthToken> list = entries.getAndSet(null);
		if (current != null && list != null)
			current.onEntries(list);
		else if (list != null)
			entries.compareAndSet(null, list);
	}

	private void notifySecondFactor()
	{
		final ClientListener current = listener;
		final SecondFactorResult result = secondFactorResult.getAndSet(null);
		if (current != null && result != null)
			current.onSecondFactor(result.getType(), result.getChallenge(), result.getImage(), result.getUrl());
		else if (result != null)
			secondFactorResult.compareAndSet(null, result);
	}

	private void notifyLogin()
	{
		final ClientListener current = listener;
		// getAndSet passes null when nothing is pending; without a listener the result is left
		// stored for setListener to deliver.
		if (current != null)
			current.onStartResult(loginResult.getAndSet(null));
		else if (loginResult.get() != null)
			log.log("notifyLoginResult notification skipped due to missing listener." + getWorker(), true);
	}

	private void notifySms()
	{
		final ClientListener current = listener;
		if (current != null)
			current.onSmsResult(smsResult.getAndSet(null));
		else if (smsResult.get() != null)
			log.log("notifySmsResult notification skipped due to missing listener." + getWorker(), true);
	}

	private void notifyActivation()
	{
		final ClientListener current = listener;
		if (current != null)
			current.onFinishResult(activationResult.getAndSet(null));
		else if (activationResult.get() != null)
			log.log("notifyActivationResult notification skipped due to missing listener." + getWorker(), true);
	}

	// -------------------------------------------------------------------- actions

	/**
	 * A login step: the server answers with the second factor types, one second factor, the phone
	 * numbers when the login is done, or an error.
	 */
	private abstract class AuthAction extends ActionThread
	{
		/**
		 * Chooses which notify method the notifier runs, because one AuthAction can end in
		 * entries, a second factor or a login result.
		 */
		private Runnable	m_notify;

		AuthAction(String name, ApiSession session)
		{
			super(name, session);
		}

		protected abstract void call(ApiSession session, AuthCallback callback);

		@Override
		protected NamedRunnable createNotifier()
		{
			// Copied into a final local, so a notifier already created keeps its notify step when
			// a later deliver changes the field.
			final Runnable notify = m_notify;
			return new NamedRunnable(getName() + " notify")
			{
				@Override
				public void run()
				{
					notify.run();
				}
			};
		}

		private void deliver(Runnable notify)
		{
			m_notify = notify;
			notifyListener();
		}

		private void secondFactor(SecondFactorType type, String challenge, String url)
		{
			// The type is stored before the result is published, so a sendSecondFactor with a null
			// type that follows this notification uses this type.
			secondFactorType = type;
			secondFactorResult.set(createSecondFactor(type, challenge, url));
			deliver(new Runnable()
			{
				@Override
				public void run()
				{
					notifySecondFactor();
				}
			});
		}

		@Override
		protected void perform(ApiSession session)
		{
			call(session, new AuthCallback()
			{
				@Override
				public void onSecondFactorTypes(ArrayList<SecondFactorType> types)
				{
					log.log("***" + getName() + " second factor types=" + types, true);
					final ArrayList<AuthToken> tokens = new ArrayList<AuthToken>();
					// Each type is converted back to an AuthToken in the order received, for the
					// listener's onEntries.
					for (SecondFactorType type : types)
						tokens.add(toAuthToken(type));
					entries.set(tokens);
					deliver(new Runnable()
					{
						@Override
						public void run()
						{
							notifyEntries();
						}
					});
				}

				@Override
				public void onHasDynamicAuthenticator(boolean hasDynamicAuthenticator)
				{
					// Callbacks without a challenge map to a fixed type with a null challenge and
					// a null URL; the bingo callback passes its image URL, and onChallenge passes
					// the server's own type.
					secondFactor(SecondFactorType.IBTK, null, null);
				}

				@Override
				public void onBingoChallenge(boolean hasDynamicAuthenticator, String challenge, String imageUrl)
				{
					secondFactor(SecondFactorType.BINGO, challenge, imageUrl);
				}

				@Override
				public void onAlpineHasDynamicAuthenticator(boolean hasDynamicAuthenticator)
				{
					secondFactor(SecondFactorType.SWTK, null, null);
				}

				@Override
				public void onChallenge(boolean hasDynamicAuthenticator, String challenge, SecondFactorType type)
				{
					secondFactor(type, challenge, null);
				}

				@Override
				public void onSmsHasDynamicAuthenticator(boolean hasDynamicAuthenticator)
				{
					secondFactor(SecondFactorType.SMS, null, null);
				}

				@Override
				public void onPhoneNumbers(ArrayList<OrderType> phones)
				{
					log.log("***" + getName() + " success", true);
					// The phone numbers are stored before the success result, so a listener that
					// reads getSecondFactors when it is notified finds them.
					secondFactors = toPhoneNumbers(phones);
					loginResult.set(new ActionResult());
					deliver(new Runnable()
					{
						@Override
						public void run()
						{
							notifyLogin();
						}
					});
				}

				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***" + getName() + " fail: " + errorCode);
					// A failed login leaves secondFactors unchanged.
					loginResult.set(new ActionResult(errorCode));
					deliver(new Runnable()
					{
						@Override
						public void run()
						{
							notifyLogin();
						}
					});
				}
			});
		}
	}

	private class SendSecondFactorAction extends ActionThread
	{
		private final SecondFactorType	type;
		private final SecureString		response;

		SendSecondFactorAction(ApiSession session, SecondFactorType type, String response)
		{
			super("SendSecondFactorAction", session);
			// A null type falls back to the factor the server last asked for.
			this.type = type != null ? type : secondFactorType;
			// The response stays in a SecureString until perform decrypts it for the server call.
			this.response = new SecureString(response);
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			// The answer goes to the same loginResult slot as the login itself, so the listener
			// gets it through onStartResult.
			return new NamedRunnable("SendSecondFactorAction notify")
			{
				@Override
				public void run()
				{
					notifyLogin();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.sendSecondFactor(getApp().getWorker(), response.getDecryptedValue(), type, new SecondFactorCallback()
			{
				@Override
				public void onPhoneNumbers(ArrayList<OrderType> phones)
				{
					log.log("***sendSecondFactor() success", true);
					// The numbers are stored before complete publishes the success result, as in
					// the login path.
					secondFactors = toPhoneNumbers(phones);
					complete(new ActionResult());
				}

				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***sendSecondFactor() fail: " + errorCode);
					complete(new ActionResult(errorCode));
				}

				private void complete(ActionResult result)
				{
					loginResult.set(result);
					notifyListener();
				}
			});
		}
	}

	private class SendSmsAction extends ActionThread
	{
		private final PhoneNumber	phoneNumber;

		SendSmsAction(ApiSession session, PhoneNumber phoneNumber)
		{
			super("SendSmsAction", session);
			this.phoneNumber = phoneNumber;
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("SendSmsAction notify")
			{
				@Override
				public void run()
				{
					notifySms();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.sendCellPhone(getApp().getWorker(), phoneNumber.getNumber(), phoneNumber.getType().getApiType(),
					phoneNumber.getLocale(), new CellPhoneCallback()
			{
				@Override
				public void onStatus(boolean confirmationReq, boolean sameVersion, String phoneNumberChange)
				{
					// A false sameVersion marks the login as broken; a null phoneNumberChange
					// falls back to the number that was sent.
					log.log("***sendCellPhone() success confirmationReq=" + confirmationReq + "; sameVersion=" + sameVersion, true);
					// The server may report the number in the form it stored.
					complete(new SmsResult(!sameVersion, phoneNumberChange != null ? phoneNumberChange : phoneNumber.getNumber()));
				}

				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***sendCellPhone() fail: " + errorCode);
					// The failure form carries only the error code.
					complete(new SmsResult(errorCode));
				}

				private void complete(SmsResult result)
				{
					smsResult.set(result);
					notifyListener();
				}
			});
		}
	}

	private class ActivateAction extends ActionThread
	{
		private final SecureString	pin;
		private final SecureString	activationCode;

		ActivateAction(ApiSession session, String pin, String activationCode)
		{
			super("ActivateAction", session);
			// A null activation code becomes an empty SecureString, which perform turns back into
			// null through isNull.
			this.pin = new SecureString(pin);
			this.activationCode = new SecureString(activationCode);
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("ActivateAction notify")
			{
				@Override
				public void run()
				{
					notifyActivation();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.activate(getApp().getWorker(), pin.getDecryptedValue(),
					activationCode.isNull() ? null : activationCode.getDecryptedValue(), new DebitCardCallback()
			{
				@Override
				public void onResult(boolean b)
				{
					log.log("***activate() success", true);
					complete(new ActionResult());
				}

				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***activate() fail: " + errorCode);
					complete(new ActionResult(errorCode));
				}

				private void complete(ActionResult result)
				{
					// notifyActivation takes this result when the notifier runs, or leaves it
					// stored while no listener is set.
					activationResult.set(result);
					notifyListener();
				}
			});
		}
	}
}
