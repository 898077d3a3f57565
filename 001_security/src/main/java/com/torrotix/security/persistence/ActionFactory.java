package com.torrotix.security.persistence;

import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;

import java.util.List;

/**
 * Action operations
 */
public interface ActionFactory {

    /**
     * @param resourceType
     * @param name
     * @return the newly created action, with no category
     */
    Action createAction(SecurityResourceType resourceType, String name);

    /**
     * @param resourceType
     * @param name
     * @param category may be null
     * @return the newly created action
     */
    Action createAction(SecurityResourceType resourceType, String name, String category);

    /**
     * @param action
     */
    void deleteAction(Action action);

    /**
     * @param id
     * @return the action with the given id, or null
     */
    Action getActionById(String id);

    /**
     * @param name
     * @return the first action with the given name, of any resource type, or null
     */
    Action getActionByName(String name);

    /**
     * @param name
     * @param resourceType
     * @return the action with the given name on the given resource type, or null
     */
    Action getActionByNameAndResourceType(String name, SecurityResourceType resourceType);

    /**
     * @param role
     * @return the role's actions, sorted by action name
     */
    List<RoleAction> getAllActionsForRole(Role role);

    /**
     * @param group
     * @param resource
     * @return the actions the group holds on the resource's type
     */
    List<Action> getAllActionsGroupHasToResource(Group group, SecurityResource resource);

    /**
     * @param group
     * @param resourcetype
     * @return the actions the group holds on the resource type
     */
    List<Action> getAllActionsGroupHasToResourceType(Group group, SecurityResourceType resourcetype);

    /**
     * @param user
     * @param resource
     * @return the actions the user holds on the resource's type
     */
    List<Action> getAllActionsUserHasToResource(SecurityUser user, SecurityResource resource);

    /**
     * @param user
     * @param resourcetype
     * @return the actions the user holds on the resource type, through own and group roles
     */
    List<Action> getAllActionsUserHasToResourceType(SecurityUser user, SecurityResourceType resourcetype);
}
