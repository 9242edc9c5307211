/*
 * Shows the debug screen: version and identifier text, a reset button and a request-push button.
 * Clicks are forwarded to a Listener, which is the controller. Its setup values come from the
 * arguments bundle built by createFragment and are read in onCreateGuarded. Reset visibility is
 * set from outside through allowResetIbKey and can arrive before or after the view exists.
 */
package atws.activity.ibkey.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

public class IbKeyDebugFragment extends IbKeyBaseFragment
{
    private String m_version;
    private String m_identifier;
    private boolean m_allowPush;
    /**
     * May be null until the controller calls setOnIbKeyDebugFragmentListener; each click handler
     * checks it and ignores clicks while it is unset.
     */
    private Listener m_listener;
    /**
     * Not written to the arguments bundle, so after recreation the controller has to send it again
     * through allowResetIbKey.
     */
    private boolean m_allowResetIbKey;
    private View m_resetIbKeyBtn;

    interface Listener
    {
        void onVersionClick();
        void onResetIbKeyClick();
        void onRequestPushClick();
    }

    private static final String VERSION = "version";
    private static final String IDENTIFIER = "identifier";
    private static final String PUSH = "push";

    @Override
    protected CharSequence getTitleText()
    {
        return AppResources.getFormattedString( R.string.IBKEY_DEBUG_TITLE2, "${keyApp}" );
    }

    public void setOnIbKeyDebugFragmentListener( Listener listener )
    {
        m_listener = listener;
    }

    public static Bundle createBundle( int containerId, String version, String identifier, boolean allowPush )
    {
        // Starts from the base bundle so the container id is kept next to the three debug values.
        Bundle args = IbKeyBaseFragment.createBundle( containerId );
        args.putString( VERSION, version );
        args.putString( IDENTIFIER, identifier );
        args.putBoolean( PUSH, allowPush );
        return args;
    }

    public static IbKeyDebugFragment createFragment( int containerId, String version, String identifier,
            boolean allowPush )
    {
        IbKeyDebugFragment fragment = new IbKeyDebugFragment();
        fragment.setArguments( createBundle( containerId, version, identifier, allowPush ) );
        return fragment;
    }

    @Override
    protected void onCreateGuarded( Bundle savedInstanceState )
    {
        super.onCreateGuarded( savedInstanceState );
        // getArguments is non-null only for fragments made via createFragment; a bare constructor
        // would fail here.
        m_version = getArguments().getString( VERSION );
        m_identifier = getArguments().getString( IDENTIFIER );
        m_allowPush = getArguments().getBoolean( PUSH );
    }

    @Override
    protected View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.ibkey_debug_fragment, container, false );

        View versionBtn = rootView.findViewById( R.id.versionButton );
        versionBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( m_listener != null )
                    m_listener.onVersionClick();
            }
        } );
        TextView version = (TextView) versionBtn.findViewById( R.id.versionTextView );
        version.setText( m_version );

        TextView identifier = (TextView) rootView.findViewById( R.id.identifierTextView );
        identifier.setText( m_identifier );

        m_resetIbKeyBtn = rootView.findViewById( R.id.resetIbKeyButton );
        m_resetIbKeyBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( m_listener != null )
                    m_listener.onResetIbKeyClick();
            }
        } );
        // Applies a value set before the view existed; later changes go through allowResetIbKey.
        UiUtils.setVisibleOrGone( m_resetIbKeyBtn, m_allowResetIbKey );
        TextView resetIbKeyLabel = (TextView) m_resetIbKeyBtn.findViewById( R.id.resetIbKeyLabel );
        resetIbKeyLabel.setText( AppResources.getFormattedString( R.string.IBKEY_DEBUG_RESETIBKEY_LABEL,
                "${keyApp}" ) );
        TextView resetIbKeyDescription = (TextView) m_resetIbKeyBtn.findViewById( R.id.resetIbKeyDescription );
        resetIbKeyDescription.setText( AppResources.getFormattedString(
                R.string.IBKEY_DEBUG_RESETIBKEY_DESCRIPTION, "${keyApp}" ) );

        View pushBtn = rootView.findViewById( R.id.requestPushButton );
        // When push is not allowed the button is hidden and gets no click listener, so
        // onRequestPushClick is never sent.
        if ( m_allowPush )
        {
            pushBtn.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if( m_listener != null )
                        m_listener.onRequestPushClick();
                }
            } );
            TextView pushDescription = (TextView) pushBtn.findViewById( R.id.requestPushDescription );
            pushDescription.setText( AppResources.getFormattedString( R.string.IBKEY_DEBUG_REQUESTPUSH_DESCRIPTION,
                    "${keyApp}" ) );
        }
        else
        {
            pushBtn.setVisibility( View.GONE );
        }
        return rootView;
    }

    /**
     * Always stores the value; the view is touched only once onCreateViewGuarded has set
     * m_resetIbKeyBtn, otherwise the stored value is applied when the view is built.
     */
    public void allowResetIbKey( boolean allowResetIbKey )
    {
        m_allowResetIbKey = allowResetIbKey;
        if ( m_resetIbKeyBtn != null )
        {
            UiUtils.setVisibleOrGone( m_resetIbKeyBtn, allowResetIbKey );
        }
    }
}
