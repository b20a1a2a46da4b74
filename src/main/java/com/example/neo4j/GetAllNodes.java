/*
 * Neo4j procedures for finding, comparing and storing EPN nodes by weighted similarity. A shared
 * scorer selects nodes whose category, class, entityName and parent properties equal the inputs,
 * then sums each criterion's contribution weight times a match value: 1 or 0 for equal booleans,
 * strings and numbers, or the Jaccard overlap for string arrays, keeping nodes at or above the
 * threshold. getEPNs returns those nodes, matchAndPushEPN maps an incoming node to the first of
 * them or creates one, nodesMatch scores two caller-supplied maps, and getEPNByNewtId reads one
 * node back as copied properties.
 */
package com.example.neo4j;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class GetAllNodes {
    /**
     * Injected by Neo4j for each call; every procedure here opens its own transaction from it.
     */
    @Context
    public GraphDatabaseService db;

    // Custom result wrapper for node maps
    public static class NodeResult {
        /**
         * Filled by copying every property at construction, so the map stays readable after the
         * node's transaction ends; the constructor must run while that transaction is open.
         */
        public final Map<String, Object> node;
        public NodeResult(Node incomingNode) {
            this.node = new HashMap<>();
            for (String key : incomingNode.getPropertyKeys()) {
                this.node.put(key, incomingNode.getProperty(key));
            }
        }
        @Override
        public String toString() {
            return node.toString();
        }
    }

    // Custom result wrapper for matching results: contains incomingNewtId and matchedNewtId
    public static class MatchPushResult {
        /**
         * Procedure callers see this as a single map column named result with keys incoming and
         * existing.
         */
        public final Map<String, Object> result;
        public MatchPushResult(String incoming, String existing) {
            this.result = new HashMap<>();
            result.put("incoming", incoming);
            result.put("existing", existing);
        }
    }

    // Custom result wrapper for boolean result
    public static class BooleanResult {
        public final boolean result;
        public BooleanResult(boolean result) {
            this.result = result;
        }
    }

    // Custom result wrapper: returns a node as a map.
    public static class MapResult {
        public final Map<String, Object> result;
        public MapResult(Map<String, Object> result) {
            this.result = result;
        }
    }


    /**
     * Runs inside the caller's transaction, which lets matchAndPushEPN look up and create in one
     * commit. Here matchingCriteria is keyed directly by property name, each value holding a
     * contribution weight and a type string; a criterion whose input value is present must have a
     * type, or the call fails. The score is a plain weighted sum, not normalised, so the threshold
     * is on the same scale as the weights.
     */
    private List<NodeResult> getEPNsTx(Transaction tx,
                                            String nodeClass,
                                            String entityName,
                                            Map<String, Map<String, Object>> matchingCriteria,
                                            String parent,
                                            double threshold,
                                            Map<String, Object> inputNodeValues) {


        List<NodeResult> nodes = new ArrayList<>();
        // Match EPN nodes directly by class, entityName and parent.
        Result result = tx.execute(
                "MATCH (n) WHERE n.category = 'EPN' AND n.class = $class AND n.entityName = $entityName AND n.parent= $parent  RETURN n",
                Map.of("class", nodeClass, "entityName", entityName, "parent", parent)
        );
        // Every node returned by the query is scored independently, and the rows are consumed
        // fully before returning.
        while (result.hasNext()) {
            Node node = (Node) result.next().get("n");

            // Process each matching node for all criteria
            boolean nodeMultimer = (boolean) node.getProperty("multimer", false);
            // Array properties are read as String arrays, with a missing property treated as
            // empty, so its Jaccard score against an empty input is 1.0.
            String[] stateVars = (String[]) node.getProperty("stateVariables", new String[0]);
            String[] unitsInfo = (String[]) node.getProperty("unitsOfInformation", new String[0]);
            List<String> nodeStateVariables = Arrays.asList(stateVars);
            List<String> nodeUnitsInfo = Arrays.asList(unitsInfo);

            // Example: criteria multimer (boolean, 0.4) and stateVariables (array, 0.6); input
            // multimer true with [P, Q] against a node with multimer true and [Q, R] scores 0.4 +
            // 0.6 × 1/3 = 0.6, which passes a threshold of 0.6.
            double matchScore = 0.0;
            // Process custom property-based matching using the provided criteria.
            for (String property : matchingCriteria.keySet()) {
                Map<String, Object> criteria = matchingCriteria.get(property);
                System.out.println(property+criteria.toString());
                Object contributionObj = criteria.get("contribution");
                // A contribution that is missing or not a number weighs 0, so that criterion adds
                // nothing.
                double weight = contributionObj instanceof Number ? ((Number) contributionObj).doubleValue() : 0.0;
                String type = (String) criteria.get("type");
                Object inputValue = inputNodeValues.get(property);
                System.out.println(property + " " + weight + " " + type + " " + inputValue);
                // A property the input does not supply is skipped and contributes 0, which can
                // only lower the score.
                if (inputValue == null) continue;
                if (type.equals("boolean")) {
                    // Each boolean criterion compares the input against the node's property of the
                    // same name, false if absent.
                    boolean inputBool = (boolean) inputValue;
                    boolean nodeBool = property.equals("multimer") ? nodeMultimer : (boolean) node.getProperty(property, false);
                    matchScore += ((nodeBool == inputBool) ? 1 : 0) * weight;
                } else if (type.equals("array")) {
                    // Only stateVariables and unitsOfInformation are scored as arrays here; any
                    // other array property adds nothing.
                    List<String> inputList = (List<String>) inputValue;
                    if (property.equals("stateVariables")) {
                        matchScore += jaccardSimilarity(nodeStateVariables, inputList) * weight;
                    } else if (property.equals("unitsOfInformation")) {
                        matchScore += jaccardSimilarity(nodeUnitsInfo, inputList) * weight;
                    }
                } else if (type.equals("string")) {
                    // A missing node property reads as the empty string, so an empty input string
                    // matches it.
                    String nodeValue = (String) node.getProperty(property, "");
                    String inputString = (String) inputValue;
                    matchScore += (nodeValue.equals(inputString) ? 1 : 0) * weight;
                } else if (type.equals("number")) {
                    // Integers and decimals compare by value, and the test is exact equality.
                    double nodeValue = ((Number) node.getProperty(property, 0.0)).doubleValue();
                    double inputNumber = ((Number) inputValue).doubleValue();
                    // A missing node property reads as 0.0, so an input of 0 matches it; input 5
                    // against a stored 5.0 adds the full weight.
                    matchScore += (nodeValue == inputNumber ? 1 : 0) * weight;
                }

            }
            System.out.println("Match score: " + matchScore + "threshold: " + threshold);


            // If the total score meets the threshold, add this node to the matching list.
            if (matchScore >= threshold) {
                nodes.add(new NodeResult(node));
            }
        }
        return nodes;

    }
    /**
     * Returns every EPN whose score reaches the threshold, in query order; the rows are fully
     * built before the commit.
     */
    @Procedure(name = "custom.getEPNs", mode = Mode.READ)
    @Description("Returns all EPN nodes in the database based on matching criteria.")
    public Stream<NodeResult> getEPNs(@Name("class") String nodeClass,
                                      @Name("entityName") String entityName,
                                      @Name("matchingCriteria") Map<String, Map<String, Object>> matchingCriteria,
                                      @Name("parent") String parent,
                                      @Name("threshold") double threshold,
                                      @Name("inputNodeValues") Map<String, Object> inputNodeValues) {
        try (Transaction tx = db.beginTx()) {
            List<NodeResult> nodes = getEPNsTx( tx,  nodeClass,  entityName,  matchingCriteria,  parent,  threshold,  inputNodeValues);
            tx.commit();

            // The stream is over already-copied maps, so it can be read after the transaction
            // closes.
            return nodes.stream();
        }
    }

    /**
     * Duplicates collapse before comparing. Example: [a, b, b] and [b, c] give intersection {b}
     * and union {a, b, c}, so 1/3; two empty lists count as identical and give 1.0.
     */
    private double jaccardSimilarity(List<String> list1, List<String> list2) {
        Set<String> set1 = new HashSet<>(list1);
        Set<String> set2 = new HashSet<>(list2);
        Set<String> intersection = new HashSet<>(set1);
        intersection.retainAll(set2);
        Set<String> union = new HashSet<>(set1);
        union.addAll(set2);
        return union.isEmpty() ? 1.0 : (double) intersection.size() / union.size();
    }

    /**
     * Compares two nodes (as maps) based on the provided matching criteria and threshold.
     * Returns a stream with a single BooleanResult indicating if the nodes match.
     */

    @Procedure(name = "custom.nodesMatch", mode = Mode.READ)
    @Description("Compares two nodes (as maps) based on the provided matching criteria and threshold. " +
            "Returns a stream with a single BooleanResult indicating if the nodes match.")
    public Stream<BooleanResult> nodesMatch(@Name("firstNode") Map<String, Object> firstNode,
                                                                    @Name("secondNode") Map<String, Object> secondNode,
                                                                    @Name("matchingCriteria") Map<String, Map<String, Object>> matchingCriteria,
                                                                    @Name("threshold") double threshold) {
        System.out.println("Trying to match nodes: " + firstNode.get("entityName") + " and " + secondNode.get("entityName"));
        // Nodes with different entityNames never match
        String firstEntityName = (String) firstNode.getOrDefault("entityName", "");
        String secondEntityName = (String) secondNode.getOrDefault("entityName", "");
        String firstClass = (String) firstNode.getOrDefault("class", "");
        String secondClass = (String) secondNode.getOrDefault("class", "");
        // A missing entityName reads as empty, so two maps that both lack it pass this gate and go
        // on to scoring.
        if (!firstEntityName.equals(secondEntityName)) {
            return Stream.of(new BooleanResult(false));
        }

        // Unwrap first node properties
        boolean firstNodeMultimer = firstNode.get("multimer") instanceof Boolean ? (boolean) firstNode.get("multimer") : false;
        // Arrays may arrive as Cypher lists or String arrays; anything else, including absence,
        // becomes an empty list.
        List<String> firstNodeStateVariables = extractStringList(firstNode.get("stateVariables"));
        List<String> firstNodeUnitsInfo = extractStringList(firstNode.get("unitsOfInformation"));

        // Unwrap second node properties
        boolean secondNodeMultimer = secondNode.get("multimer") instanceof Boolean ? (boolean) secondNode.get("multimer") : false;
        List<String> secondNodeStateVariables = extractStringList(secondNode.get("stateVariables"));
        List<String> secondNodeUnitsInfo = extractStringList(secondNode.get("unitsOfInformation"));

        // Retrieve matching criteria based on the classType of the first node; a class without
        // criteria scores 0.
        Map<String, Object> classCriteria = matchingCriteria.getOrDefault(firstClass, Map.of());
        System.out.println("Matching criteria: " + classCriteria.toString());
        double matchScore = 0.0;
        // Unlike getEPNs, matchingCriteria here is keyed first by class and then by property, and
        // only the first map's class picks the criteria.
        for (String property : classCriteria.keySet()) {
            Map<String, Object> criteria = (Map<String, Object>) classCriteria.get(property);
            System.out.println(property + criteria.toString());
            Object contributionObj = criteria.get("contribution");
            double weight = contributionObj instanceof Number ? ((Number) contributionObj).doubleValue() : 0.0;
            String type = (String) criteria.get("type");
            System.out.println(firstEntityName + " and " + secondEntityName);

            // Only boolean and array criteria are scored here; string and number criteria add
            // nothing, and a criterion without a type fails the call.
            if (type.equals("boolean")) {
                if(property.equals("multimer")){
                    matchScore += ((firstNodeMultimer == secondNodeMultimer) ? 1 : 0) * weight;
            }else{
                    // A value that is missing or not a Boolean counts as false, so a property
                    // absent from both maps scores as a match.
                    boolean firstValue = firstNode.get(property) instanceof Boolean ? (boolean) firstNode.get(property) : false;
                    boolean secondValue = secondNode.get(property) instanceof Boolean ? (boolean) secondNode.get(property) : false;
                    matchScore += ((firstValue == secondValue) ? 1 : 0) * weight;
                }
            }else if(type.equals("array")){
                if (property.equals("stateVariables")) {
                    matchScore += jaccardSimilarity(firstNodeStateVariables, secondNodeStateVariables) * weight;
                } else if (property.equals("unitsOfInformation")) {
                    matchScore += jaccardSimilarity(firstNodeUnitsInfo, secondNodeUnitsInfo) * weight;
                }else{
                    // Generic handling for non-specific array properties
                    List<String> firstList = extractStringList(firstNode.get(property));
                    // Any other array property is compared the same way, read straight from the
                    // two maps.
                    List<String> secondList = extractStringList(secondNode.get(property));
                    matchScore += jaccardSimilarity(firstList, secondList) * weight;
                }
            }
        }

        // Returns exactly one row; with no criteria for the class the score is 0, so only a
        // threshold of 0 or less yields true.
        return Stream.of(new BooleanResult(matchScore >= threshold));
    }

    /**
     * Helper method to extract a List<String> from an Object.
     */
    private List<String> extractStringList(Object obj) {
        // Lists are converted element by element to text; a String array is wrapped as a
        // fixed-size list backed by that array; null or any other type yields an empty list.
        if (obj instanceof List<?>) {
            List<String> stringList = new ArrayList<>();
            for (Object item : (List<?>) obj) {
                stringList.add(item.toString());
            }
            return stringList;
        } else if (obj instanceof String[]) {
            return Arrays.asList((String[]) obj);
        }
        return new ArrayList<>();
    }


    /**
     * Runs lookup and creation in one write transaction. Every entry of epnNode is passed as an
     * input value, so criteria may score any of its keys. The returned row pairs the caller's
     * newtId with the id of the node the input maps to.
     */
    @Procedure(name = "custom.matchAndPushEPN", mode = Mode.WRITE)
    @Description("Matches or creates an EPN node. If similar nodes exist, returns all matches as {incoming, existing} objects; otherwise, creates a new node and returns its newtId for both.")
    public Stream<MatchPushResult> matchAndPushEPN(@Name("epnNode") Map<String, Object> epnNode,
                                                   @Name("matchingCriteria") Map<String, Map<String, Object>> matchingCriteria,
                                                   @Name("threshold") double threshold) {
        try (Transaction tx = db.beginTx()) {
            String nodeClass = (String) epnNode.getOrDefault("class", "");
            String entityName = (String) epnNode.getOrDefault("entityName", "");
            // Without a parent key the lookup compares against the string none, so it finds only
            // nodes whose parent property holds that string.
            String parent = (String) epnNode.getOrDefault("parent", "none");
            Map<String, Object> inputNodeValues = new HashMap<>();
            //Fetch all properties passed in the node
            for (String property : epnNode.keySet()) {
                inputNodeValues.put(property, epnNode.get(property));
            }


            // Try to find matching nodes (using the same matching logic as getEPNs)
            List<NodeResult> matchedList = getEPNsTx(tx, nodeClass, entityName, matchingCriteria, parent, threshold, inputNodeValues);
            System.out.println("Matched nodes: " + matchedList.toString());
            // May be null when the input has no newtId; it is returned as is.
            String incomingNewtId = (String) epnNode.get("newtId");
            if (!matchedList.isEmpty()) {
                List<MatchPushResult> results = new ArrayList<>();
                // Use the first match only
                NodeResult bestMatch = matchedList.get(0);
                // Only the first passing node in query order is reported, even when several pass
                // the threshold; nothing is written on this path.
                Object matchedNewtId = bestMatch.node.get("newtId");
                results.add(new MatchPushResult(incomingNewtId, matchedNewtId.toString()));
                tx.commit();
                return results.stream();
            } else {
                // No match found – create a new EPN node and push it.
                String category = (String) epnNode.getOrDefault("category", "EPN");
                // The node label comes from category, defaulting to EPN, while lookups test the
                // category property, which is set again below.
                Node newNode = tx.createNode(Label.label(category));
                // Set properties from the EPN input map.
                for (Map.Entry<String, Object> entry : epnNode.entrySet()) {
                    if (entry.getValue() == null) continue; // a null value leaves the property unset

                    // Lists are checked before the newtId key, so a list-valued newtId would be
                    // stored as an array rather than replaced.
                    if(entry.getValue() instanceof List<?>){
                        // List elements are stored as their text.
                        newNode.setProperty(entry.getKey(), extractStringList(entry.getValue()).toArray(new String[0]));

                    }else if(entry.getKey().equals("newtId")){
                        // A newtId given as a single value is replaced by a newly generated one,
                        // so the stored id differs from the incoming id and both are returned.
                        newNode.setProperty(entry.getKey(), Common.generateNodeId());

                    }
                  else{
                        // Values Neo4j cannot store as properties, such as maps, make setProperty
                        // throw, which the catch below turns into an error.
                        newNode.setProperty(entry.getKey(), entry.getValue());
                    }

                }

                // Ensure category and processed flag are set.
                newNode.setProperty("category", category);
                // Overwrites any processed value from the input with 0.
                newNode.setProperty("processed", 0);

                // Return the newly created node's newtId as the existing id.
                Object createdNewtId = newNode.getProperty("newtId");
                tx.commit();
                return Stream.of(new MatchPushResult(incomingNewtId, createdNewtId.toString()));
            }

        }catch(Exception e){
            // Any failure is passed on as an error, and the uncommitted transaction rolls back on
            // close.
            e.printStackTrace();
            throw new RuntimeException("Failed to match or push the EPN", e);
        }
    }

    @Procedure(name = "custom.getEPNByNewtId", mode = Mode.READ)
    @Description("Returns an EPN node with the specified newtId as a map of properties.")
    public Stream<MapResult> getEPNByNewtId(@Name("newtId") String newtId) {
        try (Transaction tx = db.beginTx()) {

            // Look up the node by newtId (we assume newtId is unique within EPNs)
            Result result = tx.execute("MATCH (n) WHERE n.category = 'EPN' AND n.newtId = $newtId RETURN n",
                    Map.of("newtId", newtId));
            // If several nodes match, only the first row is used.
            if (result.hasNext()) {
                Node node = (Node) result.next().get("n");
                NodeResult nodeResult = new NodeResult(node);
                tx.commit();
                // The properties sit under a result key inside the result column, so callers read
                // them as result.result.
                return Stream.of(new MapResult(Map.of("result", nodeResult.node)));
            } else {
                tx.commit();
                return Stream.empty();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure also yields an empty stream after printing the trace, the same as when no
            // node matches.
            return Stream.empty();
        }
    }


}
