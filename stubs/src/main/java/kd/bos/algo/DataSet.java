/* Stand-in for the host platform: a forward-only set of rows from a query. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    default void close() {
    }

    /** A data set over the given rows. */
    static DataSet of(List<Row> rows) {
        Iterator<Row> cursor = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return cursor.hasNext();
            }

            @Override
            public Row next() {
                return cursor.next();
            }
        };
    }
}
