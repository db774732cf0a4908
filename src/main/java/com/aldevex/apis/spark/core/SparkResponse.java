/*
 * Wraps a parsed Spark answer and reads its D envelope with path lookups. Absent fields therefore
 * give a missing node, false, 0 or an empty string instead of throwing. getResultsAs maps each
 * element of Results onto a model class with one lenient shared mapper.
 */
package com.aldevex.apis.spark.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spark answer. Spark wraps everything in {"D":{...}}: Success, Results (an array, or the
 * created resource's ids after a POST), Pagination when _pagination=1 was asked, and Code and
 * Message on errors.
 */
public class SparkResponse {
	/**
	 * Static and shared by all responses. Unknown properties are ignored, so models declare only
	 * the fields they use.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final JsonNode responseNode;

	public SparkResponse(JsonNode root) {
		// path never returns null, so an answer without D yields a missing node that every getter
		// below still reads safely.
		this.responseNode = root.path("D");
	}

	/**
	 * The "D" object; a missing node when the answer had none.
	 */
	public JsonNode getResponseNode() {
		return responseNode;
	}

	public JsonNode getResults() {
		return responseNode.path("Results");
	}

	/**
	 * The first result, which is the whole answer of a single-resource call such as /my/account.
	 */
	public JsonNode getJson() {
		JsonNode results = getResults();
		// An empty Results array gives a missing node; a non-array Results, such as an object, is
		// returned whole.
		return results.isArray() ? results.path(0) : results;
	}

	public <T> List<T> getResultsAs(Class<T> type) {
		List<T> list = new ArrayList<T>();
		// A missing Results node iterates over nothing, so such an answer gives an empty list.
		for (JsonNode result : getResults()) {
			list.add(mapper.convertValue(result, type));
		}
		return list;
	}

	public boolean isSuccess() {
		return responseNode.path("Success").asBoolean(false);
	}

	public int getCode() {
		return responseNode.path("Code").asInt();
	}

	public String getMessage() {
		return responseNode.path("Message").asText();
	}
}
