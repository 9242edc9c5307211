/*
 * Shows a feature-intro dialog about chart technical indicators: the constructor sets the title, a
 * message formatted with the literal ${mobileTws} argument and an OK button with no listener, then
 * displays itself, so creating one is enough to show it.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.R;
import atws.shared.dialogs.FeatureIntroDialog;
import atws.shared.localization.AppResources;

public class TechnicalIndicatorsDialog extends FeatureIntroDialog {

    public TechnicalIndicatorsDialog( Activity parent ) {
        super( parent, 67, false, false, AppResources.getString( R.string.CHART_TECHNICAL_INDICATORS ) );
        setMessage( AppResources.getFormattedString( R.string.CHART_STUDIES_INVITE_MSG, "${mobileTws}" ) );
        setPositiveButton( AppResources.getString( R.string.OK ), null );
        showAndStyle();
    }
}
