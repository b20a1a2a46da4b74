/*
 * Runs each custom.* procedure through Cypher against one embedded Neo4j, the way a client would.
 * It checks rows, ids and graph counts afterwards. The procedure classes are registered once for
 * all tests, and the graph is wiped before each test. The static run helper feeds every query and
 * turns each result row into a map. count and result read single values out of those rows. epn,
 * complex and CRITERIA build the inputs shared by the matching and pushing tests.
 */
package com.example.neo4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.QueryExecutionException;
import org.neo4j.kernel.api.procedure.GlobalProcedures;
import org.neo4j.kernel.internal.GraphDatabaseAPI;

/** Calls each custom.* procedure through Cypher in an embedded Neo4j, as a client does. */
class ProceduresTest {

    @TempDir
    static Path home;

    static DatabaseManagementService dbms;
    static GraphDatabaseService db;

    @BeforeAll
    static void start() throws Exception {
        dbms = new DatabaseManagementServiceBuilder(home).build();
        db = dbms.database("neo4j");
        // Registering the classes in the database's procedure registry makes their procedures
        // callable by name from CALL. This must happen before any test runs a query.
        GlobalProcedures procedures =
                ((GraphDatabaseAPI) db).getDependencyResolver().resolveDependency(GlobalProcedures.class);
        for (Class<?> c : List.of(ClearDatabase.class, CountNodesByClass.class, GetNeighbors.class,
                PushCompartments.class, PushSubmaps.class, PushProcess.class, GetAllNodes.class,
                PushComplexes.class)) {
            procedures.registerProcedure(c);
        }
    }

    @AfterAll
    static void stop() {
        dbms.shutdown();
    }

    /**
     * Every test shares one database, so wiping all nodes and relationships first stops counts and
     * id reuse from leaking between tests.
     */
    @BeforeEach
    void clear() {
        run("MATCH (n) DETACH DELETE n");
    }

    /**
     * Arguments alternate key then value, e.g. run(q, "id", "A") gives {id: "A"}. An odd count or
     * a non-String key throws. Rows are collected inside the callback because
     * executeTransactionally commits and closes the result when the callback returns.
     */
    static List<Map<String, Object>> run(String cypher, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return db.executeTransactionally(cypher, params, r -> r.stream().collect(Collectors.toList()));
    }

    /**
     * Expects the query to return at least one row with a column named c. Cypher's count() comes
     * back as a Long, hence the cast.
     */
    static long count(String cypher) {
        return (Long) run(cypher).get(0).get("c");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> result(Map<String, Object> row) {
        return (Map<String, Object>) row.get("result");
    }

    /**
     * The two contributions add up to 1.0. An exact match on both properties scores 1.0, and a
     * match on the multimer flag alone scores 0.3.
     */
    static final Map<String, Object> CRITERIA = Map.of(
            "multimer", Map.of("contribution", 0.3, "type", "boolean"),
            "stateVariables", Map.of("contribution", 0.7, "type", "array"));

    /**
     * Map.of builds an immutable map that rejects nulls. Tests copy it into a HashMap before
     * changing a field.
     */
    static Map<String, Object> epn(String newtId, String entityName, List<String> states) {
        return Map.of("newtId", newtId, "entityName", entityName, "class", "macromolecule",
                "category", "EPN", "parent", "c1", "multimer", false, "stateVariables", states);
    }

    /**
     * Wrapped in a HashMap so tests can put a null parent or remove newtId, which Map.of would not
     * allow. Every complex built here uses newtId cx.
     */
    static Map<String, Object> complex(String entityName, List<Map<String, Object>> children) {
        return new HashMap<>(Map.of("newtId", "cx", "entityName", entityName, "class", "complex",
                "category", "EPN", "parent", "c1", "multimer", false, "stateVariables", List.of(),
                "children", children));
    }

    @Test
    void clearDatabaseDeletesEverything() {
        run("CREATE (:EPN {newtId:'a'})-[:consumption]->(:process {newtId:'p'})");
        run("CALL custom.clearDatabase()");
        assertEquals(0, count("MATCH (n) RETURN count(n) AS c"));
        assertEquals(0, count("MATCH ()-[r]->() RETURN count(r) AS c"));
    }

    @Test
    void countNodeAndEdgeClassesGroupsByClassAndType() {
        // The node with no class property is left out of the expected rows.
        run("CREATE (a {class:'macromolecule'}), (b {class:'macromolecule'}), ({class:'macromolecule'}),"
                + " (p {class:'process'}), (), (a)-[:consumption]->(p), (b)-[:consumption]->(p)");
        // Rows are compared as a set, so the order the procedure emits them in does not matter.
        Set<List<Object>> rows = run("CALL custom.countNodeAndEdgeClasses()").stream()
                .map(r -> List.of(r.get("classType"), r.get("count"), r.get("type")))
                .collect(Collectors.toSet());
        assertEquals(Set.of(List.of("macromolecule", 3L, "node"), List.of("process", 1L, "node"),
                List.of("consumption", 2L, "edge")), rows);
    }

    @Test
    void getNeighborsListsDirectNeighborsAndEpnsBeyondProcesses() {
        // P also produces C. The expected set still lists C only through belongs_to_complex, so C
        // must not appear a second time via the process.
        run("CREATE (a:EPN {newtId:'A'}), (p:process {newtId:'P'}), (c:complex {newtId:'C'}), (b:EPN {newtId:'B'}),"
                + " (a)-[:belongs_to_complex]->(c), (p)-[:production]->(c), (p)-[:production]->(b),"
                + " (a)-[:consumption]->(p)");
        String q = "CALL custom.getNeighbors($id) YIELD node, rel RETURN node.newtId AS id, type(rel) AS rel";
        Set<List<Object>> rows = run(q, "id", "A").stream()
                .map(r -> List.of(r.get("id"), r.get("rel"))).collect(Collectors.toSet());
        assertEquals(Set.of(List.of("P", "consumption"), List.of("B", "production"),
                List.of("C", "belongs_to_complex")), rows);
        assertTrue(run(q, "id", "unknown").isEmpty());
        // A second node with newtId A makes the lookup ambiguous, and the call is expected to
        // fail.
        run("CREATE (:EPN {newtId:'A'})");
        assertThrows(QueryExecutionException.class, () -> run(q, "id", "A"));
        // SHOW TRANSACTIONS lists its own transaction. A count of 1 therefore means the failed
        // call left no transaction open.
        assertEquals(1, count("SHOW TRANSACTIONS YIELD transactionId RETURN count(*) AS c"));
    }

    @Test
    void pushCompartmentsRemapsIdsAndReusesByName() {
        List<Map<String, Object>> rows = run("CALL custom.pushCompartments($c) YIELD result RETURN result", "c", List.of(
                Map.of("newtId", "n1", "entityName", "Cytosol", "class", "compartment"),
                Map.of("newtId", "n2", "entityName", "Nucleus", "class", "compartment", "parent", "n1"),
                Map.of("newtId", "n3", "entityName", "Cytosol", "class", "compartment")));
        String n1 = (String) result(rows.get(0)).get("existing");
        // The input id n1 must be replaced by a generated id with the prefix nwtN_ and exactly 41
        // characters. The id is also the assertion message.
        assertTrue(n1.startsWith("nwtN_") && n1.length() == 41, n1);
        // n3 has the same entityName as n1, so it reuses the first compartment's id instead of
        // creating a node.
        assertEquals(n1, result(rows.get(2)).get("existing"));
        // The Nucleus parent given as n1 is stored rewritten to the generated id. Along with the
        // node count of 2, this shows ids are remapped within one batch.
        assertEquals(n1, run("MATCH (n:compartment {entityName:'Nucleus'}) RETURN n.parent AS p").get(0).get("p"));
        assertEquals(2, count("MATCH (n) RETURN count(n) AS c"));
        // The parent:null is written as a Cypher literal because Java's Map.of cannot hold a null
        // value.
        assertEquals(1, run("CALL custom.pushCompartments([{newtId:'n4', entityName:'Golgi', class:'compartment',"
                + " parent:null}]) YIELD result RETURN result").size());
    }

    @Test
    void pushSubmapsCreatesOnceAndRejectsBatchWithoutEntityName() {
        String q = "CALL custom.pushSubmaps($s) YIELD result RETURN result";
        Map<String, Object> submap = Map.of("newtId", "s1", "entityName", "Glycolysis", "class", "submap");
        Object first = result(run(q, "s", List.of(submap)).get(0)).get("existing");
        // Pushing the same submap twice returns the same id and leaves one node.
        assertEquals(first, result(run(q, "s", List.of(submap)).get(0)).get("existing"));
        assertEquals(1, count("MATCH (n:submap) RETURN count(n) AS c"));

        Map<String, Object> other = Map.of("newtId", "s2", "entityName", "TCA", "class", "submap");
        // The second entry lacks entityName, so the whole call fails.
        assertThrows(QueryExecutionException.class,
                () -> run(q, "s", List.of(other, Map.of("newtId", "s3", "class", "submap"))));
        // The count is still 1, so the valid TCA entry in the failed batch was not kept either.
        // The transaction rolled back as a unit.
        assertEquals(1, count("MATCH (n:submap) RETURN count(n) AS c"));
        Map<String, Object> numbered = new HashMap<>(Map.of("newtId", "s4", "entityName", "TCA", "class", "submap",
                "ids", List.of(1, 2)));
        numbered.put("parent", null);
        run(q, "s", List.of(numbered));
        // Numeric ids 1 and 2 are expected to be stored as the strings '1' and '2'.
        assertEquals(1, count("MATCH (n:submap) WHERE n.ids = ['1', '2'] RETURN count(n) AS c"));
    }

    @Test
    void pushProcessReusesAboveThresholdsAndCreatesBelow() {
        // The four numbers are thresholds for reusing an existing process. Each pushed process has
        // one target d and no modifiers.
        String q = "CALL custom.pushProcess($p, 60.0, 60.0, 60.0, 70.0) YIELD result RETURN result";
        Function<List<String>, Object> push = sources -> result(run(q, "p", List.of(Map.of(
                "newtId", "in", "class", "process", "parent", "c1", "sourceNewtIds", sources,
                "targetNewtIds", List.of("d"), "modifierNewtIds", List.of()))).get(0)).get("existing");
        Object created = push.apply(List.of("a", "b", "c"));
        // Sources a, c, x share two of three with the stored a, b, c, and are expected to clear
        // the thresholds and reuse the process.
        assertEquals(created, push.apply(List.of("a", "c", "x")));
        // A lone source x shares nothing with a, b, c, so a new process is created.
        assertNotEquals(created, push.apply(List.of("x")));
        Map<String, Object> orphan = new HashMap<>(Map.of("newtId", "np", "class", "process", "sourceNewtIds",
                List.of("a"), "targetNewtIds", List.of(), "modifierNewtIds", List.of(), "stoichiometry", List.of(1)));
        orphan.put("parent", null);
        // A process with a null parent and numeric stoichiometry still yields a row.
        assertEquals(1, run(q, "p", List.of(orphan)).size());
        orphan.remove("newtId");
        // Without newtId the push fails. The final count of 3 covers the first process, the x
        // process and the orphan only.
        assertThrows(QueryExecutionException.class, () -> run(q, "p", List.of(orphan)));
        assertEquals(3, count("MATCH (n:process) RETURN count(n) AS c"));
    }

    @Test
    void getEPNsKeepsNodesReachingThreshold() {
        run("CREATE (:EPN {newtId:'ab', category:'EPN', class:'macromolecule', entityName:'P53', parent:'c1',"
                + " multimer:false, stateVariables:['a','b']}),"
                + " (:EPN {newtId:'bc', category:'EPN', class:'macromolecule', entityName:'P53', parent:'c1',"
                + " multimer:false, stateVariables:['b','c']})");
        String q = "CALL custom.getEPNs('macromolecule', 'P53', $criteria, 'c1', $t, $input) YIELD node"
                + " RETURN node.newtId AS id";
        Map<String, Object> input = Map.of("multimer", false, "stateVariables", List.of("a", "b"));
        // At threshold 0.9 only ab is returned. It equals the input on both criteria and scores
        // 0.3 + 0.7 = 1.0. bc shares the multimer flag but only one state.
        assertEquals(List.of(Map.of("id", "ab")), run(q, "criteria", CRITERIA, "t", 0.9, "input", input));
        // Lowering the threshold to 0.5 lets bc through as well.
        assertEquals(Set.of("ab", "bc"), run(q, "criteria", CRITERIA, "t", 0.5, "input", input).stream()
                .map(r -> r.get("id")).collect(Collectors.toSet()));
        run("CREATE (:EPN {newtId:'on', category:'EPN', class:'macromolecule', entityName:'RAS', parent:'c1',"
                + " multimer:false, active:true, size:2})");
        // Boolean and number criteria are checked here on a node whose values equal the inline
        // input exactly.
        Map<String, Object> criteria = Map.of("active", Map.of("contribution", 0.5, "type", "boolean"),
                "size", Map.of("contribution", 0.5, "type", "number"));
        assertEquals(List.of(Map.of("id", "on")), run("CALL custom.getEPNs('macromolecule', 'RAS', $criteria, 'c1', 0.9,"
                + " {active:true, size:2}) YIELD node RETURN node.newtId AS id", "criteria", criteria));
    }

    @Test
    void nodesMatchScoresByClassCriteria() {
        String q = "CALL custom.nodesMatch($a, $b, $criteria, 0.9) YIELD result RETURN result";
        Map<String, Object> criteria = Map.of("macromolecule", CRITERIA);
        Map<String, Object> a = epn("x", "P53", List.of("p"));
        Map<String, Object> multimer = new HashMap<>(a);
        multimer.put("multimer", true);
        // Same class, name, multimer flag and states gives true.
        assertEquals(true, run(q, "a", a, "b", epn("y", "P53", List.of("p")), "criteria", criteria).get(0).get("result"));
        // Only the multimer flag differs, so just the 0.7 state contribution can remain, which is
        // below 0.9.
        assertEquals(false, run(q, "a", a, "b", multimer, "criteria", criteria).get(0).get("result"));
        // A different entityName is expected to fail the match even though the states agree.
        assertEquals(false, run(q, "a", a, "b", epn("y", "MDM2", List.of("p")), "criteria", criteria).get(0).get("result"));
        // With no criteria for the class, even a node compared with itself is not a match.
        assertEquals(false, run(q, "a", a, "b", a, "criteria", Map.of()).get(0).get("result"));
    }

    @Test
    void matchAndPushEPNReusesAlikeNodeAndCreatesOthers() {
        String q = "CALL custom.matchAndPushEPN($n, $criteria, 0.9) YIELD result RETURN result";
        Object created = result(run(q, "n", epn("e1", "P53", List.of("p")), "criteria", CRITERIA).get(0)).get("existing");
        // e2 matches e1 on every field except newtId, so the stored node is reused.
        assertEquals(created, result(run(q, "n", epn("e2", "P53", List.of("p")), "criteria", CRITERIA).get(0)).get("existing"));
        // A different state variable drops the score below 0.9 and creates a second node. The
        // count of 2 confirms this.
        assertNotEquals(created, result(run(q, "n", epn("e3", "P53", List.of("q")), "criteria", CRITERIA).get(0)).get("existing"));
        assertEquals(2, count("MATCH (n:EPN) RETURN count(n) AS c"));
        Map<String, Object> atp = new HashMap<>(Map.of("newtId", "e4", "entityName", "ATP", "class", "simple chemical",
                "category", "EPN", "parent", "c1", "stateVariables", List.of(1)));
        atp.put("label", null);
        // This input has no multimer key, a null label and numeric states, and the call must still
        // return one row.
        assertEquals(1, run(q, "n", atp, "criteria", CRITERIA).size());
    }

    @Test
    void getEPNByNewtIdReturnsPropertiesUnderResult() {
        run("CREATE (:EPN {newtId:'e1', category:'EPN', entityName:'P53'})");
        // The returned value nests the node's properties under a result key of its own.
        String q = "CALL custom.getEPNByNewtId($id) YIELD result RETURN result.result AS node";
        List<Map<String, Object>> rows = run(q, "id", "e1");
        assertEquals(1, rows.size());
        assertEquals("P53", ((Map<?, ?>) rows.get(0).get("node")).get("entityName"));
        assertTrue(run(q, "id", "unknown").isEmpty());
    }

    @Test
    void pushComplexesCreatesThenReusesWithChildren() {
        String q = "CALL custom.pushComplexes($x, $criteria, 0.9) YIELD result RETURN result";
        List<Map<String, Object>> complex = List.of(Map.of("newtId", "cx", "entityName", "P53:MDM2",
                "class", "complex", "category", "EPN", "parent", "c1", "multimer", false,
                "stateVariables", List.of(), "children", List.of(epn("k1", "P53", List.of("p")),
                        epn("k2", "MDM2", List.of()))));
        Map<String, Object> criteria = Map.of("complex", CRITERIA, "macromolecule", CRITERIA);
        // The existing field holds the complex id and the list of its child ids.
        Map<?, ?> created = (Map<?, ?>) result(run(q, "x", complex, "criteria", criteria).get(0)).get("existing");
        // Each of the two children is linked to the complex by belongs_to_complex.
        assertEquals(2, count("MATCH (:EPN)-[r:belongs_to_complex]->(:complex) RETURN count(r) AS c"));

        Map<?, ?> reused = (Map<?, ?>) result(run(q, "x", complex, "criteria", criteria).get(0)).get("existing");
        // Re-pushing the same complex reuses both the complex and its children. Children are
        // compared as sets, and the total of 3 nodes shows nothing new was created.
        assertEquals(created.get("complex"), reused.get("complex"));
        assertEquals(Set.copyOf((List<?>) created.get("children")), Set.copyOf((List<?>) reused.get("children")));
        assertEquals(3, count("MATCH (n) RETURN count(n) AS c"));
    }

    @Test
    void pushComplexesReusesOnlySameNameWithOneExistingChildPerIncomingChild() {
        String q = "CALL custom.pushComplexes($x, $criteria, 0.9) YIELD result RETURN result.existing.complex AS id";
        Map<String, Object> criteria = Map.of("complex", CRITERIA, "macromolecule", CRITERIA);
        Function<Map<String, Object>, Object> push = c -> run(q, "x", List.of(c), "criteria", criteria).get(0).get("id");
        // This stored complex has one P53 child in state p and one in state q.
        Object pq = push.apply(complex("P53:P53", List.of(epn("k1", "P53", List.of("p")), epn("k2", "P53", List.of("q")))));
        // Both incoming children match only the single stored p child. With no one-to-one pairing
        // the complex is not reused.
        assertNotEquals(pq, push.apply(complex("P53:P53", List.of(epn("k3", "P53", List.of("p")), epn("k4", "P53", List.of("p"))))));
        // The children are identical but the name differs, so a new complex is made.
        assertNotEquals(pq, push.apply(complex("Other", List.of(epn("k5", "P53", List.of("p")), epn("k6", "P53", List.of("q"))))));
        Map<String, Object> orphan = complex("Free", List.of());
        orphan.put("parent", null);
        orphan.put("unitsOfInformation", List.of(1));
        // A complex with no children, a null parent and numeric units of information is still
        // accepted.
        push.apply(orphan);
        orphan.remove("newtId");
        // Without newtId the push fails. This leaves 4 complexes: pq, the two non-matching ones
        // and the orphan.
        assertThrows(QueryExecutionException.class, () -> push.apply(orphan));
        assertEquals(4, count("MATCH (n:complex) RETURN count(n) AS c"));
    }
}
