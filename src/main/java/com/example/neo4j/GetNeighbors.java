package com.example.neo4j;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class GetNeighbors {

    @Context
    public GraphDatabaseService db;

    public static class NeighborPair {
        public final Node node;
        public final Relationship rel;

        public NeighborPair(Node node, Relationship rel) {
            this.node = node;
            this.rel = rel;
        }
    }

    public static class Result{
        public final Node node;

        public Result(Node node) {
            this.node = node;
        }
    }

    /**
     * Lists each direct neighbor of the node with this newtId, plus EPN nodes one step beyond any
     * "process" neighbor. Each is paired with the relationship that reached it.
     */
    @Procedure(name = "custom.getNeighbors", mode = Mode.READ)
    public Stream<NeighborPair>getNeighbors(
            @Name("newtId") String newtId
    ) {
        Transaction tx = db.beginTx();
        // An EPN node takes precedence over a process node. findNode throws if more than one node
        // carries the label and value, and the transaction is then closed before rethrowing.
        Node entry;
        try {
            entry = tx.findNode(Label.label("EPN"), "newtId", newtId);
            if (entry == null) {
                entry = tx.findNode(Label.label("process"), "newtId", newtId);
            }
        } catch (RuntimeException e) {
            tx.close();
            throw e;
        }
        if (entry == null) {
            tx.close();
            return Stream.empty();
        }

        Set<Node> seen    = new HashSet<>();
        seen.add(entry);
        List<NeighborPair> out = new ArrayList<>();

        // first-hop: relationships of the entry node
        for (Relationship rel : entry.getRelationships()) {
            Node nbr = rel.getOtherNode(entry);
            if (seen.add(nbr)) {
                out.add(new NeighborPair(nbr, rel));
                // second-hop: for a "process" neighbor, also collect its EPN neighbors
                if(nbr.hasLabel(Label.label("process"))){
                    for (Relationship r2 : nbr.getRelationships()) {
                        Node epn = r2.getOtherNode(nbr);
                        // The label test runs first, so a non-EPN node met here is not marked
                        // seen and is still listed if it is also a direct neighbor.
                        if (epn.hasLabel(Label.label("EPN")) && seen.add(epn)) {
                            out.add(new NeighborPair(epn, r2));
                        }
                    }

                }


            }
        }

        // The returned nodes and relationships belong to this transaction, so it stays open until
        // the caller has read the rows and closes the stream.
        return out.stream().onClose(tx::close);
    }
}
