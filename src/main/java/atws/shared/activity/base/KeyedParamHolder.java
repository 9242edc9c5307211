package atws.shared.activity.base;

import app.table.Row;

/**
 * Subscription that an expandable table drives: the row key gives the subscription key, which is
 * subscribed with the row's parameter when the row expands and unsubscribed when it collapses.
 */
public interface KeyedParamHolder<Key, Param> {
    Key getKey();

    Key keyFor(String rowKey);

    void subscribe(Key key, Param param);

    void remove(Key key);

    void unsubscribeInternal(Key key, boolean keyIsObsolete);

    /** The parameter that the row is subscribed with when it expands. */
    Param resolveParam(Row row);
}
