/*
 * Validates arguments for Quartz task history entries, hands persistence to the injected DAO and
 * converts the records it returns into QuartzTaskHistoryInfo objects. Every DAO call is wrapped so
 * that a SQLException is logged and rethrown as the unchecked StorageException. For insert, an
 * IllegalStateException is handled the same way. The single DAO field is the only state, and the
 * methods need no particular call order.
 */
package org.talleto.storage.db.fs.service;

import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.fs.dao.QuartzTaskHistoryDao;
import org.talleto.storage.db.fs.entity.QuartzTaskHistoryRecord;
import org.talleto.storage.fs.service.QuartzTaskHistoryStorageService;
import org.talleto.storage.quartz.task.history.QuartzTaskHistoryInfo;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(access = AccessLevel.PUBLIC, onConstructor_ = @Autowired)
@Slf4j
public class QuartzTaskHistoryStorageServiceImpl implements QuartzTaskHistoryStorageService {

    private final QuartzTaskHistoryDao dao;

    @Override
    public int insert(String externalId, String taskType, String status, String taskId) {
        // Passes a null status message so that validation and server-id stamping live only in the
        // five-argument overload.
        return insert(externalId, taskType, status, null, taskId);
    }

    @Override
    public int insert(String externalId, String taskType, String status, String statusMessage, String taskId) {
        // taskType is only checked for null, while status and taskId must be non-blank, so a
        // taskType of "  " is accepted but a status of "  " is rejected.
        if (taskType == null) {
            throw new IllegalArgumentException("taskType cannot be null.");
        }
        if (StringUtils.isBlank(status)) {
            throw new IllegalArgumentException("status cannot be null.");
        }
        if (StringUtils.isBlank(taskId)) {
            throw new IllegalArgumentException("taskId cannot be null.");
        }
        try {
            // The server id is read from the current context at insert time, and the DAO's int
            // result is returned unchanged.
            return dao.insert(externalId, taskType, status, statusMessage, taskId, ContextHelper.get().getServerId());
        } catch (SQLException | IllegalStateException e) {
            log.error("Failed to insert quartz task history entry with external ID: {} and task type: {}",
                    externalId, taskType, e);
            throw new StorageException(e);
        }
    }

    @Nullable
    @Override
    public QuartzTaskHistoryInfo get(int executionId) {
        try {
            QuartzTaskHistoryRecord quartzTaskHistoryRecord = dao.get(executionId);
            // A missing record yields null rather than an exception, which is why the method is
            // marked @Nullable.
            return quartzTaskHistoryRecord != null ? toQuartzTaskHistoryInfo(quartzTaskHistoryRecord) : null;
        } catch (SQLException e) {
            log.error("Failed to fetch quartz task history entry with execution ID: {}", executionId, e);
            throw new StorageException(e);
        }
    }

    @Override
    public Set<QuartzTaskHistoryInfo> getAllNonDeleted() {
        try {
            // Collecting into a Set drops any order the DAO returned, and entries that are equal
            // as QuartzTaskHistoryInfo collapse into one.
            return dao.getAllNonDeleted()
                    .stream()
                    .map(this::toQuartzTaskHistoryInfo)
                    .collect(Collectors.toSet());
        } catch (SQLException e) {
            log.error("Failed to fetch all non-deleted quartz task history entries.", e);
            throw new StorageException(e);
        }
    }

    @Override
    public boolean updateStatus(int executionId, String status, String statusMessage) {
        if (StringUtils.isBlank(status)) {
            throw new IllegalArgumentException("status cannot be blank.");
        }
        // A blank message, for example "", falls back to the two-argument overload, so the DAO is
        // asked to update the status alone rather than store an empty message.
        if (StringUtils.isBlank(statusMessage)) {
            return updateStatus(executionId, status);
        }
        try {
            return dao.updateStatus(executionId, status, statusMessage);
        } catch (SQLException e) {
            log.error("Failed to update status of quartz task history entry with execution ID: {}, status: {}, status " +
                    "message: {}", executionId, status, statusMessage, e);
            throw new StorageException(e);
        }
    }

    @Override
    public boolean updateStatus(int executionId, String status) {
        // This overload rejects only null, so a blank status passes through when it is called
        // directly rather than via the three-argument overload.
        if (status == null) {
            throw new IllegalArgumentException("status cannot be null.");
        }
        try {
            return dao.updateStatus(executionId, status);
        } catch (SQLException e) {
            log.error("Failed to update status of quartz task history entry with execution ID: {}, status: {}",
                    executionId, status, e);
            throw new StorageException(e);
        }
    }

    @Override
    public boolean hardDelete(int executionId) {
        try {
            // The DAO's boolean result is returned unchanged, so what true and false mean depends
            // on the DAO.
            return dao.hardDelete(executionId);
        } catch (SQLException e) {
            log.error("Failed to hard-delete quartz task history entry with execution ID: {}", executionId, e);
            throw new StorageException(e);
        }
    }

    @Override
    public boolean softDelete(int executionId) {
        try {
            return dao.softDelete(executionId);
        } catch (SQLException e) {
            log.error("Failed to soft-delete quartz task history entry with execution ID: {}", executionId, e);
            throw new StorageException(e);
        }
    }

    @Override
    public void truncate() {
        try {
            dao.truncate();
        } catch (SQLException e) {
            log.error("Failed to truncate quartz_task_history table", e);
            throw new StorageException(e);
        }
    }

    /**
     * Copies each record component into the matching QuartzTaskHistoryInfo constructor argument,
     * including the deleted flag and the server id.
     */
    private QuartzTaskHistoryInfo toQuartzTaskHistoryInfo(QuartzTaskHistoryRecord taskHistoryRecord) {
        return new QuartzTaskHistoryInfo(
                taskHistoryRecord.runId(),
                taskHistoryRecord.externalId(),
                taskHistoryRecord.taskType(),
                taskHistoryRecord.startedDate(),
                taskHistoryRecord.lastModifiedDate(),
                taskHistoryRecord.status(),
                taskHistoryRecord.statusMessage(),
                taskHistoryRecord.deleted(),
                taskHistoryRecord.taskId(),
                taskHistoryRecord.serverId()
        );
    }
}
