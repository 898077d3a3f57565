/*
 * Gives every ActionFactory operation a fixed default: creates and single lookups return null,
 * list queries return null rather than an empty list, and deleteAction does nothing. No method
 * reads its arguments or keeps state, so calls may come in any order, with null arguments, and get
 * the same answers.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.ActionFactory;

import java.util.List;

public class ActionFactoryAdapter implements ActionFactory {

    /**
     * Both createAction overloads return null, so no Action exists for a later getActionByName to
     * find; the three-argument form also leaves category unused.
     */
    @Override
    public Action createAction(SecurityResourceType resourceType, String name) {
        return null;
    }

    @Override
    public Action createAction(SecurityResourceType resourceType, String name, String category) {
        return null;
    }

    @Override
    public void deleteAction(Action action) {
    }

    @Override
    public Action getActionById(String id) {
        return null;
    }

    @Override
    public Action getActionByName(String name) {
        return null;
    }
    
    @Override
    public Action getActionByNameAndResourceType(String name, SecurityResourceType resourceType) {
        return null;
    }

    /**
     * Role, group and user queries return null, so a caller must null-check before iterating or it
     * gets a NullPointerException.
     */
    @Override
    public List<RoleAction> getAllActionsForRole(Role role) {
        return null;
    }

    @Override
    public List<Action> getAllActionsGroupHasToResource(
            Group group, SecurityResource resource) {
        return null;
    }

    @Override
    public List<Action> getAllActionsGroupHasToResourceType(
            Group group, SecurityResourceType resourcetype) {
        return null;
    }

    @Override
    public List<Action> getAllActionsUserHasToResource(
            SecurityUser user, SecurityResource resource) {
        return null;
    }
    
    @Override
    public List<Action> getAllActionsUserHasToResourceType(
            SecurityUser user, SecurityResourceType resourcetype) {
        return null;
    }

}
