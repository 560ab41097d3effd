package org.talleto.storage.db.policy.dao;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.storage.db.policy.entity.DbPolicy;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.querybuilder.ArtifactoryQueryWriter;
import org.jfrog.storage.SqlDaoHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PolicyDao {
    private final ArtifactoryJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbPolicy> daoHelper;

    @Autowired
    public PolicyDao(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties) {
        this.jdbcHelper = jdbcHelper;
        // The helper is bound to the policy table and to getFromResultSet as its row mapper, with
        // the bulk size taken from the configured constant.
        this.daoHelper = new SqlDaoHelper<>(jdbcHelper, dbProperties.getDbType(), PolicyDaoConstants.TABLE_NAME, PolicyDao::getFromResultSet, ConstantValues.dbOperationsBulkSize.getInt());
    }

    /**
     * Inserts a given DbPolicy to the database.
     *
     * @param dbPolicy - DbPolicy to insert
     * @return boolean if it inserted successfully or not
     * @throws SQLException
     */
    public boolean insert(DbPolicy dbPolicy) throws SQLException {
        validateInsert(dbPolicy);
        byte[] policyConfig = dbPolicy.config();
        // Values must follow the column order of ALL_COLUMNS, which INSERT_SQL binds one by one.
        // enabled is stored as 1 or 0.
        Object[] params = {dbPolicy.key(), dbPolicy.type(), dbPolicy.itemType(),
                dbPolicy.enabled() ? 1 : 0, dbPolicy.created(), dbPolicy.createdBy(),
                dbPolicy.modified(), dbPolicy.modifiedBy(), dbPolicy.cronExp(),
                dbPolicy.description(), policyConfig != null ? policyConfig : new byte[0]};
        // True only if a row was written.
        return jdbcHelper.executeUpdate(PolicyDaoConstants.INSERT_SQL, params) > 0;
    }

    /**
     * Updates a given DbPolicy to the database.
     *
     * @param dbPolicy - DbPolicy to update
     * @return boolean if it updated successfully or not
     * @throws SQLException
     */
    public boolean update(DbPolicy dbPolicy) throws SQLException {
        // Update requires everything insert requires, plus a modifier and a positive modified
        // time.
        validateUpdate(dbPolicy);
        // Values follow the SET order of UPDATE_SQL, and the key comes last because it fills the
        // WHERE placeholder. Every column except the key is overwritten, including created and
        // createdBy.
        Object[] params = {dbPolicy.type(), dbPolicy.itemType(), dbPolicy.enabled() ? 1 : 0,
                dbPolicy.created(), dbPolicy.createdBy(), dbPolicy.modified(),
                dbPolicy.modifiedBy(), dbPolicy.cronExp(), dbPolicy.description(),
                dbPolicy.config(), dbPolicy.key()};
        return jdbcHelper.executeUpdate(PolicyDaoConstants.UPDATE_SQL, params) > 0;
    }

    /**
     * Updates all Policies to the database by the given keys list.
     *
     * @param policyKeys              - list of keys to update
     * @param updateAllPoliciesConfig - all policies configurations
     * @return boolean if it updated successfully or not
     * @throws SQLException
     */
    public boolean updateAll(List<String> policyKeys, UpdateAllPoliciesConfig updateAllPoliciesConfig) throws SQLException {
        // Order matters: the three SET values come first, then the key list for the "IN (#)"
        // placeholder of UPDATE_ALL_SQL.
        List<Object> params = new ArrayList<>();
        // enabled status value
        params.add(Integer.valueOf(updateAllPoliciesConfig.enabled()));
        // modified
        params.add(updateAllPoliciesConfig.modified());
        // modified by
        params.add(updateAllPoliciesConfig.modifiedBy());
        // select keys
        params.add(policyKeys);
        // True when at least one matching row changed. Keys with no row are ignored and do not
        // fail the call.
        return jdbcHelper.executeUpdate(PolicyDaoConstants.UPDATE_ALL_SQL, params.toArray()) > 0;
    }

    /**
     * Finds a DbPolicy by a given key.
     *
     * @param policyKey name
     * @return constructed DbPolicy object
     * @throws SQLException
     */
    public Optional<DbPolicy> getByKey(String policyKey) throws SQLException {
        try (ResultSet resultSet = daoHelper.executeSelect(PolicyDaoConstants.GET_BY_KEY_SQL, policyKey)) {
            // Only the first row is read. The key is expected to match at most one policy.
            return resultSet.next() ? Optional.of(getFromResultSet(resultSet)) : Optional.empty();
        }
    }

    /**
     * Checks a DbPolicy by a given key.
     *
     * @param policyKey name
     * @return boolean if it exists or not
     * @throws SQLException
     */
    public boolean existsByKey(String policyKey) throws SQLException {
        String query = new ArtifactoryQueryWriter()
                .select("COUNT(*)")
                .from(PolicyDaoConstants.TABLE_NAME)
                .where(PolicyDaoConstants.POLICY_KEY_COLUMN + "=?")
                .build();

        return daoHelper.executeCount(query, policyKey) > 0;
    }


    /**
     * Delete DbPolicy by a given key.
     *
     * @param policyKey name
     * @return boolean if it deleted successfully or not
     * @throws SQLException
     */
    public boolean deleteByKey(String policyKey) throws SQLException {
        return daoHelper.deleteByProperty(PolicyDaoConstants.POLICY_KEY_COLUMN, policyKey) > 0;
    }

    /**
     * Count all policies.
     *
     * @return number of policies
     * @throws SQLException
     */
    public int countAll() throws SQLException {
        // Counts every row regardless of type or enabled state.
        return daoHelper.executeCount("SELECT COUNT(*) FROM " + PolicyDaoConstants.TABLE_NAME);
    }

    /**
     * Finds all policies.
     *
     * @return a list of DbPolicies
     * @throws SQLException
     */
    public List<DbPolicy> getAll() throws SQLException {
        return daoHelper.findAllByQuery("SELECT " + PolicyDaoConstants.ALL_COLUMNS + " FROM " + PolicyDaoConstants.TABLE_NAME);
    }

    /**
     * Truncate all policies from table
     *
     * @return update result of the truncate statement
     * @throws SQLException
     */
    public int truncateAll() throws SQLException {
        // Removes every policy row at once, with no key filter.
        return jdbcHelper.executeUpdate("TRUNCATE TABLE " + PolicyDaoConstants.TABLE_NAME);
    }

    /**
     * Finds all policies by the given policy type and item type.
     *
     * @param type     - policy type to filter by
     * @param itemType - item type to filter by
     * @return a list of DbPolicies
     * @throws SQLException
     */
    public List<DbPolicy> findByPolicyTypeAndItemType(String type, String itemType) throws SQLException {
        String query = new ArtifactoryQueryWriter()
                .select(PolicyDaoConstants.ALL_COLUMNS)
                .from(PolicyDaoConstants.TABLE_NAME)
                .where(PolicyDaoConstants.POLICY_TYPE_COLUMN + " = ? AND " + PolicyDaoConstants.ITEM_TYPE_COLUMN + " = ?")
                .build();
        return daoHelper.findAllByQuery(query, type, itemType);
    }

    /**
     * Count policies that have the given policy type and item type.
     *
     * @param type     - policy type to count
     * @param itemType - item type to count
     * @return count of policies
     * @throws SQLException
     */
    public long countByPolicyTypeAndItemType(String type, String itemType) throws SQLException {
        String query = new ArtifactoryQueryWriter()
                .select("COUNT(*)")
                .from(PolicyDaoConstants.TABLE_NAME)
                .where(PolicyDaoConstants.POLICY_TYPE_COLUMN + " = ? AND " + PolicyDaoConstants.ITEM_TYPE_COLUMN + " = ?")
                .build();
        return daoHelper.executeCount(query, type, itemType);
    }

    /**
     * Finds all policies that have a policy key that includes the given key filter.
     *
     * @param policyKeyFilter - policy key filter to apply
     * @return a list of DbPolicies
     * @throws SQLException
     */
    public List<DbPolicy> findByPolicyKeyFilter(String policyKeyFilter) throws SQLException {
        String query = new ArtifactoryQueryWriter()
                .select(PolicyDaoConstants.ALL_COLUMNS)
                .from(PolicyDaoConstants.TABLE_NAME)
                .where(PolicyDaoConstants.POLICY_KEY_COLUMN + " LIKE ?")
                .build();
        // The filter is wrapped in '%' on both sides, so it matches any key containing it; "abc"
        // matches "my-abc-1". '%' or '_' inside the filter is not escaped, so it also acts as a
        // LIKE wildcard.
        return daoHelper.findAllByQuery(query, "%" + policyKeyFilter + "%");
    }

    /**
     * Finds all policies by the given policy type and item types.
     * If not blank, filters by the given policy key filter.
     *
     * @param policyType      - policy type to filter by
     * @param itemTypes       - item types to filter by
     * @param policyKeyFilter - policy key filter to apply
     * @return a list of DbPolicies
     * @throws SQLException
     */
    public List<DbPolicy> findByTypeAndItemTypesAndPolicyKeyFilter(String policyType, Set<String> itemTypes, String policyKeyFilter) throws SQLException {
        // The type fills the first '?' and the item type set fills the "IN (#)" placeholder. The
        // optional LIKE value is appended last, matching its place at the end of the WHERE clause.
        List<Object> params = Lists.newArrayList(policyType, itemTypes);
        String wherePolicyKeyFilter = "";
        // A null or blank filter adds no key condition, so every key of the given type and item
        // types is returned.
        if (StringUtils.isNotBlank(policyKeyFilter)) {
            params.add("%" + policyKeyFilter + "%");
            wherePolicyKeyFilter = " AND " + PolicyDaoConstants.POLICY_KEY_COLUMN + " LIKE ?";
        }
        String query = new ArtifactoryQueryWriter()
                .select(PolicyDaoConstants.ALL_COLUMNS)
                .from(PolicyDaoConstants.TABLE_NAME)
                .where(PolicyDaoConstants.POLICY_TYPE_COLUMN + " = ? AND " + PolicyDaoConstants.ITEM_TYPE_COLUMN + " IN (#)" + wherePolicyKeyFilter)
                .build();
        return daoHelper.findAllByQuery(query, params.toArray());
    }

    /**
     * Returns a DbPolicy by the given {@link ResultSet}
     *
     * @param resultSet - result set extracted from database
     * @return constructed DbPolicy
     * @throws SQLException
     */
    private static DbPolicy getFromResultSet(ResultSet resultSet) throws SQLException {
        // Arguments must follow the DbPolicy constructor order. Any non-zero enabled value reads
        // as true. modified is checked with getObject first, because JDBC getLong returns 0 for
        // SQL NULL and would hide the difference.
        return new DbPolicy(
                resultSet.getString(PolicyDaoConstants.POLICY_KEY_COLUMN),
                resultSet.getString(PolicyDaoConstants.POLICY_TYPE_COLUMN),
                resultSet.getString(PolicyDaoConstants.ITEM_TYPE_COLUMN),
                resultSet.getInt(PolicyDaoConstants.ENABLED_COLUMN) != 0,
                resultSet.getLong(PolicyDaoConstants.CREATED_COLUMN),
                resultSet.getString(PolicyDaoConstants.CREATED_BY_COLUMN),
                resultSet.getObject(PolicyDaoConstants.MODIFIED_COLUMN) == null ? null : resultSet.getLong(PolicyDaoConstants.MODIFIED_COLUMN),
                resultSet.getString(PolicyDaoConstants.MODIFIED_BY_COLUMN),
                resultSet.getString(PolicyDaoConstants.CRON_EXP_COLUMN),
                resultSet.getString(PolicyDaoConstants.DESCRIPTION_COLUMN),
                resultSet.getBytes(PolicyDaoConstants.POLICY_BLOB_COLUMN));
    }

    /**
     * Validates DbPolicy's fields before insert it.
     *
     * @param dbPolicy - DbPolicy to insert
     */
    private static void validateInsert(DbPolicy dbPolicy) {
        // Rules checked before any SQL runs: key, type, item type and createdBy must be non-blank,
        // created must be positive, and config must be non-null.
        if (StringUtils.isBlank(dbPolicy.key())) {
            throw new IllegalArgumentException("Policy 'key' field can't be blank");
        }

        if (StringUtils.isBlank(dbPolicy.type())) {
            throw new IllegalArgumentException("Policy 'type' field can't be blank");
        }

        if (StringUtils.isBlank(dbPolicy.itemType())) {
            throw new IllegalArgumentException("Policy 'item type' field can't be blank");
        }

        if (StringUtils.isBlank(dbPolicy.createdBy())) {
            throw new IllegalArgumentException("Policy 'created by' field can't be blank");
        }

        // Zero is rejected as well as negative values, so a created time left unset fails here.
        if (dbPolicy.created() <= 0) {
            throw new IllegalArgumentException("Policy 'created' field can't be less or equal 0");
        }
        if (dbPolicy.config() == null) {
            throw new IllegalArgumentException("Policy 'config' field can't be null");
        }
    }

    /**
     * Validates DbPolicy's fields before update it.
     *
     * @param dbPolicy - DbPolicy to update
     */
    private static void validateUpdate(DbPolicy dbPolicy) {
        validateInsert(dbPolicy);

        if (StringUtils.isBlank(dbPolicy.modifiedBy())) {
            throw new IllegalArgumentException("Policy 'modified by' field can't be blank");
        }

        // The null check must come first. modified is compared to null, so it is a boxed value,
        // and "<= 0" would unbox it and throw a NullPointerException on null.
        if (dbPolicy.modified() == null || dbPolicy.modified() <= 0) {
            throw new IllegalArgumentException("Policy 'modified' field can't be null or less/equal 0");
        }
    }

}
