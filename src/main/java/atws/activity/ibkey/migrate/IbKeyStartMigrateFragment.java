/*
 * Shows the migration intro text and two buttons, forwarding taps to the Listener that the
 * controller registers: migrate leads to the PIN screen and dismiss to the fallback path. The
 * description comes from a string resource passed through TextTemplates.expandTemplates before
 * display.
 */
package atws.activity.ibkey.migrate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.localization.AppResources;

import text.TextTemplates;

public class IbKeyStartMigrateFragment extends IbKeyBaseFragment
{
  interface Listener
  {
    void onMigrateButtonClicked();
    void onDismissClicked();
  }

  private Listener m_listener;

  /**
   * Empty override, so nothing runs here at creation.
   */
  @Override protected void onCreateGuarded( Bundle savedInstanceState )
  {
  }

  public void setOnIbKeyStartMigrateFragmentListener( final Listener listener )
  {
    m_listener = listener;
  }

  @Override protected View onCreateViewGuarded( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    View v = inflater.inflate( R.layout.ibkey_start_migrate_fragment, container, false );

    // Setup label providing description how to migrate
    TextView description = (TextView) v.findViewById( R.id.description);
    description.setText( TextTemplates.expandTemplates( AppResources.getString( R.string.IBKEY_MIGRATE_TEXT ) ) );

    View firstButton = v.findViewById( R.id.migrateButton);
    firstButton.setOnClickListener( new View.OnClickListener()
    {
      @Override public void onClick( View v )
      {
        // Taps before the listener is set are ignored; the controller sets it in its constructor
        // on a first start and again after re-creation.
        if( m_listener != null ) {
          m_listener.onMigrateButtonClicked();
        }
      }
    } );

    View dismissButton = v.findViewById( R.id.dismissButton);
    dismissButton.setOnClickListener( new View.OnClickListener()
    {
      @Override public void onClick( View v )
      {
        if( m_listener != null ) {
          m_listener.onDismissClicked();
        }
      }
    } );

    return v;
  }

}
