/*
 * Inflates the plain alert layout for the IbKeyAlertFragment base and gives it the view ids of
 * that layout's title, content, note, image and both buttons.
 */
package atws.activity.ibkey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

/**
 * The alert screen of the key flows, in the plain alert layout.
 */
public class IbKeySimpleAlertFragment extends IbKeyAlertFragment {

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ibkey_alert_fragment, container, false);
    }

    @Override
    protected int getContentTvId() {
        return R.id.alert_content;
    }

    @Override
    protected int getNoteTvId() {
        return R.id.alert_note;
    }

    @Override
    protected int getTitleTvId() {
        return R.id.alert_title;
    }

    @Override
    protected int getPositiveBtnId() {
        return R.id.alert_positive_button;
    }

    @Override
    protected int getNegativeBtnId() {
        return R.id.alert_negative_button;
    }

    @Override
    protected int getAlertIvId() {
        return R.id.alert_image;
    }
}
