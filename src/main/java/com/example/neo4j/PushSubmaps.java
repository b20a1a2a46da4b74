/*
 * Registers the custom.pushSubmaps procedure, which reuses or creates a submap node for each
 * incoming map in one transaction. The lookup matches nodes of any label whose class property is
 * 'submap' and whose entityName equals the incoming entityName, whatever class the incoming map
 * gives. On a miss it creates a node labelled with the incoming class, copies the non-null
 * entries, generates a new newtId and sets processed to 0. Each incoming map yields one row
 * pairing its newtId with the reused or new id.
 */
package com.example.neo4j;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class PushSubmaps {

     @Context
     public GraphDatabaseService db;

     public static class ProcessMappingResult {
         public final Map<String, Object> result = new HashMap<>();

         public ProcessMappingResult(String incoming, String existing) {
             result.put("incoming", incoming);
             result.put("existing", existing);
         }
     }

     @Procedure(name = "custom.pushSubmaps", mode = Mode.WRITE)
     @Description("CALL custom.pushSubmaps($nodesData) YIELD result - For each data in nodesData, if a node exists with n.class='submap' and n.entityName=data.entityName, returns {incoming: data.newtId, existing: n.newtId}; else creates such a node and returns the mapping.")
     public Stream<ProcessMappingResult> pushSubmaps(@Name("nodesData") List<Map<String, Object>> nodesData) {
         List<ProcessMappingResult> results = new ArrayList<>();

         try (Transaction tx = db.beginTx()) {
             for (Map<String, Object> data : nodesData) {
                 // newtId, entityName and class must all be present. A null value throws here, and
                 // the whole call fails with nothing committed.
                 String incomingNewtId = data.get("newtId").toString();
                 String entityName = data.get("entityName").toString();
                 String classLabel = data.get("class").toString(); // use provided class

                 Map<String, Object> params = new HashMap<>();
                 params.put("entityName", entityName);

                 // Query existing submap by entityName
                 Result queryResult = tx.execute(
                     "MATCH (n) WHERE n.class = 'submap' AND n.entityName = $entityName RETURN n", 
                     params
                 );

                 // Only the first row is used. If several submaps share the entityName, which one
                 // is reused depends on the query's row order.
                 if (queryResult.hasNext()) {
                     Map<String, Object> row = queryResult.next();
                     Node existingNode = (Node) row.get("n");
                     String existingNewtId = existingNode.getProperty("newtId").toString();

                     results.add(new ProcessMappingResult(incomingNewtId, existingNewtId));
                 } else {
                     // Create a new node dynamically with the provided class
                     Node newNode = tx.createNode(Label.label(classLabel));
                   
                     // Set the properties (including entityName and class)
                     for (Map.Entry<String, Object> entry : data.entrySet()) {
                     	Object value = entry.getValue();    
                         if (value == null) continue; // a null value leaves the property unset
                     	// Lists are stored as String arrays of element text, and a newtId value is
                     	// replaced by a generated id.
                     	if (value instanceof List<?> listVal) {
                             newNode.setProperty(entry.getKey(), 
                                 listVal.stream().map(Object::toString).toArray(String[]::new));
                         } else {
                             if(entry.getKey().equals("newtId")) {
                             	String newtId = Common.generateNodeId();
                             	newNode.setProperty(entry.getKey(), newtId);
                             }else {
                             	newNode.setProperty(entry.getKey(), value);
                             }
                         }
                     }

                     newNode.setProperty("processed", 0);
                     
                     // The reported id is the generated one, not the caller's newtId.
                     String newNodeNewtId = newNode.getProperty("newtId").toString();

                     results.add(new ProcessMappingResult(incomingNewtId, newNodeNewtId));
                 }
             }

             // Commit happens only after all entries are handled, so a failure on any entry
             // discards every node created in this call.
             tx.commit();
         } catch (Exception e) {
             // Errors are printed and passed on, so the caller sees the failure.
             e.printStackTrace();
             throw new RuntimeException("Failed to push submaps", e);
         }

         return results.stream();
     }
 }
