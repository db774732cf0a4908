/*
 * Runs a roster agent search built from the given criteria on the calling thread and, unlike the
 * other facades here, lets IOException and AldeVexException reach the caller.
 */
package com.aldevex.api;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.RosterAgentSearchApi;
import com.aldevex.models.RosterAgentResult;

import java.io.IOException;

public class RosterFacade {
    public RosterAgentResult fetchRoster(String rosterId, String firstName, String lastName, String officeName,
                                         String phone, String email, String extraCriteria) throws IOException, AldeVexException {
        return new RosterAgentSearchApi(null, rosterId, firstName, lastName, officeName, phone, email, extraCriteria).search();
    }
}
