package org.talleto.policy;

import lombok.Getter;
import lombok.Setter;

/**
 * A policy of some type (cleanup, archive) over some kind of item, run on a cron schedule with its config.
 */
@Getter
@Setter
public abstract class Policy<C extends PolicyConfig> {

    private String key;
    private PolicyType type;
    private PolicyItemType itemType;
    private boolean enabled;
    private long created;
    private String createdBy;
    private Long modified;
    private String modifiedBy;
    private String cronExp;
    private String description;
    private C config;
}
