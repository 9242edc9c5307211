/*
 * Dialog that shows a BulletinDetailsFragment as its single content fragment. Once the view exists
 * it marks the fragment as on screen, so bulletins get marked read, and registers itself as the
 * fragment's dismiss target, so the Done button on the last bulletin closes the dialog.
 */
package atws.activity.bulletin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.SingleFragmentDialog;
import atws.shared.ui.Dismissible;

/**
 * Dialog that hosts a BulletinDetailsFragment.
 */
public class BulletinFragmentDialog extends SingleFragmentDialog implements Dismissible {

    @Override
    protected Fragment createFragment(FragmentManager fragmentManager) {
        return new BulletinDetailsFragment();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After the base class builds the view, the hosted fragment is cast to
        // BulletinDetailsFragment, which relies on createFragment having returned one.
        View result = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        ((BulletinDetailsFragment) fragment()).onScreen(true);
        ((BulletinDetailsFragment) fragment()).dismissListener(this);
        return result;
    }

    @Override
    protected String logPrefix() {
        return "Bulletins Fragment";
    }

}
