/*
 * Shows the success result screen in the deposit-check flow, reusing the IbKeyCheckDetailsFragment
 * base with its own layout and the shared success image.
 */
package atws.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import atws.activity.ibkey.IbKeyAlertFragment;
import atws.app.R;

public class IbKeyCheckAcceptedFragment extends IbKeyCheckDetailsFragment
{
    /**
     * Takes no arguments bundle, unlike the debug fragment.
     */
    public static IbKeyCheckAcceptedFragment createFragment()
    {
        return new IbKeyCheckAcceptedFragment();
    }

    @Override
    protected View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.ibkey_check_accepted_fragment, container, false );

        ImageView resultImageView = (ImageView) rootView.findViewById( R.id.resultImageView );
        resultImageView.setImageResource( IbKeyAlertFragment.successImage() );

        View btn = rootView.findViewById( R.id.doneButton );
        btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Done hands off to the activity's back handling rather than closing the screen
                // directly.
                getActivity().onBackPressed();
            }
        } );
        return rootView;
    }
}
