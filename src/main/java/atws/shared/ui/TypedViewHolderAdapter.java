/*
 * Base adapter for rows whose holder binds one typed data item. Each bind first applies the
 * selection state through SelectableAdapter.bindRow, then passes the item from getItemAt, cast to
 * D, to the holder's bindData. Both RecyclerView's and SelectableAdapter's bind entry points route
 * through bindSelectionState.
 */
package atws.shared.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class TypedViewHolderAdapter<VH extends TypedViewHolderAdapter.TypedViewHolder<D>, D> extends SelectableAdapter {

    @SuppressWarnings( "unchecked" )
    public void bindSelectionState( VH holder, int position ) {
        super.bindRow( holder, position );
        holder.bindData( (D) getItemAt( position ) );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void bindRow( SelectableViewHolder holder, int position ) {
        bindSelectionState( (VH)holder, position );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
        bindSelectionState( (VH)holder, position );
    }

    public TypedViewHolderAdapter( int minSelected, int maxSelected ) {
        super( minSelected, maxSelected );
    }

    public static abstract class TypedViewHolder<D> extends SelectableViewHolder {
        public abstract void bindData( D data );

        public TypedViewHolder( View itemView, SelectableAdapter adapter ) {
            super( itemView, adapter );
        }
    }
}
