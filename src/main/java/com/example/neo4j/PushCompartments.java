/*
 * Neo4j write procedure that stores a list of compartment maps in one transaction and returns, for
 * each, its incoming id paired with the id of the stored node. An entry whose entityName already
 * exists on a node labelled compartment maps to that node's newtId; otherwise a node is created
 * from the map's entries with a freshly generated newtId. The incoming-to-stored id table built
 * along the way rewrites parent references of later entries, so list order matters.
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
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class PushCompartments {

    @Context
    public GraphDatabaseService db;

    public static class ProcessMappingResult {
        public final Map<String,Object> result;
        public ProcessMappingResult(Object incoming, Object existing) {
            this.result = new HashMap<>();
            result.put("incoming", incoming);
            result.put("existing", existing);
        }
    }

    /**
     * CALL custom.pushCompartments([
     *   {newtId: 'n1', entityName:'Cytosol', class:'compartment', outside:'Null'},
     *   {newtId: 'n2', entityName:'GrowthMedium', class:'compartment', outside:'something'}
     * ]) YIELD result
     * RETURN result.incoming AS incoming, result.existing AS existing;
     */
    @Procedure(name = "custom.pushCompartments", mode = Mode.WRITE)
    @Description("CALL custom.pushCompartments([{newtId,entityName,class,…},…]) YIELD result INCLUDES keys incoming, existing")
    public Stream<ProcessMappingResult> pushCompartments(@Name("compartments") List<Map<String,Object>> compartments) {
        List<ProcessMappingResult> results = new ArrayList<>();

        try (Transaction tx = db.beginTx()) {
            // Maps each incoming newtId to its stored id; a parent is only translated when its
            // entry came earlier in the list.
            Map<String,String> ids = new HashMap<>();
            for (Map<String,Object> compartment : compartments) {
                // Every entry needs a newtId; the other fields may be absent.
                String incomingId = compartment.get("newtId").toString();
                String entityName = (String) compartment.get("entityName");
                String classLabel = (String) compartment.get("class");
                String parentKey = (String) compartment.get("parent");
                String existing;

                // findNode matches on the compartment label and entityName alone and throws if
                // more than one node matches; an existing node is reused as is, with no properties
                // updated.
                Node node = tx.findNode(Label.label("compartment"),"entityName", entityName);
                if (node != null) {
                    existing = node.getProperty("newtId").toString();

                }else{
                    // The label is the class value, so a created node is found by later lookups,
                    // including ones for later entries in this same call, only when its class is
                    // compartment.
                    Node newNode = tx.createNode(Label.label(classLabel));
                    for (Map.Entry<String,Object> entry : compartment.entrySet()) {
                        String key   = entry.getKey();
                        Object value = entry.getValue();
                        if (value == null) continue; // a null value leaves the property unset

                        if (value instanceof List<?>) {
                            // convert List<?> to String[]
                            String[] array = ((List<?>) value)
                                    .stream()
                                    .map(Object::toString)
                                    .toArray(String[]::new);
                            newNode.setProperty(key, array);

                        } else if ("newtId".equals(key)) {
                            // regenerate newtId
                            String newId = Common.generateNodeId();
                            newNode.setProperty(key, newId);

                        } else if ("parent".equals(key)) {
                            // map old→new parent id if exists, else keep raw
                            String rawParent = value.toString();
                            // Example: if an earlier entry n1 was stored as nwtN_abc, a parent of
                            // n1 is written as nwtN_abc, while an unknown parent is kept
                            // unchanged.
                            String mapped    = ids.get(rawParent);
                            newNode.setProperty(
                                    "parent",
                                    mapped != null ? mapped : rawParent
                            );

                        } else if (value instanceof Map) {
                            // flat nested map (e.g. {“geometricShape”:…, “innerCompartments”:…})
                            @SuppressWarnings("unchecked")
                            Map<String,Object> nested = (Map<String,Object>) value;
                            // Nested keys become top-level properties of the node and can
                            // overwrite properties set from other entries.
                            for (Map.Entry<String,Object> ne : nested.entrySet()) {
                                newNode.setProperty(ne.getKey(), ne.getValue());
                            }

                        } else {
                            // primitives and Strings
                            newNode.setProperty(key, value);
                        }
                    }
                    // Mark the new node as unprocessed.

                    newNode.setProperty("processed", 0);
                    existing=newNode.getProperty("newtId").toString();
                }
                ids.put(incomingId,existing);
                results.add(new ProcessMappingResult(incomingId,existing));
            }
            // All entries commit together; an exception on any entry rolls back every node created
            // in this call.
            tx.commit();
        }
        return results.stream();
    }
}
