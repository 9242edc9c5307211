/*
 * Connects the partitioned portfolio screen to its PartitionedPortfolioModel, and only allows
 * binding and subscription while the partitioned portfolio feature is enabled. When the feature is
 * off, it asks the attached activity to open the old portfolio instead of calling the base
 * behaviour. Detach and destroy both go through applyPartitionedActivity, which runs the base
 * detach and then rebuilds the model. The subscription delegate asks for the base field set plus
 * the partition field.
 */
package atws.activity.partitions;

import android.app.Activity;

import app.core.AppLog;

import ar.valsarex.ConnectionInfo;
import app.prompt.ContractSpec;
import app.control.Control;
import fields.FieldIds;
import fields.FieldSet;

import atws.activity.portfolio.BasePortfolioActivity;
import atws.activity.portfolio.PortfolioController;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyParamSubscription;

public class PartitionedPortfolioController extends PortfolioController<PartitionedPortfolioActivity, PartitionedPortfolioModel>
{
  @Override
  protected void detachActivity( PartitionedPortfolioActivity act )
  {
    // Detach and destroy share this path, so the model is rebuilt in both cases.
    applyPartitionedActivity( act );
  }

  @Override
  protected void onActivityDestroy( Activity act )
  {
    applyPartitionedActivity( (PartitionedPortfolioActivity) act );
  }

  @Override
  protected void onActivityAttached( Activity act )
  {
    // Attaching goes through the feature check in bindTableActivity instead of binding directly.
    bindTableActivity( (PartitionedPortfolioActivity) act );
  }

  public PartitionedPortfolioController( PartitionedPortfolioModel tablePresenter, BaseSubscription.SubscriptionKey key )
  {
    super( tablePresenter, key );
  }

  @Override
  protected KeyParamSubscription<PartitionedPortfolioActivity, ContractSpec, ConnectionInfo> createDelegate()
  {
    return new ExpandedRowSubscription<PartitionedPortfolioActivity>( this )
    {
      // Built on the first getFieldSet call and reused after that, so the partition field is added
      // only once.
      private FieldSet m_fieldSet = null;

      @Override
      protected FieldSet getFieldSet()
      {
        if( m_fieldSet == null ) {
          m_fieldSet = new FieldSet( super.getFieldSet() );
          m_fieldSet.add( FieldIds.PARTITION );
        }
        return m_fieldSet;
      }
    };
  }

  /**
   * Delegates to the base handler and rebuilds the partitioned model
   */
  protected void applyPartitionedActivity( PartitionedPortfolioActivity act )
  {
    // Calls super directly, because this.detachActivity is overridden to call this method and
    // would recurse without end.
    super.detachActivity( act );
    getModel().rebuild();
  }

  @Override
  protected void onSubscribed()
  {
    if( Control.getInstance().allowedFeatures().allowsPartitionedPortfolio() )
      super.onSubscribed();
    else {
      AppLog.logAlert( "subscribe() PartitionPortfolio becomes NOT allowed - restarting with old Portfolio" );
      PartitionedPortfolioActivity activity = getActivity();
      // A null activity means nothing is on screen to redirect, so the case is only logged.
      if( activity != null )
        activity.openOldPortfolio();
      else
        AppLog.logAlert( "we are in background - can not restart with old Portfolio" );
    }
  }

  @Override
  protected void bindTableActivity( PartitionedPortfolioActivity act )
  {
    if( Control.getInstance().allowedFeatures().allowsPartitionedPortfolio() ) {
      super.bindTableActivity( act );
    } else {
      AppLog.logAlert( "preBind() PartitionPortfolio becomes NOT allowed - restarting with old Portfolio" );
      act.openOldPortfolio();
    }
  }

  @Override
  protected String getLogName()
  {
    return "Partitioned Portfolio";
  }
}
