/*
 * Serves the cards screen by listing the stored debit cards and merchants from the server
 * reporter's local storage. It also runs a background merchant refresh whose outcome is held until
 * a listener is attached. Merchants are cached in a list that is cleared when a refresh reports a
 * change, so the next getMerchants call rebuilds it. setResult first lets the base class flush its
 * pending card results, then flushes the pending merchant result.
 */
package atws.ibkey.debitcard;

import AlvoVik.AccountInfo;
import AlvoVik.DebitCardMerchant;

import java.util.ArrayList;

import com.connection.util.AppLog;
import com.ib.ibkey.model.ModelProvider;

/**
 * Cards actions
 */
public class CardsAction extends DebitCardActionBase<CardsAction.CardsListener> {

    @Override
    protected String getModelName() {
        return cardsTag;
    }

    public static String cardsTag = registerId("CRD");
    /**
     * When true and exactly one card is stored, getCards pads the list to 30 entries built from
     * that card.
     */
    public static boolean expandSingleCard = false;
    /**
     * Holds the last refresh outcome until notifyUpdateMerchantsResult hands it to a listener and
     * clears it.
     */
    private UpdateMerchantsAction.UpdateMerchantsResult pendingUpdateResult;
    private ArrayList<Merchant> merchants;

    public CardsAction(ModelProvider provider, String name) {
        super(provider, name);
    }

    @Override
    public void setResult(CardsListener result) {
        super.setResult(result);
        if (result != null) {
            notifyUpdateMerchantsResult();
        }
    }

    public static interface CardsListener extends ResultListener {
        void onUpdateMerchantsResult(final UpdateMerchantsAction.UpdateMerchantsResult result);

    }

    public DebitCard[] getCards() {
        final ArrayList<AccountInfo> cards = getServerReporter().getStoredDebitCards2(AppLog.isTrace(), getStorage());
        final DebitCard[] arrayCards;
        // A null list from storage gives an empty array rather than null.
        if (cards != null) {
            // Example: one stored card numbered 1234 yields 1234 followed by 1234@1 to 1234@29,
            // each copying the original card's enabled flag.
            if (cards.size() == 1 && expandSingleCard) {
                final DebitCard card = new DebitCard(cards.get(0));
                arrayCards = new DebitCard[30];
                arrayCards[0] = card;
                for (int i = 1; i < arrayCards.length; i++) {
                    arrayCards[i] = new DebitCard(card.getNumber() + "@"+ i, card.isEnabled());
                }
            } else {

                arrayCards = new DebitCard[cards.size()];
                for (int i = 0; i < arrayCards.length; i++) {
                    arrayCards[i] = new DebitCard(cards.get(i));
                }
            }
        } else {
            arrayCards = new DebitCard[0];
        }
        return arrayCards;
    }

    public ArrayList<Merchant> getMerchants() {
        if (merchants == null) {
            final ArrayList<DebitCardMerchant> list =
                    getServerReporter().getDcMerchantsLocal(AppLog.isTrace(), getStorage());

            if (list != null) {
                // Two passes put every standard merchant first and every other merchant after,
                // with each group keeping the stored order.
                merchants = new ArrayList<Merchant>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    final DebitCardMerchant item = list.get(i);
                    if (item.standard) {
                        merchants.add(new Merchant(item));
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    final DebitCardMerchant item = list.get(i);
                    if (!item.standard) {
                        merchants.add(new Merchant(item));
                    }
                }
            } else {
                merchants = new ArrayList<Merchant>(0);
            }
        }
        return merchants;
    }

    private void notifyUpdateMerchantsResult() {
        final CardsListener l = getResult();
        if (l != null) {
            // Any attached listener is called even when nothing is pending, so it can receive
            // null.
            l.onUpdateMerchantsResult(pendingUpdateResult);
            pendingUpdateResult = null;
        } else if (pendingUpdateResult != null) {
            log.logWithFlag("notifyUpdateMerchantsResult notification is skipped due to missing listener" +
                    getWorker(), true);
        }
    }

    public void updateMerchants() {
        isCanceled();
        new UpdateMerchantsAction(getServerReporter(), getModelName(),
                new UpdateMerchantsAction.UpdateMerchantsCallback() {
            @Override
            public void onResult(UpdateMerchantsAction.UpdateMerchantsResult result) {
                pendingUpdateResult = result;
                // The cache is dropped only on a reported change, so the existing list is kept
                // when the refresh found nothing new or ended in an error.
                if (pendingUpdateResult.isUpdated()) {
                    merchants = null;
                }
                notifyUpdateMerchantsResult();
            }
        }).start();
    }

}
