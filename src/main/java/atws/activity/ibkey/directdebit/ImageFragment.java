/*
 * Keeps up to eight check images in memory, keyed by a long id, and evicts the least recently used
 * one when a new id is added to a full cache. Two maps work together: m_idMap finds an image by
 * id, and m_numberMap orders ids by a use counter stored in each image's number field. Reading
 * through getCheckImages and writing through addCheckImages both stamp the image with the next
 * counter value, which moves it to the end of that order. onDestroy empties both maps.
 */
package atws.activity.ibkey.directdebit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.LongSparseArray;
import android.util.SparseLongArray;

public class ImageFragment extends Fragment {
    private final int m_capacity = 8;
    /**
     * Starts at the lowest int so the counter can rise across the whole int range; it only
     * increases, so each new stamp is the largest key in m_numberMap.
     */
    private int m_number = Integer.MIN_VALUE;
    // maps id to CheckImage
    LongSparseArray<CheckImage> m_idMap;
    // keeps order: maps imageNumber to id
    SparseLongArray m_numberMap;

    public static class CheckImage implements Parcelable {
        private final byte[] imageBytes;
        private final byte[] altBytes;

        /**
         * Recency stamp set by the fragment; it is not written to the parcel, so an unparcelled
         * image holds 0 until addCheckImages stamps it.
         */
        private int number;

        public Bitmap getBitmap() {
            return decode(imageBytes);
        }

        private Bitmap decode(byte[] bytes) {
            return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByteArray(imageBytes);
            dest.writeByteArray(altBytes);
        }

        public CheckImage(byte[] imageBytes, byte[] altBytes) {
            this.imageBytes = imageBytes;
            this.altBytes = altBytes;
        }

        private CheckImage(Parcel source) {
            imageBytes = source.createByteArray();
            altBytes = source.createByteArray();
        }

        public static final Parcelable.Creator<CheckImage> CREATOR = new Parcelable.Creator<CheckImage>() {
            @Override
            public CheckImage createFromParcel(Parcel source) {
                return new CheckImage(source);
            }

            @Override
            public CheckImage[] newArray(int size) {
                return new CheckImage[size];
            }
        };
    }

    public ImageFragment() {
        m_idMap = new LongSparseArray<>(m_capacity);
        m_numberMap = new SparseLongArray(m_capacity);
    }

    @Override
    public void onDestroy() {
        m_idMap.clear();
        m_numberMap.clear();
        super.onDestroy();
    }

    public CheckImage getCheckImages(long id) {
        CheckImage ii = m_idMap.get(id);
        if (ii != null) {
            m_numberMap.delete(ii.number);
            // Refreshes recency: the old stamp is removed and a new, largest one appended, so this
            // id moves to the end of the eviction order.
            ii.number = m_number++;
            m_numberMap.append(ii.number, id);
        }
        return ii;
    }

    public void addCheckImages(CheckImage ii, long id) {
        ii.number = m_number++;
        CheckImage old = m_idMap.get(id);
        // Re-adding an existing id only replaces its image and drops its old stamp, so nothing is
        // evicted.
        if (old != null) {
            m_numberMap.delete(old.number);
        } else if (m_numberMap.size() >= m_capacity) {
            long kkey = m_numberMap.valueAt(0);
            m_numberMap.removeAt(0);
            m_idMap.delete(kkey);
        }
        m_numberMap.append(ii.number, id);
        m_idMap.put(id, ii);
    }
}
