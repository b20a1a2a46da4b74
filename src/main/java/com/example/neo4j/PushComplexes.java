/*
 * Registers the custom.pushComplexes procedure, which merges incoming complexes and their child
 * EPN maps into the graph inside one transaction. For each incoming complex it looks up stored EPN
 * complexes under the same parent and entityName and scores multimer, stateVariables and
 * unitsOfInformation against the "complex" weights in epnCriteria. It then requires every incoming
 * child to match a distinct stored child through custom.nodesMatch. The first candidate that
 * passes is reused. Otherwise each child goes through custom.matchAndPushEPN, and a new complex is
 * created and linked to those children. The complexIds map carries each incoming id to its stored
 * id across iterations, so a parent resolves only if it appeared earlier in the input.
 */
package com.example.neo4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.procedure.Context;
import org.neo4j.procedure.Description;
import org.neo4j.procedure.Mode;
import org.neo4j.procedure.Name;
import org.neo4j.procedure.Procedure;

public class PushComplexes {

    @Context
    public GraphDatabaseService db;

    /**
     * One output row. Its "incoming" entry is the caller's newtId, and "existing" is a map holding
     * the chosen complex id under "complex" and the child id mappings under "children".
     */
    public static class ProcessMappingResult {
        public final Map<String, Object> result = new HashMap<>();

        public ProcessMappingResult(String incoming, Object existing) {
            result.put("incoming", incoming);
            result.put("existing", existing);
        }
    }

   @Procedure(name = "custom.pushComplexes", mode = Mode.WRITE)
@Description("Pushes complex nodes with their child EPN nodes into the database. " +
        "Checks for existing complexes with the same entityName and parent; " +
        "compares all children using custom.nodesMatch and complex properties using epnCriteria. " +
        "If all match, reuses complex. Otherwise, creates new complex.")
public Stream<ProcessMappingResult> pushComplexes(
        @Name("complexes") List<Map<String, Object>> complexes,
        @Name("epnCriteria") Map<String, Map<String, Object>> epnCriteria,
        @Name("threshold") double threshold) {

    List<ProcessMappingResult> resultsList = new ArrayList<>();
    // The order left here matters because parent ids are looked up in complexIds. Only a parent
    // complex handled earlier in this loop has an entry there; otherwise the raw parent id is
    // queried as it is.
    Common.sortByParentNullFirst(complexes);
    
    try (Transaction tx = db.beginTx()) {
        // Store mapping between incoming complex newtId and matched/created complex newtId
        Map<String, String> complexIds = new HashMap<>();

        for (Map<String, Object> incomingComplex : complexes) {
            String entityName = (String) incomingComplex.get("entityName");
            // A complex without a parent matches no stored complex, since Cypher equality with null
            // is never true, and is always created.
            String rawParent = (String) incomingComplex.get("parent");
            // Used both as the key in complexIds and as the "incoming" value of this complex's
            // result row.
            String incomingNewtId = (String) incomingComplex.get("newtId");

            // Map parent to matched/created complex newtId if it exists
            String parentMatchId = complexIds.getOrDefault(rawParent, rawParent);

            // Query existing complexes with same parent
            org.neo4j.graphdb.Result checkResult = tx.execute(
                "MATCH (c:complex) " +
                " WHERE c.category='EPN' AND c.class='complex' AND c.parent=$parent " +
                " RETURN c",
                Collections.singletonMap("parent", parentMatchId)
            );

            // A null children list rejects every candidate at the count check below, so such a
            // complex is always created, with an empty children array.
            List<Map<String, Object>> incomingChildren = (List<Map<String, Object>>) incomingComplex.get("children");

            // complexMatchFound stops the candidate loop at the first accepted complex.
            // childrenMappings is replaced only when a candidate is accepted.
            boolean complexMatchFound = false;
            Node matchedComplex = null;
            List<Map<String, Object>> childrenMappings = new ArrayList<>();

            // Check each candidate complex
            while (checkResult.hasNext() && !complexMatchFound) {
                // Candidates are tried in the order the query returns them, and the first one that
                // passes every check wins.
                Node candidateComplex = (Node) checkResult.next().get("c");
                // Only a complex with the same entityName can be reused.
                if (!Objects.equals(entityName, candidateComplex.getProperty("entityName", null))) continue;

                // --- Compare complex properties using epnCriteria ---
                // HashMap allows missing (null) properties, which are skipped below
                Map<String, Object> inputProps = new HashMap<>();
                inputProps.put("multimer", incomingComplex.get("multimer"));
                inputProps.put("stateVariables", incomingComplex.get("stateVariables"));
                inputProps.put("unitsOfInformation", incomingComplex.get("unitsOfInformation"));

                // Missing stored properties default to false and to empty lists. The casts expect
                // string arrays, which is the form the creation path below writes.
                boolean candidateMultimer = (boolean) candidateComplex.getProperty("multimer", false);
                List<String> candidateStates = Arrays.asList((String[]) candidateComplex.getProperty("stateVariables", new String[0]));
                List<String> candidateUnits = Arrays.asList((String[]) candidateComplex.getProperty("unitsOfInformation", new String[0]));

                // epnCriteria must contain a "complex" entry; otherwise the loop below throws and
                // the call fails.
                Map<String, Object> criteriaMap = epnCriteria.get("complex");
                // Weighted sum, for example multimer weight 0.5 (equal, adds 0.5) plus
                // stateVariables weight 0.5 with {a,b} against {a} (Jaccard 0.5, adds 0.25) gives
                // 0.75. With threshold 0.8 that candidate is skipped.
                double matchScore = 0.0;

                for (String property : criteriaMap.keySet()) {
                    Map<String, Object> criteria = (Map<String, Object>) criteriaMap.get(property);
                    double weight = ((Number) criteria.get("contribution")).doubleValue();
                    String type = (String) criteria.get("type");

                    Object inputValue = inputProps.get(property);
                    // A property missing from the incoming complex adds nothing, but the full
                    // threshold still applies, so missing properties lower the score.
                    if (inputValue == null) continue;

                    // Only the property named multimer is scored as a boolean. Other boolean-typed
                    // keys add nothing.
                    if (type.equals("boolean") && property.equals("multimer")) {
                        boolean inputBool = (Boolean) inputValue;
                        matchScore += (candidateMultimer == inputBool ? 1.0 : 0.0) * weight;
                    } else if (type.equals("array")) {
                        List<String> inputList = (List<String>) inputValue;
                        // Any array-typed property not named stateVariables is compared against
                        // the candidate's unitsOfInformation.
                        List<String> candidateList = property.equals("stateVariables") ? candidateStates : candidateUnits;
                        matchScore += jaccardSimilarity(inputList, candidateList) * weight;
                    }
                }

                // The same threshold is reused for the child comparisons and for
                // custom.matchAndPushEPN.
                if (matchScore < threshold) continue;

                // Get existing children
                org.neo4j.graphdb.Result childrenResult = tx.execute(
                    "MATCH (c:complex {newtId:$id})<-[:belongs_to_complex]-(child:EPN) " +
                    " RETURN child.newtId as childNewtId",
                    Map.of("id", candidateComplex.getProperty("newtId"))
                );

                // Ids of the EPN nodes that point at this candidate through belongs_to_complex,
                // the same link the creation path makes.
                List<String> candidateChildIds = new ArrayList<>();
                while (childrenResult.hasNext()) {
                    candidateChildIds.add((String) childrenResult.next().get("childNewtId"));
                }

                // Check if children counts match
                if (incomingChildren != null && candidateChildIds.size() == incomingChildren.size()) {
                    // Each incoming child needs its own stored child. For example, if A matches X,
                    // then X is removed, so B can only be tried against Y.
                    boolean allChildrenMatch = true;
                    List<Map<String, Object>> tempMappings = new ArrayList<>();

                    // For each child, check if there is a candidate child that matches
                    for (Map<String, Object> incomingChild : incomingChildren) {
                        boolean matched = false;
                        for (String candidateChildId : candidateChildIds) {
                            // Each candidate child is fetched again through custom.getEPNByNewtId
                            // so that it is compared in the same map form as the incoming child.
                            // An id with no result row is skipped.
                            org.neo4j.graphdb.Result epnResult = tx.execute(
                                "CALL custom.getEPNByNewtId($id) YIELD result RETURN result",
                                Map.of("id", candidateChildId)
                            );
                            if (!epnResult.hasNext()) continue;

                            Map<String, Object> wrappedCandidateChild = (Map<String, Object>) epnResult.next().get("result");
                            // The yielded value is itself a map whose "result" entry holds the
                            // node map.
                            Map<String, Object>candidateChild = (Map<String, Object>) wrappedCandidateChild.get("result");

                            // --- Compare child nodes using custom.nodesMatch ---
                            org.neo4j.graphdb.Result matchRes = tx.execute(
                                "CALL custom.nodesMatch($node1, $node2, $matchingCriteria, $threshold) YIELD result RETURN result",
                                Map.of(
                                    "node1", incomingChild,
                                    "node2", candidateChild,
                                    "matchingCriteria", epnCriteria,
                                    "threshold", threshold
                                )
                            );

                            // custom.nodesMatch receives the whole epnCriteria map, not only the
                            // "complex" entry.
                            if (matchRes.hasNext() && (Boolean) matchRes.next().get("result")) {
                                tempMappings.add(Map.of(
                                    "incoming", incomingChild.get("newtId"),
                                    "existing", candidateChildId
                                ));
                                matched = true;
                                // Each existing child stands for one incoming child only.
                                candidateChildIds.remove(candidateChildId);
                                // The break is required. Removing from candidateChildIds and then
                                // continuing the for-each over it would throw
                                // ConcurrentModificationException.
                                break;
                            }
                        }
                        // A single unmatched child rejects this candidate. tempMappings is dropped
                        // and the next candidate is tried.
                        if (!matched) {
                            allChildrenMatch = false;
                            break;
                        }
                    }

                    // If all children match, reuse this complex
                    if (allChildrenMatch) {
                        complexMatchFound = true;
                        matchedComplex = candidateComplex;
                        childrenMappings = tempMappings;
                    }
                }
            }

            Map<String, Object> existingResult = new HashMap<>();

            if (complexMatchFound && matchedComplex != null) {
                // Reuse existing complex
                String reusedId = matchedComplex.getProperty("newtId").toString();
                existingResult.put("complex", reusedId);
                // Each entry is an {incoming, existing} pair of child newtIds.
                existingResult.put("children", childrenMappings);

                // Store mapping for parent reference
                complexIds.put(incomingNewtId, reusedId);
            } else {
                // --- Ensure all children exist first using matchAndPushEPN ---
                List<Map<String, Object>> processedChildren = new ArrayList<>();
                // Children are pushed before the complex exists so their stored ids are known for
                // linking. A child with no result row is left out of processedChildren and is not
                // linked.
                if (incomingChildren != null) {
                    for (Map<String, Object> child : incomingChildren) {
                        org.neo4j.graphdb.Result childResult = tx.execute(
                            "CALL custom.matchAndPushEPN($epnNode, $matchingCriteria, $threshold) " +
                            "YIELD result RETURN result",
                            Map.of(
                                "epnNode", child,
                                "matchingCriteria", epnCriteria,
                                "threshold", threshold
                            )
                        );
                        if (childResult.hasNext()) {
                            processedChildren.add((Map<String, Object>) childResult.next().get("result"));
                        }
                    }
                }
        		
                // Create new complex node
                Node newComplex = tx.createNode(Label.label("complex"));
                // Copies the incoming map onto the new node, except that children are skipped,
                // newtId is replaced and parent is remapped.
                for (Map.Entry<String, Object> entry : incomingComplex.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (key.equals("children")) continue; // children are linked below
                    if (value == null) continue; // a null value leaves the property unset
                    if(key.equals("newtId")) {
                    	// The caller's newtId is not stored. The generated id reaches the caller
                    	// only through the returned mapping.
                    	newComplex.setProperty("newtId",Common.generateNodeId());
                    	continue;
                    }

                    if (key.equals("parent")) {
                        // Map parent if needed
                        String mappedParent = complexIds.getOrDefault(value, value.toString());
                        // If the parent was handled earlier in this call, its stored id is
                        // written; otherwise the raw value is kept.
                        newComplex.setProperty("parent", mappedParent);
                    } else if (value instanceof List<?>) {
                        // List values are stored as String[], each element as its text.
                        newComplex.setProperty(key, ((List<?>) value).stream().map(Object::toString).toArray(String[]::new));
                    } else {
                        newComplex.setProperty(key, value);
                    }
                }

                // New complexes start with processed set to 0.
                newComplex.setProperty("processed", 0);

                // Link children via belongs_to_complex relationship
                List<String> childIds = new ArrayList<>();
                for (Map<String, Object> childMap : processedChildren) {
                    // Relies on each custom.matchAndPushEPN result map carrying the stored child
                    // id under "existing".
                    String childId = (String) childMap.get("existing");
                    org.neo4j.graphdb.Result r = tx.execute(
                        "MATCH (n:EPN {newtId:$id}) RETURN n LIMIT 1",
                        Map.of("id", childId)
                    );
                    if (r.hasNext()) {
                        Node childNode = (Node) r.next().get("n");
                        // The child-to-complex direction matches the pattern in the children query
                        // above, so later calls can find these children. The child's parent
                        // property is also pointed at the new complex.
                        childNode.createRelationshipTo(newComplex, RelationshipType.withName("belongs_to_complex"));
                        childNode.setProperty("parent",newComplex.getProperty("newtId"));

                        childIds.add(childId);
                    }
                }
                

                // Holds only the ids actually linked, so a child whose lookup found no node is
                // absent here but still present in the returned children list.
                newComplex.setProperty("children", childIds.toArray(new String[0]));

                // Mapping
                String newComplexId = newComplex.getProperty("newtId").toString();
                existingResult.put("complex", newComplexId);
                // The custom.matchAndPushEPN result maps are returned unchanged.
                existingResult.put("children", processedChildren);

                complexIds.put(incomingNewtId, newComplexId);
            }

            resultsList.add(new ProcessMappingResult(incomingNewtId, existingResult));
        }

        // Nothing is committed until every complex is handled. An exception before this point
        // closes the transaction uncommitted, so none of this call's writes persist.
        tx.commit();
    } catch (Exception e) {
        // Errors are printed and passed on, so the caller sees the failure.
        e.printStackTrace();
        throw new RuntimeException("Failed to push complexes", e);
    }

    return resultsList.stream();
}



    // Helper: Jaccard similarity
    private double jaccardSimilarity(List<String> list1, List<String> list2) {
        Set<String> set1 = new HashSet<>(list1);
        Set<String> set2 = new HashSet<>(list2);

        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);

        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);

        // Duplicates collapse in the sets. For example, {a,b,b} against {b,c} has intersection {b}
        // and union {a,b,c}, which gives 1/3. Two empty lists count as a full match.
        return union.isEmpty() ? 1.0 : (double) intersection.size() / union.size();
    }
}
