/*
 * Tests NuGet package search over node properties in one repository: V2 search with an optional
 * term and ordering, V3 search by keyword or by field filters, the download count and property
 * sets on results, and the failure caused by a duplicated id property. node() inserts a node with
 * id 9000 + n, its properties given as name/value pairs and an optional download count. Teardown
 * deletes properties and stats before the nodes of every repo whose name starts with "nuget-test",
 * so all three kinds of rows go. KeepAll is passed as the filter and records the id of every row
 * the DAO hands it.
 */
package org.talleto.storage.db.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.PackageNugetSearchDaoImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.search.nuget.NugetSearchParams;
import com.jfrog.ph.acl.model.search.nuget.NugetSearchResult;
import com.jfrog.ph.acl.model.search.nuget.filter.NugetAccumulatingFilter;
import com.jfrog.ph.acl.model.search.nuget.orderby.NugetOrderBy;
import com.jfrog.ph.acl.model.search.nuget.orderby.NugetOrderByColumn;
import com.jfrog.ph.acl.model.search.nuget.orderby.NugetSortOrder;

class PackageNugetSearchDaoTest extends StorageTestBase {

    private static final String REPO = "nuget-test";

    /** Keeps every row it sees, in order; the total is the number of rows. */
    static class KeepAll implements NugetAccumulatingFilter {
        final List<Long> ids = new ArrayList<>();

        @Override
        public void process(Map<String, Collection<String>> rowProps) {
            // Each row passed to the filter carries an "id" entry; the first value is parsed as
            // the node id.
            ids.add(Long.parseLong(rowProps.get("id").iterator().next()));
        }

        @Override
        public Pair<List<Long>, Integer> getMatchingNodeIds() {
            return Pair.of(ids, ids.size());
        }
    }

    @BeforeEach
    void insertPackages() throws Exception {
        // Package 1 has 42 downloads and two values for the same dependency key, which tests
        // multi-valued properties.
        node(1, REPO, 1, 42L, "nuget.id", "Newtonsoft.Json", "nuget.version", "13.0.1", "nuget.title", "Json.NET",
                "nuget.tags", "json serializer", "nuget.dependency", "A", "nuget.dependency", "B");
        node(2, REPO, 1, null, "nuget.id", "json", "nuget.version", "1.0.0", "nuget.title", "Zeta");
        node(3, REPO, 1, null, "nuget.id", "Serilog", "nuget.version", "2.0.0", "nuget.title", "Serilog",
                "nuget.description", "logging");
        // This node has no nuget.id; it matches "json" only through its description.
        node(4, REPO, 1, null, "nuget.description", "json helper");
        // Node type 0 instead of 1; this node never appears in a result or total below.
        node(5, REPO, 0, null, "nuget.id", "json.folder");
        // This row is in a different repository, so the repoKey filter excludes it even though its
        // id is "json".
        node(6, REPO + "-other", 1, null, "nuget.id", "json");
    }

    @AfterEach
    void deleteRows() throws Exception {
        ArtifactoryJdbcHelper jdbc = bean(ArtifactoryJdbcHelper.class);
        // Props and stats point at nodes, so they are deleted before the nodes themselves.
        String ids = "(SELECT node_id FROM nodes WHERE repo LIKE 'nuget-test%')";
        jdbc.executeUpdate("DELETE FROM node_props WHERE node_id IN " + ids);
        jdbc.executeUpdate("DELETE FROM stats WHERE node_id IN " + ids);
        jdbc.executeUpdate("DELETE FROM nodes WHERE repo LIKE 'nuget-test%'");
    }

    @Test
    void searchesV2WithAndWithoutTerm() {
        PackageNugetSearchDaoImpl dao = bean(PackageNugetSearchDaoImpl.class);
        NugetSearchResult all = dao.searchNugetPackageV2(params(null), new KeepAll());
        // Nodes 1 to 4 match, four rows: node 5 is left out by its node type and node 6 by its
        // repository.
        assertEquals(4, all.getTotal());
        // asList allows the null name of the package without nuget.id, which sorts last here;
        // List.of would reject null.
        assertEquals(asList("json", "Newtonsoft.Json", "Serilog", null), names(all));
        PackageArtifact json = all.getPackages().get(1);
        // The count comes from the stats row inserted for node 9001.
        assertEquals(42L, json.getDownloadCount());
        assertEquals(Set.of("A", "B"), json.getProperties().get("nuget.dependency"));
        // "9001" is both the node id and the created value that node() writes for this package.
        assertEquals(Set.of("9001"), json.getProperties().get("published"));

        // an exact match comes first, then the given order
        NugetSearchResult term = dao.searchNugetPackageV2(NugetSearchParams.builder().repoKey(REPO).searchTerm("JSON")
                .orderBy(List.of(new NugetOrderBy(NugetOrderByColumn.TITLE, NugetSortOrder.DESC))).build(),
                new KeepAll());
        // JSON matches "json" case-insensitively and comes first; under TITLE DESC, node 4, which
        // has no title, then comes before Json.NET, and Serilog does not match at all.
        assertEquals(asList("json", null, "Newtonsoft.Json"), names(term));
    }

    @Test
    void searchesV3ByKeywordAndByFilters() {
        PackageNugetSearchDaoImpl dao = bean(PackageNugetSearchDaoImpl.class);
        NugetSearchResult keyword = dao.searchNugetPackageV3(params("json"), new KeepAll());
        // the package without nuget.id is counted by the filter but left out of the result
        assertEquals(3, keyword.getTotal());
        assertEquals(List.of("json", "Newtonsoft.Json"), names(keyword));
        // id:JSON matches both json and Newtonsoft.Json, and the version filter ignores the
        // "+sha.5" suffix, so only 13.0.1 remains.
        assertEquals(List.of("Newtonsoft.Json"), names(dao.searchNugetPackageV3(params("id:JSON version:13.0.1+sha.5"),
                new KeepAll())));
        // packageid: needs the whole id (ignoring case), unlike id:, so Newtonsoft.Json is left
        // out.
        assertEquals(List.of("json"), names(dao.searchNugetPackageV3(params("packageid:JSON"), new KeepAll())));
        // The two filters must both hold, and they match different packages, so the result is
        // empty.
        assertEquals(List.of(), names(dao.searchNugetPackageV3(params("version:13.0.1 title:zeta"), new KeepAll())));
        // An unknown field adds no condition, so every package with an id is returned.
        assertEquals(List.of("json", "Newtonsoft.Json", "Serilog"),
                names(dao.searchNugetPackageV3(params("unknown:x"), new KeepAll())));
    }

    @Test
    void aDuplicatedIdPropertyFailsTheSearch() throws Exception {
        // A second nuget.id row for node 9003 (Serilog, which matches "log") makes the search
        // throw a StorageException.
        bean(ArtifactoryJdbcHelper.class).executeUpdate("INSERT INTO node_props VALUES (?, 9003, 'nuget.id', 'x')",
                bean(DbService.class).nextId());
        assertThrows(StorageException.class,
                () -> bean(PackageNugetSearchDaoImpl.class).searchNugetPackageV2(params("log"), new KeepAll()));
    }

    private static NugetSearchParams params(String term) {
        return NugetSearchParams.builder().repoKey(REPO).searchTerm(term).build();
    }

    private static List<String> names(NugetSearchResult result) {
        return result.getPackages().stream()
                .map(p -> PackageNugetSearchDaoImpl.getArtifactPropValue("nuget.id", p)).toList();
    }

    private static List<String> asList(String... names) {
        return java.util.Arrays.asList(names);
    }

    private void node(int id, String repo, int type, Long downloads, String... props) throws Exception {
        ArtifactoryJdbcHelper jdbc = bean(ArtifactoryJdbcHelper.class);
        // Node ids start at 9001, and created and modified are set to the same number.
        long nodeId = 9000 + id;
        jdbc.executeUpdate("INSERT INTO nodes (node_id, node_type, repo, node_path, node_name, created, modified,"
                + " bin_length) VALUES (?, ?, ?, 'pkgs', ?, ?, ?, 10)", nodeId, type, repo, "p" + id + ".nupkg",
                nodeId, nodeId);
        // props must have an even length, since it alternates names and values.
        for (int i = 0; i < props.length; i += 2) {
            jdbc.executeUpdate("INSERT INTO node_props VALUES (?, ?, ?, ?)", bean(DbService.class).nextId(), nodeId,
                    props[i], props[i + 1]);
        }
        if (downloads != null) {
            jdbc.executeUpdate("INSERT INTO stats VALUES (?, ?)", nodeId, downloads);
        }
    }
}
