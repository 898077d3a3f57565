/*
 * Resolves a request string to a TeamSpace by trying the team id first and then the team name, and
 * rejects the request when neither lookup succeeds. The constructor that takes a TeamSpace wraps
 * an existing team without any lookup.
 */
package com.torrotix.security.rest.team;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.TeamSpace;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class TeamParam
extends AbstractParam<TeamSpace> {
        
    public TeamParam(TeamSpace value) {
        super(value);
    }

    public TeamParam(String param) throws WebApplicationException {
        super(param);
    }

    /**
     * A null or empty string skips both lookups. Any miss produces a server error response whose
     * body and Error-Message header both quote the raw input.
     */
    protected TeamSpace parse(String param) throws Throwable {
        TeamSpace result = null;
        
        if (!StringUtils.isEmpty(param)) {
            result = SecurityConfiguration.getTeamFactory().getTeamById(param);
            
            if (result == null) {
                result = SecurityConfiguration.getTeamFactory().getTeamByName(param);
            }
        }
        
        if (result == null) {
            String message = "Team could not be restored for '" + param + "'";
            Response response = Response.serverError().entity(message).header("Error-Message", message).build();
            throw new WebApplicationException(response);
        }
        
        return result;
    }

}
