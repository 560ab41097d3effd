// Stand-in for the maker's library class org.jfrog.common.ResultSetStream.
package org.jfrog.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

/**
 * Streams the rows of a result set.
 */
@Slf4j
public final class ResultSetStream {

    /** Maps the current row of a result set. */
    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }

    private ResultSetStream() {
    }

    /**
     * A sequential stream that reads and maps one row each time the consumer asks for the next element. Closing the
     * stream closes the result set. A database error while reading completes {@code onException} with it and is then
     * thrown to the consumer as an {@link IllegalStateException} whose cause is the {@link SQLException}.
     */
    public static <T> Stream<T> asStream(ResultSet resultSet, RowMapper<T> mapper,
            CompletableFuture<SQLException> onException) {
        Spliterator<T> rows = new Spliterators.AbstractSpliterator<>(Long.MAX_VALUE, Spliterator.ORDERED) {
            @Override
            public boolean tryAdvance(Consumer<? super T> action) {
                T row;
                try {
                    if (!resultSet.next()) {
                        return false;
                    }
                    row = mapper.map(resultSet);
                } catch (SQLException e) {
                    onException.complete(e);
                    throw new IllegalStateException("Failed to read the next row: " + e.getMessage(), e);
                }
                action.accept(row);
                return true;
            }
        };
        return StreamSupport.stream(rows, false).onClose(() -> {
            try {
                resultSet.close();
            } catch (SQLException e) {
                log.debug("Failed to close the streamed result set", e);
            }
        });
    }
}
