/*
 * Neo4j write procedure custom.clearDatabase, which removes every node together with its
 * relationships by running a Cypher DETACH DELETE inside one transaction and committing it; it
 * returns no rows.
 */
package com.example.neo4j;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Procedure;

public class ClearDatabase {

    @Context
    public GraphDatabaseService db;
    /**
     * Deletes all nodes and relationships in the database using the Java API.
     */
    @Procedure(name = "custom.clearDatabase", mode = Mode.WRITE)
    @Description("Deletes all nodes and relationships in the database using the Java API without returning a result.")
    public void clearDatabase() {
        try (Transaction tx = db.beginTx()) {
            tx.execute("MATCH (n) DETACH DELETE n");
            tx.commit();
        } catch (Exception e) {
            // Failures from the query or the commit surface as an error; the transaction closes
            // first, so uncommitted deletions are rolled back.
            throw new RuntimeException("Failed to clear the database", e);
        }
    }
}
