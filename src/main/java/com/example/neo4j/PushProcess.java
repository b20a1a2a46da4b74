/*
 * Registers the custom.pushProcess procedure, which matches each incoming process map against
 * stored process nodes with the same class and parent, or creates one, all in a single
 * transaction. A candidate is scored by the percentage of the incoming source, target and modifier
 * ids it contains. It must pass each per-list threshold and also the average of the three. The
 * first candidate that passes supplies the existing newtId. Otherwise a new process node is
 * created from the incoming map with a generated newtId. One result row is produced per incoming
 * process.
 */
package com.example.neo4j;

import java.util.ArrayList;
import java.util.Arrays;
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

public class PushProcess {
    
    @Context
    public GraphDatabaseService db;

    /**
     * One output row pairing the caller's newtId with the stored or newly created process newtId.
     */
    public static class ProcessMappingResult {
        public final Map<String, Object> result = new HashMap<>();

        public ProcessMappingResult(String incoming, Object existing) {
            result.put("incoming", incoming);
            result.put("existing", existing);
        }
    }

    @Procedure(name = "custom.pushProcess", mode = Mode.WRITE)
    @Description("Matches or creates process nodes using partial matching on source, target, and modifier newtIds. " +
            "Accepts thresholds for each part and an overall threshold.")
    public Stream<ProcessMappingResult> pushProcess(
            @Name("processes") List<Map<String, Object>> processes,
            @Name("sourceThreshold") double sourceThreshold,
            @Name("targetThreshold") double targetThreshold,
            @Name("modifierThreshold") double modifierThreshold,
            @Name("overallThreshold") double overallThreshold) {

        List<ProcessMappingResult> results = new ArrayList<>();

        try (Transaction tx = db.beginTx()) {
            for (Map<String, Object> process : processes) {
                // All three id lists must be present. A null list makes the candidate checks below
                // throw and the whole call fail.
                List<String> sourceNewtIds = (List<String>) process.get("sourceNewtIds");
                List<String> targetNewtIds = (List<String>) process.get("targetNewtIds");
                List<String> modifierNewtIds = (List<String>) process.get("modifierNewtIds");

                // newtId must be present, because a null value throws here and fails the call.
                String incomingNewtId = process.get("newtId").toString();
                Object processClass = process.get("class");
                Object processParent = process.get("parent");

                String candidateQuery = "MATCH (p:process) " +
                        "WHERE p.category = 'process' " +
                        "AND p.class = $class " +
                        "AND p.parent = $parent " +
                        "RETURN p";

                Map<String, Object> candidateParams = new HashMap<>();
                candidateParams.put("class", processClass);
                // A null parent never equals anything in Cypher, so processes without a parent
                // never match a candidate and are always created.
                candidateParams.put("parent", processParent);

                Result candidateRes = tx.execute(candidateQuery, candidateParams);
                boolean matchFound = false;

                while (candidateRes.hasNext() && !matchFound) {
                    Map<String, Object> row = candidateRes.next();
                    Node candidate = (Node) row.get("p");

                    // Missing stored lists become empty lists, which count as a full match only
                    // when the incoming list is also empty.
                    List<String> candidateSource = arrayToList(candidate.getProperty("sourceNewtIds", new String[0]));
                    List<String> candidateTarget = arrayToList(candidate.getProperty("targetNewtIds", new String[0]));
                    List<String> candidateModifier = arrayToList(candidate.getProperty("modifierNewtIds", new String[0]));

                    // Scores run from 0 to 100, so all four thresholds are on that scale.
                    double sourceMatch = computeMatchPercentage(sourceNewtIds, candidateSource);
                    double targetMatch = computeMatchPercentage(targetNewtIds, candidateTarget);
                    double modifierMatch = computeMatchPercentage(modifierNewtIds, candidateModifier);

                    // Check partial match thresholds (ignore empty lists)
                    if ((!sourceNewtIds.isEmpty() && sourceMatch < sourceThreshold) ||
                        (!targetNewtIds.isEmpty() && targetMatch < targetThreshold) ||
                        (!modifierNewtIds.isEmpty() && modifierMatch < modifierThreshold)) {
                        continue;
                    }

                    // Compute overall match
                    double overallMatch = (sourceMatch + targetMatch + modifierMatch) / 3.0;
                    // A candidate that passes the per-list checks but not the overall threshold is
                    // skipped, and the next candidate is tried.
                    if (overallMatch >= overallThreshold) {
                        Object existingNewtId = candidate.getProperty("newtId");
                        results.add(new ProcessMappingResult(incomingNewtId, existingNewtId));
                        matchFound = true;
                        break;
                    }
                }
                // Closes the candidate result even when the loop stopped with rows still unread.
                candidateRes.close();

                if (!matchFound) {
                    // Copies every non-null entry. Lists are stored as String arrays of element
                    // text, and a newtId value is replaced by a generated id.
                    Node newProcess = tx.createNode(Label.label("process"));
                    for (Map.Entry<String, Object> entry : process.entrySet()) {
                        Object value = entry.getValue();
                        if (value == null) continue; // a null value leaves the property unset
                        if (value instanceof List<?> listVal) {
                            newProcess.setProperty(entry.getKey(), 
                                listVal.stream().map(Object::toString).toArray(String[]::new));
                        } else {
                            if(entry.getKey().equals("newtId")) {
                            	String newtId = Common.generateNodeId();
                            	newProcess.setProperty(entry.getKey(), newtId);
                            }else {
                            	newProcess.setProperty(entry.getKey(), value);
                            }
                        }
                    }
                    // category is forced to "process" so that the candidate query of a later call
                    // can find this node.
                    newProcess.setProperty("category", "process");
                    newProcess.setProperty("processed", 0);

                    // Returns the generated id, since the caller's newtId was replaced.
                    results.add(new ProcessMappingResult(incomingNewtId, newProcess.getProperty("newtId")));
                }
            }

            tx.commit();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to push processes", e);
        }

        return results.stream();
    }

    /**
     * A String[] is copied directly, and any other object array is converted element by element
     * with toString. Anything else, including primitive arrays, yields an empty list.
     */
    private List<String> arrayToList(Object property) {
        List<String> list = new ArrayList<>();
        if (property instanceof String[]) {
            list.addAll(Arrays.asList((String[]) property));
        } else if (property instanceof Object[] os) {
            for (Object o : os) {
                list.add(o.toString());
            }
        }
        return list;
    }

    /**
     * Counts how many incoming ids the candidate contains, as a percentage of the incoming list.
     * For example, [a,b,c] against [a,c,d] gives 2/3, or 66.67. Extra candidate ids do not lower
     * the score, and a duplicate incoming id is counted each time it occurs.
     */
    private double computeMatchPercentage(List<String> incomingList, List<String> candidateList) {
        if (incomingList.isEmpty()) {
            return candidateList.isEmpty() ? 100.0 : 0.0;
        }

        int matches = 0;
        for (String id : incomingList) {
            if (candidateList.contains(id)) {
                matches++;
            }
        }

        return ((double) matches / incomingList.size()) * 100.0;
    }
}
