/*
 * Decodes the debit card picture and its thumbnail from resources on first request and keeps each
 * bitmap in a field, so later calls return the same object. The disabled getters build their gray
 * copy from the enabled getter, which decodes first if needed. onDestroy drops all four
 * references, and the next call after that decodes again.
 */
package atws.activity.ibkey.debitcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.v4.app.Fragment;

import atws.app.R;

/**
 * Retained fragment without a view that keeps the debit card pictures, decoded once: the card and
 * its thumbnail, and their grayed copies for a disabled card.
 */
public class BitmapFragment extends Fragment {

    private Bitmap m_cardEnabled;
    private Bitmap m_cardDisabled;
    private Bitmap m_thumbnailEnabled;
    private Bitmap m_thumbnailDisabled;

    /**
     * Decodes only while the field is null. getResources() needs the fragment to be attached to a
     * context.
     */
    public Bitmap getCardEnabled() {
        if (m_cardEnabled == null) {
            m_cardEnabled = BitmapFactory.decodeResource(getResources(), R.drawable.ibkey_debit_card);
        }
        return m_cardEnabled;
    }

    /**
     * Goes through getCardEnabled(), so asking for the gray card first still decodes the colored
     * one and caches both.
     */
    public Bitmap getCardDisabled() {
        if (m_cardDisabled == null) {
            m_cardDisabled = toGray(getCardEnabled());
        }
        return m_cardDisabled;
    }

    public Bitmap getCardThumbnailEnabled() {
        if (m_thumbnailEnabled == null) {
            m_thumbnailEnabled = BitmapFactory.decodeResource(getResources(), R.drawable.ibkey_debit_card_thumbnail);
        }
        return m_thumbnailEnabled;
    }

    public Bitmap getCardThumbnailDisabled() {
        if (m_thumbnailDisabled == null) {
            m_thumbnailDisabled = toGray(getCardThumbnailEnabled());
        }
        return m_thumbnailDisabled;
    }

    /**
     * A copy of the picture with its colors turned to gray.
     */
    private static Bitmap toGray(Bitmap source) {
        final Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 keeps each pixel's brightness and removes its hue. The alpha row of the
        // matrix stays identity, so transparency passes through unchanged.
        matrix.setSaturation(0);
        final Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // The target has the same size as the source, so drawing at 0,0 covers it pixel for pixel.
        new Canvas(gray).drawBitmap(source, 0, 0, paint);
        return gray;
    }

    @Override
    public void onDestroy() {
        m_cardEnabled = null;
        m_cardDisabled = null;
        m_thumbnailEnabled = null;
        m_thumbnailDisabled = null;
        super.onDestroy();
    }
}
