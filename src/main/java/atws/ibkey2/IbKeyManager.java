/*
 * Acts as the app's single shared model provider, supplying its configuration and activation
 * model. It caches one session object each for cards, purchases, preauthorization and balance
 * checks. Each getter reuses the cached session when it matches the requested worker name;
 * otherwise it builds a new one that replaces the cache, so only the most recently requested
 * worker of each kind is kept. Static helpers build and start the challenge and setup activities.
 */
package atws.ibkey2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import app.core.AppLog;

import atws.ibkey.check.CheckModel;
import atws.ibkey.debitcard.CardsAction;
import atws.ibkey.debitcard.PurchaseAction;
import atws.directdebit.DirectDebitManager;
import atws.ibkey.bingo.BingoTransactionItem;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;

import com.ib.ibkey.ParamBuilder;
import com.ib.ibkey.model.ActivationModel;
import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.ModelProvider;

/**
 * Holds actions with IBKey library
 */
public class IbKeyManager extends ModelProvider {

    private final static Object lock = new Object();
    /**
     * Created once under the lock; later calls return the same instance whatever Resources they
     * pass.
     */
    private static volatile IbKeyManager instance;

    private CardsAction cardAction;
    private PurchaseAction purchaseAction;
    private DirectDebitManager preauthSession;
    private CheckModel balanceSession;

    public IbKeyManager(Resources resources) {
        super(resources);
    }

    public static IbKeyManager getInstance(Resources resources) {
        // Unsynchronized fast path; the field is volatile, so a non-null read sees a fully
        // constructed manager.
        if (instance != null) {
            return instance;
        } else {
            synchronized(lock) {
                // Checked again under the lock because another thread may have created the
                // instance after the first check.
                if (instance == null) {
                    instance = new IbKeyManager(resources);
                }
            }
        }
        return instance;
    }

    @Override
    protected ParamBuilder createConfig(Resources resources) {
       // Configuration hook of ModelProvider; this provider supplies an IbKeyPinValidator built
       // from the same resources.
       return new IbKeyPinValidator(resources);
    }

    @Override
    protected ActivationModel createModel(ModelProvider provider, String name) {
        return new BingoTransactionItem(provider, name);
    }

    public CardsAction getCardAction(String worker) {
        // Example: after getCardAction with A, another call with A returns the same object, while
        // a call with B builds a new one and drops A's.
        CardsAction session = reuseIfValid(cardAction, worker);
        if (session == null) {
            session = new CardsAction(this, worker);
            cardAction = session;
        }
        return session;
    }

    public PurchaseAction getPurchaseAction(String worker) {
        PurchaseAction session = reuseIfValid(purchaseAction, worker);
        if (session == null) {
            session = new PurchaseAction(this, worker);
            purchaseAction = session;
        }
        return session;
    }

    public DirectDebitManager getPreauthSession(String worker) {
        DirectDebitManager session = reuseIfValid(preauthSession, worker);
        if (session == null) {
            session = new DirectDebitManager(this, worker);
            preauthSession = session;
        }
        return session;
    }

    public CheckModel getBalanceSession(String worker) {
        CheckModel session = reuseIfValid(balanceSession, worker);
        if (session == null) {
            session = new CheckModel(this, worker);
            balanceSession = session;
        }
        return session;
    }

    private <T extends IbKeyModel> T reuseIfValid(T session, String worker) {
        // A null session, or one whose name does not match the worker, yields null, which tells
        // the caller to create a new session.
        return session != null && session.matchesName(worker) ? session : null;
    }

    /**
     * Start displaying relevant IBKEY challenges authentication dialog.
     */
    public static void startIbKeyChallenge(final Context context) {
        // With a null challenge no extras are added; a null intent means the package context was
        // not found, so nothing starts.
        final Intent intent = createChallengeIntent(null, false, null,false, context);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Creates the challenge activity call
     * @param challenge - challenge
     * @param context - context
     * @return challenge activity call object, or null if the package context is not available
     */
    public static Intent createChallengeIntent(String challenge, boolean multipleSecondFactor, String verifier, boolean readOnly, Context context) {
        Intent intent = null;
        try {
            // The activity is addressed inside the package named by UiUtils.appPackage; a
            // NameNotFoundException is logged and leaves the intent null.
            intent = new Intent(context.createPackageContext(UiUtils.appPackage, 0),
                    Providers.getNavigation().getChallengeActivity());
            // The verifier, second-factor and read-only extras are added only with a non-empty
            // challenge; otherwise those arguments are ignored.
            if (AppLog.isNotEmpty(challenge)) {
                intent.putExtra("atws.auth.challenge", challenge);
                intent.putExtra("atws.auth.verifier", verifier);
                intent.putExtra("atws.auth.multiplesecondfactor", multipleSecondFactor);
                intent.putExtra("atws.form.login.ro", readOnly);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logWithFlag("Couldn't open showIbKeyChallengeAuthenticate " + e.getMessage(),true);
        }
        return intent;
    }

    /**
     * Starts the setup activity
     *
     * @param ctx - context
     */
    public static void startIbKeySetup(Context ctx) {
        ctx.startActivity(new Intent(ctx, Providers.getNavigation().getSetupActivity()));
    }
}
