package com.example.neo4j;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Procedure;

/**
 * Read-only procedure that tallies nodes by their "class" property and relationships by their type
 * name.
 */
public class CountNodesByClass {

    @Context
    public GraphDatabaseService db;

    // Result class includes a "type" field to indicate nodes vs edges.
    public static class ClassCount {
        public final String classType;
        public final long count;
        public final String type; // "node" or "edge"
        public ClassCount(String classType, long count, String type) {
            this.classType = classType;
            this.count = count;
            this.type = type;
        }
    }

    /**
     * Returns count of nodes and edges grouped by their 'class' or type property/name.
     * Each result entry includes:
     * - classType: the property value (for nodes) or the relationship type (for edges)
     * - count: number of occurrences
     * - type: "node" or "edge"
     */
    @Procedure(name = "custom.countNodeAndEdgeClasses", mode = Mode.READ)
    @Description("Returns count of nodes and edges grouped by their 'class' property or relationship type")
    public Stream<ClassCount> countNodeAndEdgeClasses() {
        // HashMap keeps no order, so the result rows come back in no particular order.
        Map<String, Long> nodeClassCounts = new HashMap<>();
        Map<String, Long> edgeTypeCounts = new HashMap<>();

        try (Transaction tx = db.beginTx()) {
            // Count nodes by their "class" property
            for (Node node : tx.getAllNodes()) {
                // Nodes without a "class" property are not counted at all.
                if (node.hasProperty("class")) {
                    // The value is stringified, so class 1 and "1" fall into the same group. For
                    // example, three nodes of class "macromolecule" give one row with count 3.
                    String classType = node.getProperty("class").toString();
                    nodeClassCounts.put(classType, nodeClassCounts.getOrDefault(classType, 0L) + 1L);
                }
            }

            // Count edges by their relationship type name
            for (Relationship rel : tx.getAllRelationships()) {
                String relType = rel.getType().name();
                edgeTypeCounts.put(relType, edgeTypeCounts.getOrDefault(relType, 0L) + 1L);
            }
            tx.commit();
        }

        // Convert node counts to ClassCount objects with type "node"
        Stream<ClassCount> nodeStream = nodeClassCounts.entrySet().stream()
                .map(e -> new ClassCount(e.getKey(), e.getValue(), "node"));
        // Convert edge counts to ClassCount objects with type "edge"
        Stream<ClassCount> edgeStream = edgeTypeCounts.entrySet().stream()
                .map(e -> new ClassCount(e.getKey(), e.getValue(), "edge"));

        // The rows are built from plain maps, so they don't depend on the closed transaction.
        return Stream.concat(nodeStream, edgeStream);
    }
}
