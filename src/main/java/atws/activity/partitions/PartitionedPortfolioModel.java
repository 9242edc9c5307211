/*
 * Table presenter for the partitioned portfolio. Most calls are forwarded to a
 * PartitionedPortfolioLogic, which it creates in the constructor and passes itself to. The real
 * logic subscription follows the view lifecycle: onAttach subscribes the logic and onDetach
 * unsubscribes it. The overridden subscribe and unsubscribe only refresh rows or keys. A flag
 * tracks attachment so that posting work while detached leaves a traced error in the log. Sorting
 * changes are applied only after the logic reports a snapshot. The presenter also serves as its
 * own pausable portfolio table model.
 */
package atws.activity.partitions;

import app.core.AppLog;

import app.portfolio.OrderCode;
import app.portfolio.PortfolioSorting;

import atws.activity.portfolio.PortfolioTablePresenter;
import atws.shared.activity.partitions.CashRowHost;
import atws.shared.activity.partitions.PartitionedPortfolioLogic;
import atws.shared.activity.partitions.PartitionedPortfolioRow;
import atws.shared.activity.partitions.PartitionedPortfolioRow.SectionData;
import atws.shared.activity.partitions.RowsAnimation;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;

import java.util.List;

public class PartitionedPortfolioModel extends PortfolioTablePresenter implements CashRowHost
{
  /**
   * Created once per presenter with the given colors; every row, animation and section call is
   * forwarded here.
   */
  private PartitionedPortfolioLogic m_model;
  /**
   * Stored for callers only; nothing in this class reads it.
   */
  private List<Integer> m_selectedIds;
  private boolean m_subscribed; // true if subscribed to model - needed only for debugging

  public List<Integer> getSelectedIds()
  {
    return m_selectedIds;
  }

  public void setSelectedIds( List<Integer> selectedIds )
  {
    m_selectedIds = selectedIds;
  }

  PartitionedPortfolioModel( PartitionedPortfolioAdapter adapter, int vColor, int vBackColor )
  {
    super( adapter );
    m_model = new PartitionedPortfolioLogic( this, vColor, vBackColor );
  }

  @Override
  public void onAttach() {
    // Set before the base attach runs, so anything posted during attach is not logged as an error.
    m_subscribed = true;
    super.onAttach();
    m_model.subscribe();
  }

  @Override
  public void onDetach()
  {
    // Cleared before the base detach and the logic unsubscribe, so any post made during teardown
    // is logged with a trace.
    m_subscribed = false;
    super.onDetach();
    m_model.unsubscribe();
  }

  @Override
  public void post( Runnable runnable )
  {
    // The runnable is still posted; the log entry only records the stack where a post came in
    // while detached.
    if( m_subscribed == false ) {
      AppLog.logError( "runInUIThread for un_subscribed fableModel", new Exception( "TRACE" ) );
    }
    super.post( runnable );
  }

  public void refresh4()
  {
    m_model.refresh();
  }

  void setPrivacyMode( boolean privacyMode )
  {
    m_model.setPrivacyMode( privacyMode );
  }

  @Override
  public void setListener( TableHolder tableHolder )
  {
    super.setListener( tableHolder );
    // A null holder means the table view went away, so the logic is told its listener was removed.
    if( tableHolder == null )
      m_model.onListenerRemoved();
  }

  public void setRowAnimation( int pos, PartitionedPortfolioRow row, RowsAnimation animation, boolean clearAnimation )
  {
    m_model.setRowAnimation( pos, row, animation, clearAnimation );
  }

  public void startRowAnimation( int i, PartitionedPortfolioRow row, RowsAnimation animation )
  {
    m_model.startRowAnimation( i, row, animation );
  }

  public void onSectionDataChanged( SectionData d )
  {
    m_model.onSectionDataChanged( d );
  }

  public void onSectionChanged( int sectionId )
  {
    m_model.onSectionChanged( sectionId );
  }

  public void refreshRows()
  {
    m_model.refreshRows();
  }

  public void expandCashRow()
  {
    m_model.expandCashRow();
  }

  public void collapseCashRow()
  {
    m_model.collapseCashRow();
  }

  public void updateKey( String key )
  {
    m_model.updateKey( key );
  }

  public boolean hasData()
  {
    return m_model.hasData();
  }

  public void updateColors( int vColor, int vBackColor, boolean privMode )
  {
    m_model.updateColors( vColor, vBackColor, privMode );
  }

  public void selectKey( String key )
  {
    m_model.selectKey( key );
  }

  public void setOrderCode( OrderCode orderCode )
  {
    m_model.setOrderCode( orderCode );
  }

  @Override
  public void setDetailsVisible( boolean detailsVisible )
  {
    // The listener is expected to be a PartitionedPortfolioAdapter; any other TableHolder type
    // makes this cast throw. With no listener, the call does nothing.
    final PartitionedPortfolioAdapter adapter = (PartitionedPortfolioAdapter) getListener();
    if( adapter != null )
      adapter.postViewportSync( detailsVisible );
  }

  boolean onSortingChanged( final PortfolioSorting type, boolean useAsc, boolean redraw )
  {
    // Before the snapshot arrives, the request is dropped and returns false without saving the
    // setting. Afterwards the choice is saved, applied to the logic, the shared partitioned layout
    // is invalidated and the table is notified, and the method returns true.
    if( m_model.isSnapshotReceived() ) {
      atws.shared.persistent.ApplicationSettings.instance.setPortfolioSorting( type, useAsc, redraw );

      m_model.setSorting( type, useAsc, redraw );
      BaseLayoutManager.partitionedPortfolioLayout().invalidate();
      fireTableChanged();
      return true;
    } else {
      AppLog.debug( "sortingTypeChanged ignored - snapshot not yet received" );
      return false;
    }
  }

  @Override
  public void subscribe()
  {
    // Refreshes rows only; the logic subscription itself is handled in onAttach.
    m_model.refreshRows();
  }

  @Override
  public void unsubscribe()
  {
    // Refreshes keys only; the logic unsubscription itself is handled in onDetach.
    m_model.refreshKeys();
  }

  public void rebuild()
  {
    m_model.rebuild();
  }

  public void onAdapterBind()
  {
    m_model.onAdapterBind();
  }

  public boolean isAnimating()
  {
    return m_model.isAnimating();
  }

  public void runAfterAnimation( Runnable task )
  {
    m_model.runAfterAnimation( task );
  }

  public void markExpanding( int index )
  {
    m_model.markExpanding( index );
  }

  public void setExpandedKey( String expandedKey )
  {
    m_model.setExpandedKey( expandedKey );
  }

  public void setPositionsHidden( boolean positionsHidden )
  {
    m_model.setPositionsHidden( positionsHidden );
  }

  void updateViewport( int first, int last, boolean hidden )
  {
    m_model.updateViewport( first, last, hidden );
  }

  /**
   * The presenter is itself the pausable table model, so it returns this.
   */
  @Override public PausableTableModel getPortfolio()
  {
    return this;
  }
}
