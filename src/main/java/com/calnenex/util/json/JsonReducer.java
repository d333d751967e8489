package com.calnenex.util.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A utility class to selectively remove specified nodes from a JSON string,
 * or to retain only the nodes from a JSON string.
 * This class provides flexible JSON manipulation with support for both
 * simple property names and complex dot-notation paths including array indices.
 *
 * <p><b>Supported Path Types:</b>
 * <ul>
 *   <li>Simple property name: {@code "secret"} - removes any property with this name anywhere</li>
 *   <li>Dot notation path: {@code "user.address.zipcode"} - removes specific nested property</li>
 *   <li>Array index path: {@code "items.0.password"} - removes property from specific array element</li>
 *   <li>Array element removal: {@code "users.2"} - removes entire array element at index 2</li>
 * </ul>
 *
 * <p><b>Path Syntax Examples:</b>
 * <pre>
 * // Remove all properties named "topsecret" anywhere in the JSON
 * topsecret
 *
 * // Remove specific nested property using dot notation
 * user.profile.ssn
 * root.abc.def
 *
 * // Remove property from specific array element (by index)
 * user.items.0.password
 * users.2.credentials.temp
 *
 * // Remove entire array element at specific index
 * products.3
 * servers.1
 *
 * // Complex nested scenarios
 * company.employees.0.personal.ssn
 * data.records.5.metadata.debug
 * </pre>
 *
 * <p>Example JSON and Path Usage:
 * <pre>
 * Example JSON structure:
 * root:
 *   abc:
 *     def1: 99999
 *     def: "not me"
 *     ghi:
 *       jkl: 3.14
 *     topsecret: "do not share"
 *   topsecret: "remove all of these"
 *   items:
 *     - name: "Item 1"
 *       topsecret: "remove this item"
 *       desc: "not me"
 *     - name: "Item 2"
 *       details:
 *         ghi: 1
 *         topsecret: "secret"
 *         another topsecret: 555
 *         another code: "ABC"
 *     - name: "Item 3"
 *       topsecret: "remove this item"
 *       desc: "not me"
 * </pre>
 *
 * <p>Removal Examples:
 * <pre>
 * // Remove all properties named "topsecret" anywhere in JSON
 * String result = reducer.removePaths(json, "topsecret");
 *
 * // Remove specific nested property
 * String result = reducer.removePaths(json, "root.abc.topsecret");
 *
 * // Remove property from specific array element (index 0)
 * String result = reducer.removePaths(json, "root.items.0.topsecret");
 *
 * // Remove entire array element at index 1
 * String result = reducer.removePaths(json, "root.items.1");
 *
 * // Multiple removals using comma-separated string
 * String result = reducer.removePaths(json, "root.abc.ghi.jkl,root.abc.def1");
 *
 * // Multiple removals using Set
 * String result = reducer.removePaths(json, new HashSet&lt;&gt;(Arrays.asList("root.abc.ghi.jkl", "root.abc.def1")));
 * </pre>
 *
 * <p>Retention Examples:
 * <pre>
 * // Retain only "root" properties anywhere in JSON.
 * // All non-root properties will be removed.
 * String result = reducer.retainPaths(json, "root");
 *
 * // Retain only specific elements using nested paths
 * String result = reducer.retainPaths(json, "root.abc.def1");
 * String result = reducer.retainPaths(json, "root.abc.def,root.abc.ghi");
 *
 * // Retain only specific array elements
 * String result = reducer.retainPaths(json, "root.items.0");
 * String result = reducer.retainPaths(json, "root.items.0.name,root.items.1.details.ghi");
 *
 * // If no paths are retained, an empty JSON object "{}" is returned.
 * String result = reducer.retainPaths(json, " #%$@........?? ");
 * // result will be {}
 * </pre>
 *
 * <p>Path Matching Rules:
 * <ul>
 *   <li><b>Simple names:</b> Match any property with that name at any depth</li>
 *   <li><b>Dot notation:</b> Match exact hierarchical path structure</li>
 *   <li><b>Array indices:</b> Use numeric indices (0-based) for array element access</li>
 *   <li><b>Mixed paths:</b> Combine object properties and array indices freely</li>
 *   <li><b>Whitespace:</b> Comma-separated paths are not trimmed</li>
 * </ul>
 *
 * <p>Implementation Notes:
 * <ul>
 *   <li>Immutable - no internal state is maintained</li>
 *   <li>Thread-safe for concurrent use of the public API</li>
 *   <li>Uses path-aware recursion for precise matching.</li>
 *   <li>Supports both object property and array index traversal.</li>
 * </ul>
 */
public final class JsonReducer {

	private final ObjectMapper MAPPER = new ObjectMapper();


    /**
     * Removes nodes from JSON input based on a list of paths (delimited by commas).
     *
     * @param jsonInput The input JSON as a string.
     * @param pathsToDelete Comma-delimited relative/absolute paths to remove.
     * @return The modified JSON string with specified nodes removed.
     * @throws IOException If there is a problem parsing the JSON.
     */
    public String removePaths(String jsonInput, String pathsToDelete) throws IOException {
        // The split keeps surrounding spaces, so "a, b" yields the path " b", which matches only a
        // key that itself starts with a space. A trailing comma adds nothing, but ",," or a
        // leading comma adds the empty path, which makes the Set overload return "{}".
        Set<String> paths = new HashSet<>(Arrays.asList(pathsToDelete.split(",")));
        return removePaths(jsonInput, paths);
    }

    /**
     * Retains nodes from JSON input based on a list of paths (delimited by commas).
     * All other nodes will be removed.
     *
     * @param jsonInput The input JSON as a string.
     * @param pathsToRetain Comma-delimited relative/absolute paths to retain.
     * @return A JSON string containing only the retained nodes, or "{}" if nothing is retained or the input is empty.
     * @throws IOException If there is a problem parsing the JSON.
     */
    public String retainPaths(String jsonInput, String pathsToRetain) throws IOException {
        // Same split rules as removePaths: no trimming, and an empty segment becomes the empty
        // path, which here matches the root's indexed path and keeps the whole document.
        Set<String> paths = new HashSet<>(Arrays.asList(pathsToRetain.split(",")));
        return retainPaths(jsonInput, paths);
    }
    
    /**
     * Removes nodes from JSON input based on a list of paths (absolute or relative).
     * <p>
     * The method supports both absolute and relative path definitions.
     * Absolute paths are useful when a node name exists at multiple levels, while relative paths
     * apply to any node with the same name at any level.
     * <p>
     * Absolute path definition:
     * If a node named "topsecret" exists at multiple levels, defining an absolute path ensures
     * only the intended node is removed:
     * <pre>
     * {@code
     * {
     *   "root": {
     *     "abc": {
     *       "topsecret": "remove this node",
     *       "def": "not me"
     *     },
     *     "topsecret": "do not remove this one",
     *     "xyz": { ... }
     *   }
     * }
     * }
     * </pre>
     * <p>
     * Relative path definition:
     * If you define the path as simply "topsecret," then all nodes named "topsecret" at any level
     * in the JSON will be removed:
     * <pre>
     * {@code
     * {
     *   "root": {
     *     "abc": {
     *       "topsecret": "remove me",
     *       "def": "not me"
     *     },
     *     "topsecret": "remove me too",
     *     "xyz": {
     *       "topsecret": "yes remove me"
     *     }
     *   }
     * }
     * }
     * </pre>
     * All nodes named "topsecret" will be removed in the example above.
     * <p>
     * <i>Note:</i> If no paths to delete are provided, the original JSON is returned unchanged.
     * If the input JSON is null or empty, it is also returned as is.
     * If the paths contain an empty path, "{}" is returned.
     *
     * @param jsonInput The input JSON as a string.
     * @param pathsToDelete The list of paths to remove (absolute or relative).
     * @return The modified JSON string with specified nodes removed.
     * @throws IOException If there is a problem parsing the JSON.
     */
    public String removePaths(String jsonInput, Set<String> pathsToDelete) throws IOException {
        // Null or blank input is handed back unchanged rather than parsed, so callers can get null
        // back from this method.
        if (jsonInput == null || jsonInput.trim().isEmpty() || pathsToDelete == null || pathsToDelete.isEmpty()) {
            return jsonInput;
        }

        // An empty path stands for the root itself, so removing it leaves an empty object; the
        // check must come before parsing because the traversal never compares against the root
        // path.
        if (pathsToDelete.contains("")) {
            return "{}";
        }

        JsonNode rootNode = MAPPER.readTree(jsonInput);
        // Both paths start empty so that buildPath yields top-level keys without a leading dot,
        // for example "root" and then "root.abc".
        removeRecursively(rootNode, "", "", pathsToDelete);

        // The tree is edited in place, so the output is the parsed input minus removed nodes,
        // reformatted with pretty printing; original spacing is not kept.
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
    }

    /**
     * Retains JSON nodes based on a set of retention paths. All other nodes not on these paths
     * are removed. This is the logical inverse of {@link #removePaths(String, Set)}.
     * <p>
     * For example, given the paths "root" and "metadata.tags", the method will keep the "root" node
     * and navigate into the "metadata" node to keep the "tags" node, removing everything else at those levels.
     *
     * @param jsonInput The input JSON as a string.
     * @param pathsToRetain The set of paths to retain.
     * @return A JSON string containing only the retained nodes.
     * @throws IOException If there is a problem parsing the JSON.
     */
    public String retainPaths(String jsonInput, Set<String> pathsToRetain) throws IOException {
        // Unlike removePaths, every empty case yields "{}" rather than the input, since nothing
        // was asked to be kept.
        if (jsonInput == null || jsonInput.trim().isEmpty() || pathsToRetain == null || pathsToRetain.isEmpty()) {
            return "{}";
        }

        JsonNode sourceRoot = MAPPER.readTree(jsonInput);
        JsonNode targetRoot = retainRecursively(sourceRoot, "", "", pathsToRetain);

        // Null means no branch matched anywhere, including when the root is a scalar, because
        // scalars are only kept through an explicit path match.
        if (targetRoot == null) {
            return "{}";
        }

        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(targetRoot);
    }

    /**
     * Recursively traverses the JSON structure, removing nodes that match the pathsToDelete set.
     *
     * @param currentNode The current JSON node being processed.
     * @param wildcardPath The full absolute path of the node with all array indices omitted.
     * @param indexedPath The full absolute path of the node with actual array indices included.
     * @param pathsToDelete The set of paths to remove.
     */
    private void removeRecursively(JsonNode currentNode, String wildcardPath, String indexedPath, Set<String> pathsToDelete) {
        if (currentNode.isObject()) {
            ObjectNode objectNode = (ObjectNode) currentNode;
            Iterator<Map.Entry<String, JsonNode>> it = objectNode.fields();

            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                String key = entry.getKey();
                JsonNode childNode = entry.getValue();

                // The current key's full path for both types (e.g., root.abc.def or items.0.name)
                String childWildcardPath = buildPath(wildcardPath, key);
                // Both variants are checked because a path may name an array element by index
                // ("items.0.name") or all elements at once ("items.name").
                String childIndexedPath = buildPath(indexedPath, key);

                // Delete if the key is a simple name OR if a full path matches.
                if (pathsToDelete.contains(key) || pathsToDelete.contains(childWildcardPath) || pathsToDelete.contains(childIndexedPath)) {
                    // Removal goes through the iterator; calling objectNode.remove(key) inside
                    // this loop would break the iteration over fields.
                    it.remove();
                } else {
                    // Continue recursion into the child node
                    removeRecursively(childNode, childWildcardPath, childIndexedPath, pathsToDelete);
                }
            }
        } else if (currentNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode) currentNode;
            // Iterate backwards to safely remove items without shifting indices.
            for (int i = arrayNode.size() - 1; i >= 0; i--) {
                String elementIndexedPath = buildPath(indexedPath, String.valueOf(i));

                // When deleting from an array, we check if the indexed path matches.
                // However, removal is based on the index, not the path string.
                if (pathsToDelete.contains(elementIndexedPath)) {
                    arrayNode.remove(i);
                } else {
                    // Recurse into the element, passing the indexed path for correct matching.
                    // The wildcard path stays unchanged, so it never contains array indices.
                    JsonNode element = arrayNode.get(i);
                    boolean wasEmpty = element.isEmpty();
                    // Only the indexed path gains the index; "users.2.name" matches via the
                    // indexed path, while "users.name" matches every element via the wildcard
                    // path.
                    removeRecursively(element, wildcardPath, elementIndexedPath, pathsToDelete);

                    // After recursion, check if the element has become empty and remove it if so.
                    if ((element.isObject() || element.isArray()) && element.isEmpty() && !wasEmpty) {
                        // An element emptied by deletions is dropped too, so removing the only
                        // field of {"a":1} inside an array removes the element itself and shifts
                        // later indices down. Scalar elements, and containers that were empty
                        // before, are never removed this way.
                        arrayNode.remove(i);
                    }
                }
            }
        }
    }


    /**
     * A private recursive helper method for retainPaths. It builds and returns a new JSON node
     * containing only the branches of the original that should be retained.
     *
     * @param sourceNode The current node in the original JSON tree.
     * @param wildcardPath The full path of the current node with array indices omitted.
     * @param indexedPath The full path of the current node with actual array indices included.
     * @param retainPaths The set of paths that define what to keep.
     * @return A new JsonNode containing only the retained data, or null if this branch is not to be retained.
     */
	private JsonNode retainRecursively(JsonNode sourceNode, String wildcardPath, String indexedPath, Set<String> retainPaths) {
		// The wildcard check is skipped at the root, so an empty path can only match the root
		// through the indexed path. A match copies the whole subtree, and everything below it is
		// kept without further filtering.
		if (retainPaths.contains(indexedPath) || (!wildcardPath.isEmpty() && retainPaths.contains(wildcardPath))) {
			return sourceNode.deepCopy();
		}
		if (sourceNode.isObject()) {
			ObjectNode newObjectNode = MAPPER.createObjectNode();
			Iterator<Map.Entry<String, JsonNode>> it = sourceNode.fields();

			while (it.hasNext()) {
				Map.Entry<String, JsonNode> entry = it.next();
				String key = entry.getKey();
				JsonNode childNode = entry.getValue();

				// A bare key name keeps that property at any depth, along with its whole subtree.
				if (retainPaths.contains(key)) {
					newObjectNode.set(key, childNode.deepCopy());
					continue;
				}

				String childWildcardPath = buildPath(wildcardPath, key);
				String childIndexedPath = buildPath(indexedPath, key);
				JsonNode retainedChild = retainRecursively(childNode, childWildcardPath, childIndexedPath, retainPaths);
				if (retainedChild != null) {
					newObjectNode.set(key, retainedChild);
				}
			}
			// Empty results become null so parents leave out branches that kept nothing; a source
			// object that was empty to begin with is also dropped unless its path matched.
			return newObjectNode.isEmpty() ? null : newObjectNode;
		} else if (sourceNode.isArray()) {
			ArrayNode newArrayNode = MAPPER.createArrayNode();
			for (int i = 0; i < sourceNode.size(); i++) {
				JsonNode element = sourceNode.get(i);
				String elementIndexedPath = buildPath(indexedPath, String.valueOf(i));
				JsonNode retainedElement = retainRecursively(element, wildcardPath, elementIndexedPath, retainPaths);
				if (retainedElement != null) {
					// Kept elements are appended in order, so an array that keeps indices 0 and 2
					// comes out with them at 0 and 1.
					newArrayNode.add(retainedElement);
				}
			}
			return newArrayNode.isEmpty() ? null : newArrayNode;
		}
		// Scalars and nulls reached without a path match are always discarded.
		return null;
	}

    /**
     * Builds a full path string from a parent and a child.
     *
     * @param parentPath The path of the parent node.
     * @param childSegment The name or index to append.
     * @return The full path string.
     */
    private String buildPath(String parentPath, String childSegment) {
        // Segments are joined with "." and never escaped, so a key that contains a dot, such as
        // "a.b", cannot be told apart from the nested path a → b.
        return parentPath.isEmpty() ? childSegment : parentPath + "." + childSegment;
    }

}
