/*
 * Runs binary garbage collection and chooses between a minor and a full pass. A counter of runs is
 * persisted in the configs store and wraps to zero every skipFullGcCount runs; zero means a full
 * pass. When the trashcan is enabled, the minor collector runs, followed by a full collect on full
 * iterations; otherwise every run is a full collect. Each report that is returned is saved as the
 * last GC run info. If the config read fails, an in-memory counter stands in, and the counter is
 * written back only after a successful read.
 */
package org.talleto.storage.db.binstore.service.cleanup;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.repo.trash.TrashService;
import org.talleto.storage.binstore.service.ArtifactoryBinaryService;
import org.talleto.storage.binstore.service.cleanup.BinariesGarbageCollectorService;
import org.talleto.storage.binstore.service.cleanup.GCService;
import org.talleto.storage.binstore.service.cleanup.GarbageCollectionDatastoreService;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GCServiceImpl implements GCService {
	/**
	 * Mirrors the last computed iteration so counting can continue when the configs store cannot
	 * be read.
	 */
	private final AtomicInteger fallbackGcIteration = new AtomicInteger(0);
	private final ArtifactoryBinaryService binaryService;
	private final BinariesGarbageCollectorService minorGcCollectorService;
    private final TrashService trashService;
	/**
	 * Read once at construction, so a later change to the constant has no effect on this bean.
	 */
	private final int skipFullGcCount;
	private final GarbageCollectionDatastoreService garbageCollectionDatastoreService;
	private final ConfigsService configsService;

	@Autowired
	public GCServiceImpl(ArtifactoryBinaryService binaryService, BinariesGarbageCollectorService minorGcCollectorService,
                         TrashService trashService, GarbageCollectionDatastoreService garbageCollectionDatastoreService,
                         ConfigsService configsService) {
        this.binaryService = binaryService;
        this.minorGcCollectorService = minorGcCollectorService;
        this.trashService = trashService;
        this.garbageCollectionDatastoreService = garbageCollectionDatastoreService;
        this.configsService = configsService;
        this.skipFullGcCount = ConstantValues.gcSkipFullGcBetweenMinorIterations.getInt();
    }

    public void startGarbageCollect() {
        log.info("Triggering Garbage Collection");
        IterationResult iteration = getGCIteration();
        log.info("Running {} iteration of GC", iteration.value);
        final GarbageCollectorInfo garbageCollectorInfo;
        // The finally block stores the iteration even when collection throws, so a failing run
        // still advances the cycle.
        try {
            if (trashService.isTrashcanEnabled()) {
                garbageCollectorInfo = executeTrashStrategy(iteration.isFullGc());
            } else {
                garbageCollectorInfo = binaryService.runFullGarbageCollect();
            }
        } finally {
            updateConfigIteration(iteration);
        }
        // Only reached when collection returned normally; an exception propagates after the config
        // update.
        saveReportToMetric(garbageCollectorInfo);
    }

    private void saveReportToMetric(GarbageCollectorInfo garbageCollectorInfo) {
        if (garbageCollectorInfo != null) {
            garbageCollectionDatastoreService.saveLastGCRunInfo(garbageCollectorInfo);
        } else {
            log.info("GC finished without report");
        }
    }

    /**
     * Skips the iteration counter entirely, so a forced run neither reads nor advances the stored
     * cycle.
     */
    public void forceFull() {
        final GarbageCollectorInfo garbageCollectorInfo;
        if (trashService.isTrashcanEnabled()) {
             garbageCollectorInfo = executeTrashStrategy(true);
        } else {
            garbageCollectorInfo = binaryService.runFullGarbageCollect();
        }
        saveReportToMetric(garbageCollectorInfo);
    }

    private GarbageCollectorInfo executeTrashStrategy(boolean shouldExecuteFull) {
        if (shouldExecuteFull) {
			// On a full iteration the minor report is saved first and the full report is returned,
			// so two reports are stored for that run.
			var minorGCReport = runTrashAndBinariesGarbageCollect();
			saveReportToMetric(minorGCReport);
			return binaryService.runFullGarbageCollect();
		}
		else {
			return runTrashAndBinariesGarbageCollect();
        }
    }

    private GarbageCollectorInfo runTrashAndBinariesGarbageCollect() {
        return minorGcCollectorService.startMinorGC();
    }

    private IterationResult getGCIteration() {
		int nextIteration;
		boolean success;
		try {
			String persistedGcIteration = configsService.getConfig(ConfigsServiceKey.ARTIFACTORY_GC_ITERATION);
			int prevIteration = persistedGcIteration != null ? Integer.parseInt(persistedGcIteration) : 0;
			// With skipFullGcCount 3, previous values 0, 1, 2 give 1, 2, 0, so every third run is
			// full. A missing value counts as 0, and a count of 1 or less makes every run full.
			nextIteration = prevIteration + 1 >= skipFullGcCount ? 0 : prevIteration + 1;
			success = true;
		} catch (Exception e) {
			log.warn("Couldn't read gc iteration from configs, continue with previous state: {}", e.getMessage());
			log.debug("", e);
			// Advances the in-memory counter with the same wrap rule, and marks the result
			// unsuccessful so the stored value is left untouched.
			nextIteration = fallbackGcIteration.updateAndGet(n -> n + 1 >= skipFullGcCount ? 0 : n + 1);
			success = false;
		}
		// Keeps the fallback in step with a value read from the store, so a later failed read
		// continues from it.
		fallbackGcIteration.set(nextIteration);
        return new IterationResult(success, nextIteration, System.currentTimeMillis());
    }

	private void updateConfigIteration(IterationResult iteration) {
		try {
			// A value derived from the fallback is not persisted, and write errors are only logged
			// so they cannot fail the GC run.
			if (iteration.isSuccessful()) {
				configsService.addOrUpdateConfig(ConfigsServiceKey.ARTIFACTORY_GC_ITERATION, "" + iteration.value(),
						iteration.startTime);
			}
		} catch (Exception  e) {
			log.warn("GC iteration config wasn't updated: {}", e.getMessage());
			log.debug("", e);
		}
	}

	/**
	 * Carries the chosen iteration and its start time from getGCIteration to
	 * updateConfigIteration.
	 */
	private record IterationResult(boolean isSuccessful, int value, long startTime) {
		boolean isFullGc() {
			return value == 0;
		}
	}
}
