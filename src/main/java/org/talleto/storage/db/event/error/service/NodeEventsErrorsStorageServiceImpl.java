/*
 * Validates, stores, looks up, updates and deletes node-event error records through
 * NodeEventsErrorsDAO, using ErrorInfoConverter to convert between NodeEventsErrorInfo and
 * NodeEventsErrorsDBO. Each public method checks its arguments, makes one DAO call, and wraps any
 * DAO failure in a StorageException with context. Shorter overloads pass a null operation key or
 * batch size on to the fullest variant. add and update take a new id from the injected
 * InternalDbService, so setDbService must have run before either is called. List lookups return
 * records ordered by event time, then by error id.
 */
package org.talleto.storage.db.event.error.service;

import com.google.common.collect.Lists;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.event.EventType;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.db.event.error.dao.NodeEventsErrorsDAO;
import org.talleto.storage.db.event.error.model.NodeEventsErrorInfo;
import org.talleto.storage.db.event.error.model.NodeEventsErrorsDBO;
import org.talleto.storage.db.event.error.model.RepoAndCategory;
import org.jfrog.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeEventsErrorsStorageServiceImpl implements NodeEventsErrorsStorageService {
    private static final Logger log = LoggerFactory.getLogger(NodeEventsErrorsStorageServiceImpl.class);

    private final NodeEventsErrorsDAO nodeEventsErrorsDao;
    /**
     * Injected through setDbService rather than the constructor, so it stays null until then; add
     * and update would throw a NullPointerException on nextId before it is set.
     */
    private InternalDbService dbService;

    @Autowired
    public NodeEventsErrorsStorageServiceImpl(NodeEventsErrorsDAO nodeEventsErrorsDao) {
        this.nodeEventsErrorsDao = nodeEventsErrorsDao;
    }

    @Override
    public void add(NodeEventsErrorInfo errorInfo) {
        validateErrorInfo(errorInfo);
        // The id comes from the id source of dbService, not from the DAO or the caller.
        long id = dbService.nextId();
        NodeEventsErrorsDBO errorDbo = ErrorInfoConverter.toDBO(id, errorInfo);
        try {
            log.debug("adding node events error: {}", errorInfo);
            nodeEventsErrorsDao.insert(errorDbo);
        } catch (SQLException e) {
            throw new StorageException("Couldn't persist node events error:" + errorInfo, e);
        }
    }

    @Override
    public List<NodeEventsErrorInfo> getErrors(String eventCategory) {
        // A null operation key makes the lookup return every error in the category.
        return getErrors(eventCategory, null);
    }

    @Override
    public List<NodeEventsErrorInfo> getErrors(String eventCategory, String operationKey, Integer batchSize) {
        // The operation key picks the query, and batchSize is only passed to the DAO when the key
        // is non-blank. For example, ("repl", "", 10) runs selectAll("repl") and ignores the 10.
        requireNonBlank("eventCategory", eventCategory);
        try {
            if (StringUtils.isNotBlank(operationKey)) {
                if (batchSize != null) {
                    return sortAndConvert(nodeEventsErrorsDao.select(eventCategory, operationKey, batchSize));
                } else {
                    return sortAndConvert(nodeEventsErrorsDao.select(eventCategory, operationKey));
                }
            }
            return sortAndConvert(nodeEventsErrorsDao.selectAll(eventCategory));
        } catch (SQLException e) {
            log.error("Couldn't retrieve node events errors");
            throw new StorageException("Couldn't retrieve node events errors", e);
        }
    }

    @Override
    @Nonnull
    public List<NodeEventsErrorInfo> getErrors(String eventCategory, String operationKey) {
        return getErrors(eventCategory, operationKey, null);
    }

    @Override
    public Optional<NodeEventsErrorInfo> getError(String eventCategory, EventType eventType, String eventPath) {
        return getError(eventCategory, eventType, eventPath, null);
    }

    @Override
    public Optional<NodeEventsErrorInfo> getError(String eventCategory, EventType eventType, String eventPath,
            String operationKey) {

        requireNonBlank("eventCategory", eventCategory);
        ArgUtils.requireNonNull(eventType, "eventType param must be non-null");
        requireNonBlank("eventPath", eventPath);
        try {
            // operationKey is not validated and may be null here. A null record means nothing
            // matched, which becomes an empty Optional.
            NodeEventsErrorsDBO errorRecord = nodeEventsErrorsDao.select(eventCategory, eventType, eventPath,
                    operationKey);
            if (errorRecord == null) {
                return Optional.empty();
            }
            return Optional.of(ErrorInfoConverter.toErrorInfo(errorRecord));
        } catch (SQLException e) {
            log.error("Couldn't retrieve node events errors", e);
            throw new StorageException("Couldn't retrieve node events error", e);
        }
    }

    @Override
    public boolean delete(long errorId) {
        // Zero or a negative id throws before the database is touched.
        requirePositive("errorId", errorId);

        try {
            log.debug("Attempting to clean node events error id {}", errorId);
            return nodeEventsErrorsDao.delete(errorId);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete node events error ", e);
        }
    }

    @Override
    public boolean delete(NodeEventsErrorInfo errorInfo) {
        // The row is matched by category, type, path string and operation key, not by its id.
        return delete(errorInfo.getEventCategory(), errorInfo.getEventType(),
                errorInfo.getPath().toPath(), errorInfo.getOperationKey());
    }

    @Override
    public boolean delete(String eventCategory, EventType eventType, String eventPath) {
        return delete(eventCategory, eventType, eventPath, null);
    }

    @Override
    public boolean delete(String eventCategory, EventType eventType, String eventPath, String operationKey) {
        requireNonBlank("eventCategory", eventCategory);
        ArgUtils.requireNonNull(eventType, "eventType param must be non-null");
        requireNonBlank("eventPath", eventPath);
        // Built once so that the debug log and the exception text describe the same record.
        String message = String.format("Category: %s, Type: %s, Path: %s, Operation Key:%s",
                eventCategory, eventType, eventPath, operationKey);
        try {
            log.debug("Attempting to clean node events error record: [{}]", message);
            return nodeEventsErrorsDao.delete(eventCategory, eventType, eventPath, operationKey);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete node events error: [" + message + "]", e);
        }
    }

    @Override
    public int deleteAll(String eventCategory, String operationKey) {
        requireNonBlank("eventCategory", eventCategory);
        // Unlike the three-argument deleteAll, the key must be non-blank here.
        requireNonBlank("operationKey", operationKey);

        try {
            log.debug("Attempting to clean all node events error records in category: {} under operation key: {}",
                    eventCategory, operationKey);
            return nodeEventsErrorsDao.delete(eventCategory, operationKey);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete node events errors in category: " + eventCategory +
                    " by operation key: " + operationKey, e);
        }

    }

    @Override
    public int deleteAll(String eventCategory, EventType eventType, String operationKey) {
        // Only the category is checked, so eventType and operationKey may be null when they reach
        // the DAO. The DAO takes them in the order category, key, type, which differs from this
        // method's parameter order.
        requireNonBlank("eventCategory", eventCategory);

        try {
            log.debug("Attempting to clean all node events error records in category: {} of type: {} " +
                            "under operation key: {}", eventCategory, eventType, operationKey);
            return nodeEventsErrorsDao.delete(eventCategory, operationKey, eventType);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete node events errors of type: " + eventType +
                    " and operation key: " + operationKey, e);
        }
    }

    @Override
    public int update(NodeEventsErrorInfo errorInfo) {
        validateErrorInfo(errorInfo);
        // A fresh id is drawn here, so the DBO does not carry the id of an existing row. Use
        // updateById when a known row must be targeted.
        long id = dbService.nextId();
        NodeEventsErrorsDBO errorDbo = ErrorInfoConverter.toDBO(id, errorInfo);

        try {
            log.debug("Updating node events error: {}", errorInfo);
            return nodeEventsErrorsDao.update(errorDbo);
        } catch (SQLException e) {
            throw new StorageException("Couldn't update node events error", e);
        }
    }

    @Override
    public int updateById(NodeEventsErrorInfo errorInfo, long errorId) {
        requirePositive("errorId", errorId);
        validateErrorInfo(errorInfo);

        // The caller's id becomes the DBO id, so it names the row to update.
        NodeEventsErrorsDBO errorDbo = ErrorInfoConverter.toDBO(errorId, errorInfo);

        try {
            log.debug("Updating node events error: {}", errorInfo);
            return nodeEventsErrorsDao.updateById(errorDbo);
        } catch (SQLException e) {
            throw new StorageException("Couldn't update node events error", e);
        }
    }

    @Override
    public int deleteBeforeWithEventId(long endExclusive) {
        try {
            log.debug("Deleting errors before: {}", endExclusive);
            return nodeEventsErrorsDao.deleteBeforeWithEventId(endExclusive);
        } catch (Exception e) {
            throw new StorageException("Failed to delete errors before: " + endExclusive, e);
        }
    }

    @Override
    public long getFirstEventErrorTimestampWithEventId() {
        try {
            log.debug("get first event error timestamp");
            return nodeEventsErrorsDao.getFirstEventErrorTimestampWithEventId();
        } catch (Exception e) {
            throw new StorageException("Failed to get first event error timestamp", e);
        }
    }

    @Autowired
    public void setDbService(InternalDbService dbService) {
        this.dbService = dbService;
    }

    @Nonnull
    @Override
    public Set<RepoAndCategory> getErroneousRepos() {
        try {
            return nodeEventsErrorsDao.getErroneousRepos();
        } catch (SQLException e) {
            throw new StorageException("Failed to get erroneous repos", e);
        }
    }

    @Nonnull
    private List<NodeEventsErrorInfo> sortAndConvert(List<NodeEventsErrorsDBO> allErrors) {
        // Sorting a copy leaves the list returned by the DAO unchanged.
        List<NodeEventsErrorsDBO> allErrorsCopy = Lists.newArrayList(allErrors);
        // Orders by ascending event time, with ties broken by error id. For example, (time 5, id
        // 9), (3, 4), (5, 2) become (3, 4), (5, 2), (5, 9).
        allErrorsCopy.sort(Comparator.comparing(NodeEventsErrorsDBO::getEventTime, Comparator.naturalOrder())
                .thenComparing(NodeEventsErrorsDBO::getErrorId));
        return allErrorsCopy.stream()
                .map(ErrorInfoConverter::toErrorInfo)
                .collect(Collectors.toList());
    }

    /**
     * Used by add, update and updateById. Category and message must be non-blank and eventId may
     * be null, while event time, error count and both error times must be non-negative.
     */
    private void validateErrorInfo(NodeEventsErrorInfo errorInfo) {
        requireNonBlank("eventCategory", errorInfo.getEventCategory());
        requireNonBlank("errorMessage", errorInfo.getErrorMessage());
        requireNullOrNonNegative("eventId", errorInfo.getEventId());
        requireNonNegative("evenTime", errorInfo.getEventTime());
        requireNonNegative("errorCount", errorInfo.getErrorCount());
        requireNonNegative("firstErrorTime", errorInfo.getFirstErrorTime());
        requireNonNegative("lastErrorTime", errorInfo.getLastErrorTime());
    }

    private void requireNonBlank(String fieldName, String fieldValue) {
        ArgUtils.requireNonBlank(fieldValue, fieldName + " param must be non-blank");
    }

    /**
     * These wrappers prefix the field name to build the exception text, for example "errorId param
     * must be positive".
     */
    private void requirePositive(String fieldName, Long fieldValue) {
        ArgUtils.requirePositive(fieldValue, fieldName + " param must be positive");
    }

    private void requireNonNegative(String fieldName, Long fieldValue) {
        ArgUtils.requireNonNegative(fieldValue, fieldName + " param must be non-negative");
    }

    private void requireNonNegative(String fieldName, Integer fieldValue) {
        ArgUtils.requireNonNegative(fieldValue, fieldName + " param must be non-negative");
    }

    private void requireNullOrNonNegative(String fieldName, Long fieldValue) {
        ArgUtils.requireNullOrNonNegative(fieldValue, fieldName + " param must be non-negative");
    }
}
