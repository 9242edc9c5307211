/*
 * Builds a comparator over OrderSummary items linked through fromTs, where an item's fromTs names
 * the last id of the item it follows. On its first compare it indexes the list by last id. It then
 * stores on each item the chain of ids reached by following fromTs, plus a position value. compare
 * uses these chains to find shared predecessors or divergent branches, and falls back to
 * compareByTime, which puts later toTs first. The list is read only once, when that index is
 * built.
 */
package app.core;

import app.table.Row;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ComparatorFactory {

    public static class DependencyComparator implements ObjectComparator {

        private final List items;
        /**
         * Null until the first compare, then maps each item's last id to the item. It is never
         * rebuilt, so items added to or changed in the list afterwards are not seen.
         */
        private Hashtable itemsById;

        DependencyComparator(List items) {
            this.items = items;
        }

        /**
         * When two items share a last id, only the one put last stays in the index.
         */
        void buildIndex() {
            itemsById = new Hashtable(items.size());
            for (int i = 0; i < items.size(); i++) {
                OrderSummary os = (OrderSummary) items.get(i);
                itemsById.put(os.getLastId(), os);
            }
            buildLinksByDependency(itemsById);
        }

        /**
         * For each item, ids gets the predecessor ids reached by following fromTs, nearest first.
         * The walk stops at the first id not in the index or already reached in this walk.
         */
        private static void buildLinksByDependency(Hashtable itemsById) {
            if (itemsById == null) {
                return;
            }
            ObjectList tmp = new ObjectList(10);
            Enumeration ids = itemsById.keys();
            while (ids.hasMoreElements()) {
                OrderSummary os = (OrderSummary) itemsById.get((Long) ids.nextElement());
                // Position and ids are reset first, so an item with a null fromTs ends with null
                // ids and position 0.
                os.setPosition(0);
                os.setIds(null);
                tmp.removeAllElements();
                // A fresh seen table per item stops the walk on a cycle. With A.fromTs=B and
                // B.fromTs=A, A gets ids [B, A].
                Hashtable seen = new Hashtable();
                Long id = os.getFromTs();
                // Follow the chain of predecessors through their fromTs links
                while (id != null && !seen.containsKey(id)) {
                    seen.put(id, id);
                    tmp.add(id);
                    OrderSummary prev = (OrderSummary) itemsById.get(id);
                    // An id with no indexed item is still recorded as the chain's last entry
                    // before the walk ends.
                    if (prev == null) {
                        id = null;
                    } else {
                        id = prev.getFromTs();
                    }
                }
                if (tmp.size() > 0) {
                    Long[] ids2 = new Long[tmp.size()];
                    tmp.toArray(ids2);
                    os.setIds(ids2);
                    // Position is the chain length, minus one when the last id has no item, capped
                    // at 2. [B, X] with X unindexed gives min(2, 1)=1; [X] alone gives 0; two or
                    // more indexed ids give 2.
                    os.setPosition(Math.min(2, itemsById.get(ids2[ids2.length - 1]) == null ? ids2.length - 1 : ids2.length));
                }
            }
        }

        @Override
        public int compare(Object ios1, Object ios2) {
            // The index is built lazily here, not in the constructor.
            if (itemsById == null) {
                buildIndex();
            }
            final OrderSummary first = (OrderSummary) ios1;
            final OrderSummary second = (OrderSummary) ios2;

            //In this was "order" can follow "order2"
            //if "order" has last_id(ORD_ID) == order2.ORD_FROM_TS
            boolean areEqualIds = AppLog.areObjectsEqual(first.getLastId(), second.getLastId());
            // A shared last id means the same entry. A shared fromTs means siblings of one
            // predecessor, which are ordered by time.
            if (areEqualIds) {
                return 0;
            }
            boolean areEqualOrdFromTs = AppLog.areObjectsEqual(first.getFromTs(), second.getFromTs());
            if (areEqualOrdFromTs) {
                return compareByTime(first, second);
            }

            OrderSummary complete, incomplete;
            // When exactly one side is complete and the incomplete one's last id is in the
            // complete one's chain, the incomplete one sorts first. Otherwise the complete side is
            // swapped for the indexed item furthest back in its chain, and the pair is ordered by
            // time.
            boolean complExist = first.isComplete() ^ second.isComplete();
            if (complExist) {
                incomplete = first.isComplete() ? second : first;
                complete = first.isComplete() ? first : second;

                if (IntListUtils.indexOf(complete.getIdList(), incomplete.getLastId()) > -1) {
                    return !first.isComplete() ? -1 : 1;
                }

                complete = findNearestIndexed(complete);
                return compareByTime(incomplete == first ? first : complete, incomplete == second ? second : complete);
            } else if (first.isComplete() && second.isComplete()) {

                // Both complete: finds the first id of the shorter chain that also appears in the
                // longer one. The entries just before that shared id in each chain, or the item's
                // own last id when the match is at index 0, are the branches that diverge, and
                // those are compared by time. If both branches resolve to the same item, the
                // shorter chain sorts first.
                Long[] firstReversed = first.getIdList();
                Long[] secondReversed = second.getIdList();
                Long[] largest = firstReversed.length >= secondReversed.length ? firstReversed : secondReversed;
                Long[] smallest = largest == firstReversed ? secondReversed : firstReversed;

                int len;
                int si = -1, mi = -1;
                for (len = 0; len < smallest.length; len++) {
                    if ((mi = IntListUtils.indexOf(largest, smallest[len])) > -1) {
                        si = len;
                        break;
                    }
                }
                if (si > -1) {
                    Long ms = ((si - 1 > -1) ? smallest[si - 1] : smallest == firstReversed ? first.getLastId() : second.getLastId());
                    Long ml = ((mi - 1 > -1) ? largest[mi - 1] : largest == firstReversed ? first.getLastId() : second.getLastId());

                    OrderSummary firstMatch = (OrderSummary) (first.getIdList() == smallest ? itemsById.get(ms) : itemsById.get(ml));
                    OrderSummary secondMatch = (OrderSummary) (second.getIdList() == smallest ? itemsById.get(ms) : itemsById.get(ml));

                    if (secondMatch == firstMatch) {
                        return firstReversed.length <= secondReversed.length ? -1 : 1;
                    }
                    return compareByTime(firstMatch, secondMatch);
                }
                // No shared id: each side is replaced by the indexed item furthest back in its
                // chain, and those are compared by time.
                return compareByTime(findNearestIndexed(first), findNearestIndexed(second));
            }

            // Neither side is complete, so the pair is treated as equal.
            return 0;
        }

        /**
         * Descending order: the larger toTs sorts first, a null toTs counts as 0, and equal times
         * fall back to the larger last id first. toTs 200 against 100 returns -1 for the 200 item.
         */
        protected int compareByTime(OrderSummary first, OrderSummary second) {
            long ms1 = first.getToTs() == null ? 0 : first.getToTs();
            long ms2 = second.getToTs() == null ? 0 : second.getToTs();
            if (ms1 == ms2) {
                ms1 = first.getLastId();
                ms2 = second.getLastId();
            }
            return ms1 == ms2 ? 0 : ms1 < ms2 ? 1 : -1;
        }

        /**
         * Scans the chain from its end toward its start and returns the first indexed item, which
         * is the one furthest back from orig. Returns orig itself when the list is null or none of
         * its ids is indexed.
         */
        private OrderSummary findNearestIndexed(OrderSummary orig) {
            final Long[] idlist = orig.getIdList();
            if (idlist == null) {
                return orig;
            }
            for (int j = idlist.length - 1; j > -1; j--) {
                final Long tmpId = idlist[j];
                final OrderSummary foundOS = (OrderSummary) itemsById.get(tmpId);
                if (foundOS != null) {
                    return foundOS;
                }
            }
            return orig;
        }
    }

    public static ObjectComparator create(List<Row> modelsWithMappings) {
        return new DependencyComparator(modelsWithMappings);
    }
}
