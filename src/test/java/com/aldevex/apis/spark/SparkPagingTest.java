/*
 * Checks two things. First, a Spark JSON answer wrapped in SparkResponse yields typed Contact
 * results and keeps its raw Pagination node. Second, SparkApi builds paging parameters from a
 * zero-based page index.
 */
package com.aldevex.apis.spark;

import static org.junit.Assert.assertEquals;

import com.aldevex.apis.spark.core.ApiParameter;
import com.aldevex.apis.spark.core.SparkResponse;
import com.aldevex.apis.spark.models.Contact;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SparkPagingTest {

	@Test
	public void contactPageGivesContactsAndPageCount() throws Exception {
		String answer = "{\"D\":{\"Success\":true,"
				+ "\"Results\":[{\"Id\":\"20100101\",\"ResourceUri\":\"/v1/contacts/20100101\","
				+ "\"GivenName\":\"Ann\",\"FamilyName\":\"Lee\",\"PrimaryEmail\":\"ann@example.com\"}],"
				+ "\"Pagination\":{\"TotalRows\":26,\"PageSize\":25,\"TotalPages\":2,\"CurrentPage\":2}}}";
		// The whole tree, including the outer "D" object, goes to SparkResponse. Results and
		// Success are read from under it.
		SparkResponse response = new SparkResponse(new ObjectMapper().readTree(answer));

		List<Contact> contacts = response.getResultsAs(Contact.class);
		assertEquals(1, contacts.size());
		assertEquals("20100101", contacts.get(0).getId());
		// The display name joins GivenName and FamilyName with one space.
		assertEquals("Ann Lee", contacts.get(0).getDisplayName());
		// The page count is not mapped onto a model. It is read straight from the response node:
		// TotalRows 26 at PageSize 25 gives TotalPages 2.
		assertEquals(2, response.getResponseNode().get("Pagination").get("TotalPages").asInt());
	}

	@Test
	public void pageCountedFromZeroAsksSparkForOneBasedPageWithPagination() {
		// Zero-based index 1 becomes Spark's one-based page "2". The _pagination value "1" asks
		// Spark to include paging information.
		Map<ApiParameter, String> params = SparkApi.buildPageParams(1);
		assertEquals("2", params.get(ApiParameter._page));
		assertEquals("1", params.get(ApiParameter._pagination));
	}
}
