/*
 * Activation model whose second factor is a Bingo challenge with a QR image loaded from the given
 * URL. The result is always tagged BINGO, whatever type is passed. The URL is kept alongside the
 * loaded bitmap.
 */
package atws.ibkey.bingo;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.ibkey.model.ActivationModel;
import com.ib.ibkey.model.ModelProvider;

/**
 * Activation model for the Bingo stage.
 */
public class BingoTransactionItem extends ActivationModel {
    public BingoTransactionItem(ModelProvider provider, String mobileNumber) {
        super(provider, mobileNumber);
    }

    @Override
    protected SecondFactorResult createSecondFactor(SecondFactorType type, String challenge, String qrUrl) {
        Bitmap img = loadQRImage(qrUrl);
        return new SecondFactorResult(SecondFactorType.BINGO, challenge, img, qrUrl);
    }
}
