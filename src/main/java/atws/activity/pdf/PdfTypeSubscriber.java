/*
 * Base for listeners of PDF data that names the message types it wants. isSubscribed tests a type
 * against that set, and subclasses handle updates and errors for those types.
 */
package atws.activity.pdf;

import messages.MessageProxy;

import pdf.PdfTypeKeys;
import pdf.QuoteData;
import pdf.StrategyResults;

import java.util.HashSet;
import java.util.Set;

public abstract class PdfTypeSubscriber {
    public static String typeA = QuoteData.TYPE,
            typeB = "PU",
            typeC = "PM_PC",
            typeD = StrategyResults.TYPE,
            typeE = PdfTypeKeys.TYPE,
            typeF = "PP";

    /**
     * A set, so duplicate types in the constructor's array are stored once.
     */
    private final Set<String> subscribedTypes = new HashSet<String>();

    public PdfTypeSubscriber(String[] typesToSubscribe) {
        for (String t : typesToSubscribe) {
            subscribedTypes.add(t);
        }
    }

    public final boolean isSubscribed(String pdfType) {
        return subscribedTypes.contains(pdfType);
    }

    public abstract void onUpdate(String type);

    public abstract void onError(String type, String errorMessage, Integer reqId, boolean locallyGenerated, MessageProxy proxy);
}
