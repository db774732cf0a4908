/*
 * Fetches the office list over HTTP on the calling thread; an IOException or AldeVexException
 * prints a stack trace and yields an empty OfficeResult instead of an exception.
 */
package com.aldevex.api;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.OfficeHttpApi;
import com.aldevex.models.OfficeResult;

import java.io.IOException;

public class OfficeFacade {


    public OfficeResult fetchOffices() {
        OfficeResult result;
        OfficeHttpApi api = new OfficeHttpApi();
        try {
            result = api.getOffices();
        } catch (IOException ex) {
            result = new OfficeResult();
            ex.printStackTrace();
        } catch (AldeVexException ex) {
            result = new OfficeResult();
            ex.printStackTrace();
        }

        return result;
    }
}
