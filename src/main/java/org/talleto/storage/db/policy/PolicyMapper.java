/*
 * Converts policies to and from their database row form, copying each field one to one and storing
 * the typed config as a JSON byte array. Type and item type are stored as codes and resolved back
 * through their lookup methods when reading.
 */
package org.talleto.storage.db.policy;

import lombok.experimental.UtilityClass;

import org.talleto.policy.Policy;
import org.talleto.policy.PolicyConfig;
import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.storage.db.policy.entity.DbPolicy;
import org.jfrog.common.JsonUtils;

@UtilityClass
public final class PolicyMapper {

    /**
     * Type and item type are written as their codes, and the config object is serialized to JSON
     * bytes, so any config subtype fits the single column.
     */
    public static DbPolicy policyToDbPolicy(Policy<? extends PolicyConfig> policy) {
        return DbPolicy.builder()
                .key(policy.getKey())
                .type(policy.getType().getCode())
                .itemType(policy.getItemType().getCode())
                .enabled(policy.isEnabled())
                .created(policy.getCreated())
                .createdBy(policy.getCreatedBy())
                .modified(policy.getModified())
                .modifiedBy(policy.getModifiedBy())
                .cronExp(policy.getCronExp())
                .description(policy.getDescription())
                .config(JsonUtils.getInstance().valueToByteArray(policy.getConfig()))
                .build();
    }

    /**
     * Fills the policy instance the caller passes in rather than creating one, so the caller picks
     * the concrete subclass; blobClass tells the JSON reader which config type to build.
     */
    public static <C extends PolicyConfig, P extends Policy<C>> P dbPolicyToPolicy(DbPolicy dbPolicy, P policy,
                                                                                   Class<C> blobClass) {
        if (dbPolicy == null) {
            return null;
        }

        policy.setKey(dbPolicy.key());
        policy.setType(PolicyType.findByCode(dbPolicy.type()));
        policy.setItemType(PolicyItemType.lookup(dbPolicy.itemType()));
        policy.setEnabled(dbPolicy.enabled());
        policy.setCreated(dbPolicy.created());
        policy.setCreatedBy(dbPolicy.createdBy());
        policy.setModified(dbPolicy.modified());
        policy.setModifiedBy(dbPolicy.modifiedBy());
        policy.setCronExp(dbPolicy.cronExp());
        policy.setDescription(dbPolicy.description());
        policy.setConfig(JsonUtils.getInstance().readValue(dbPolicy.config(), blobClass));
        return policy;
    }
}
