/*
 * Transparent, non-root host activity for the web-driven column chooser. It is started for a
 * result with a column layout's id and type, hands those extras to a WebAppColumnsChooserFragment
 * and passes back presses to the web app.
 */
package atws.activity.columnchooser;

import android.app.Activity;
import android.content.Intent;

import atws.activity.base.BackPressHandler;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.app.R;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.util.RequestCodes;

public class WebAppColumnsChooserActivity<T extends WebAppColumnsChooserSubscription> extends WebDrivenFragmentActivity<T>
{
    /** {@inheritDoc} */
    @Override protected WebDrivenFragment createFragment()
    {
        // The intent extras, the layout id and type, become the fragment's arguments and are read
        // back in locateOrCreateSubscription.
        final WebAppColumnsChooserFragment<?> frag = new WebAppColumnsChooserFragment();
        frag.setArguments( getIntent().getExtras() );
        return frag;
    }

    /** {@inheritDoc} */
    @Override public BackPressHandler.BackPressAction backPressAction()
    {
        // A back press is sent to the web app rather than closing the activity directly.
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    } //end backPressAction


    public static void startActivityForResult( final Activity ctx, final ColumnLayout layout )
    {
        final Intent in = new Intent( ctx, WebAppColumnsChooserActivity.class );

        // The keys "atws.layout_id" and "atws.layout_type" must match the ones the fragment reads.
        // The result comes back under RequestCodes.COLUMN_CHOOSER.
        in.putExtra( "atws.layout_id", layout.getLayoutId() );
        in.putExtra( "atws.layout_type", layout.getLayoutType().getTypeId() );

        ctx.startActivityForResult( in, RequestCodes.COLUMN_CHOOSER );
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    } //end customTitleLayoutId

    /** {@inheritDoc} */
    @Override public boolean isNavigationRoot()
    {
        return false;
    } //end isNavigationRoot

    @Override
    protected boolean isTransparent() {
        return true;
    }
} //end class WebAppColumnsChooserActivity
