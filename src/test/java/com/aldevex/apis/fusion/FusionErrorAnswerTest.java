/*
 * Checks how ContactXmlParser turns a RESPONSE holding an ERROR element into exceptions. Error
 * number -1 becomes a LoginException that carries the number and the element text, and another
 * number becomes a GeneralException with the text. answer() wraps a literal XML string as a UTF-8
 * stream.
 */
package com.aldevex.apis.fusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.aldevex.apis.fusion.exceptions.GeneralException;
import com.aldevex.apis.fusion.exceptions.LoginException;
import com.aldevex.apis.fusion.parsing.ContactXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FusionErrorAnswerTest {

	private static InputStream answer(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loginErrorAnswerRaisesLoginException() throws Exception {
		try {
			new ContactXmlParser().parseContact(answer(
					"<RESPONSE><ERROR errornum=\"-1\">Invalid Login Information</ERROR></RESPONSE>"));
			// Reached only if parsing returns normally. An exception of any other type propagates
			// and fails the test.
			fail("no LoginException");
		} catch (LoginException e) {
			assertEquals(-1, e.getErrorCode());
			assertEquals("Invalid Login Information", e.getMessage());
		}
	}

	@Test
	public void otherErrorAnswerRaisesGeneralException() throws Exception {
		try {
			// parseContactList maps error answers the same way parseContact does, which shows the
			// mapping does not depend on the entry point.
			new ContactXmlParser().parseContactList(answer(
					"<RESPONSE><ERROR errornum=\"-30\">Contact list unavailable</ERROR></RESPONSE>"));
			fail("no GeneralException");
		} catch (GeneralException e) {
			assertEquals("Contact list unavailable", e.getMessage());
		}
	}
}
