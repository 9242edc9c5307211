/*
 * Holds a Long id array and a position, and exposes the last id, timestamp bounds and
 * completeness.
 */
package app.core;

public interface OrderSummary {

    public void setPosition(int position);

    public void setIds(Long[] ids);

    public Long[] getIdList();

    public Long getLastId();

    public Long getFromTs();

    public Long getToTs();

    public boolean isComplete();


}
