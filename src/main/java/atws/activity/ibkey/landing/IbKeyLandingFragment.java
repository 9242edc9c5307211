/*
 * Builds the landing view with three tappable panels for read-only, two-factor and migrate, and
 * forwards each tap to a Listener set by the owning controller. Whether the read-only panel
 * appears is read from the arguments made by createBundle, so those arguments must be set before
 * the view is created. Descriptions and the migrate title are filled from string templates
 * formatted with the ${keyApp} argument. Taps that arrive before a listener is set are dropped.
 */
package atws.activity.ibkey.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;

public class IbKeyLandingFragment extends IbKeyBaseFragment
{
  /**
   * Key shared by createBundle and onCreateViewGuarded; both must use it for the read-only flag to
   * round-trip.
   */
  private static final String BYPASS_2FACTOR_USE_RO = "bypass2FactorUseRo";
  private Listener   m_listener;

  interface Listener // Is expected to be implemented by controller
  {
    void onTwoFactorClicked();
    void onMigrateClicked();
    void onReadOnlyClicked();
  }

  public void setOnIbKeyLandingFragmentListener( Listener listener )
  {
    m_listener = listener;
  }

  public static Bundle createBundle( boolean $bypass2FactorUseRO )
  {
    Bundle b = new Bundle();
    b.putBoolean( BYPASS_2FACTOR_USE_RO, $bypass2FactorUseRO );
    return b;
  }

  @Override
  protected View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle state )
  {
    View v = inflater.inflate( R.layout.ibkey_landing_fragment, container, false );

    // Two factor - description.
    {
      TextView descriptionTextView = (TextView) v.findViewById( R.id.descriptionTextViews );
      descriptionTextView.setText( AppResources.formatString( R.string.IBKEY_LANDING_DESCRIPTION, "${keyApp}" ) );
    }

    // Read-only
    {
      // getBoolean yields false for a missing key, so arguments not made by createBundle hide the
      // read-only panel; getArguments itself must not be null here.
      boolean bypass2FactorUseRo = getArguments().getBoolean( BYPASS_2FACTOR_USE_RO );
      View readOnlyPanel = v.findViewById( R.id.readOnlyPanel );
      if ( bypass2FactorUseRo ) {
        readOnlyPanel.setOnClickListener( new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
            // The null check drops taps made before the controller registers itself.
            if ( m_listener != null ) {
              m_listener.onReadOnlyClicked();
            }
          }
        } );
      } else {
        // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
        readOnlyPanel.setVisibility( View.GONE );
      }
    }

    // Two factor
    {
      View twoFactorPanel = v.findViewById( R.id.twoFactorPanel );
      twoFactorPanel.setOnClickListener( new View.OnClickListener()
      {
        @Override public void onClick( View v )
        {
          if( m_listener != null ) {
            m_listener.onTwoFactorClicked();
          }
        }
      } );
    }

    // Migrate
    View migratePanel = v.findViewById( R.id.migratePanel );
    migratePanel.setOnClickListener( new View.OnClickListener()
    {
      @Override public void onClick( View v )
      {
        if( m_listener != null ) {
          m_listener.onMigrateClicked();
        }
      }
    } );

    // Migrate - description
    {
      TextView migrateTitleTextView = (TextView) migratePanel.findViewById( R.id.migrateTitleTextView );
      migrateTitleTextView.setText( AppResources.formatString( R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}" ) );

      TextView migrateDescriptionTextView = (TextView) migratePanel.findViewById( R.id.migrateDescriptionTextView );
      migrateDescriptionTextView.setText( AppResources.formatString( R.string.IBKEY_LANDING_MIGRATE_DESCRIPTION, "${keyApp}" ) );

    }
    return v;
  }
}
