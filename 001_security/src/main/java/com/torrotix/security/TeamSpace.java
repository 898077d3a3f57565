package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * TeamSpace is a domain object that manages resource roles withing a scope.
 * 
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCacheNoVersion")
@Entity
@Table(name="sec_team_space")
public class TeamSpace implements Named, Comparable<TeamSpace> {
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_DESCRIPTION_LENGTH = 4000;
    
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();
    
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;
    
    @Basic
    @Length(min = 0, max = MAX_DESCRIPTION_LENGTH)
    @Column(name="description")
    private String description;
    
    @Basic
    @NotNull
    @Column(name="enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;
    
    /**
     * Natural order of UserRoleForTeam is by id, so the set keeps and removes entries by id, not
     * by user and role.
     */
    @OneToMany(mappedBy = "teamSpace")
    @Sort(type = SortType.NATURAL)
    private SortedSet<UserRoleForTeam> userRoleForTeam = new TreeSet<UserRoleForTeam>();
    
    @OneToMany(mappedBy = "teamSpace")
    @Sort(type = SortType.NATURAL)
    private SortedSet<GroupRoleForTeam> groupRoleForTeam = new TreeSet<GroupRoleForTeam>();
    
    public TeamSpace() {
    }
    
    
    /**
     * Minimal constructor for TeamSpace
     * @param name
     * @throws SecurityException
     */
    public TeamSpace(String name) throws SecurityException {
        // The name is set before the check. A taken name throws SecurityException.
        this.name = name;
        
        if (SecurityConfiguration.getTeamFactory().teamExists(name)) {
            throw new SecurityException("TeamSpace '%s' already exists.", name);
        }
    }
    
    
    /**
     * Add a resource to a team space
     * 
     * @param resource
     */
    public void addResource(SecurityResourceRole role, SecurityResource resource) throws SecurityException {
        SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(role, resource, this);
    }
    
    
    /**
     * Remove a resource from a team space
     * 
     * @param resource
     */
    public void removeResource(SecurityResourceRole role, SecurityResource resource) {
        SecurityConfiguration.getTeamFactory().removeResourceFromTeam(this, role, resource);
    }
    
    
    /**
     * List of ALL roles assigned to this teamSpace
     * @return List of roles
     */
    public List<Role> getRoles() {
        return SecurityConfiguration.getRoleFactory().getAllRolesForTeam(this);
    }
    
    
    /**
     * List of ALL resource types joined to this teamSpace in any role
     * @return List of resource types
     */
    public List<SecurityResourceType> getResourceTypes() {
        return SecurityConfiguration.getResourceTypeFactory().getAllResourceTypesForTeam(this);
    }
    
    
    /**
     * List of ALL resource roles assigned to this teamSpace
     * @return List of roles
     */
    public List<SecurityResourceRole> getResourceRoles() {
        return SecurityConfiguration.getResourceRoleFactory().getResourceRolesForTeam(this);
    }
    
    
    /**
     * List all the resources joined to this team by the specified resource type (in any role)
     * @param resourceType
     * @return a List of resources
     */
    public List<ResourceForTeam> getResourcesForResourceType(SecurityResourceType resourceType) {
        return SecurityConfiguration.getResourceFactory().getAllResourcesForTeamByResourceType(this, resourceType);
    }
    
    
    public List<ResourceForTeam> getActiveResourcesForResourceTypeAndRole(SecurityResourceType resourceType, SecurityResourceRole resourceRole) {
        return SecurityConfiguration.getResourceFactory().getAllActiveResourcesForTeamByResourceTypeAndRole(this, resourceType, resourceRole);
    }
    
    
    public List<ResourceForTeam> getActiveResourcesForResourceType(SecurityResourceType resourceType) {
        return SecurityConfiguration.getResourceFactory().getAllActiveResourcesForTeamByResourceType(this, resourceType);
    }
    
    
    /**
     * List of roles assigned to user within this team
     * @param user
     * @return a list of Roles
     */
    public List<Role> getRolesForUser(SecurityUser user) {
        Set<Role> roles = new HashSet<Role>();
        
        // Collects direct assignments first, then roles held through any group that contains the
        // user. The set drops a role held both ways.
        for (UserRoleForTeam ur : userRoleForTeam) {
            if (ur.getUser().equals(user)) {
                roles.add(ur.getRole());
            }
        }
        
        for (GroupRoleForTeam gr : groupRoleForTeam) {
            if (gr.getGroup().containsUser(user)) {
                roles.add(gr.getRole());
            }
        }
        
        return new ArrayList<Role>(roles);
    }
    
    
    /**
     * List of roles assigned to group within this team
     * @param group
     * @return a list of Roles
     */
    public List<Role> getRolesForGroup(Group group) {
        List<Role> roles = new ArrayList<Role>();
        
        for (GroupRoleForTeam gr : groupRoleForTeam) {
            if (gr.getGroup().equals(group)) {
                roles.add(gr.getRole());
            }
        }
        
        return roles;
    }
    
    
    /**
     * Add user to role
     * @param role
     */
    public void addUserToRole(SecurityUser user, Role role)
            throws SecurityException {
        // The check includes roles held through groups. A user who already has the role through a
        // group gets no direct assignment and no event. The team factory fires the event.
        if (!getRolesForUser(user).contains(role)) {
            userRoleForTeam.add(
                SecurityConfiguration.getTeamFactory().addUserToTeam(this, user, role));
        }
    }
    
    
    /**
     * Add group to role for this team
     * @param role
     */
    public void addGroupToRole(Group group, Role role)
            throws SecurityException {
        // Only direct group assignments are checked here.
        if (!getRolesForGroup(group).contains(role)) {
            groupRoleForTeam.add(
                SecurityConfiguration.getTeamFactory().addGroupToTeam(this, group, role));
        }
    }
    
    
    /**
     * Remove user from role
     * @param role
     */
    public void removeUserFromRole(SecurityUser user, Role role) {
        // Only a direct assignment is removed. The role may still apply through a group.
        for (UserRoleForTeam ur : userRoleForTeam) {
            if (ur.getUser().equals(user) && ur.getRole().equals(role)) {
                userRoleForTeam.remove(ur);
                
                SecurityConfiguration.getTeamFactory().removeUserFromRole(this, user, role);
                // Returning right after the removal keeps the loop from continuing over the
                // changed set.
                return;
            }
        }
    }
    
    
    /**
     * Remove group from role
     * @param role
     */
    public void removeGroupFromRole(Group group, Role role) {
        for (GroupRoleForTeam gr : groupRoleForTeam) {
            if (gr.getGroup().equals(group) && gr.getRole().equals(role)) {
                groupRoleForTeam.remove(gr);
                
                SecurityConfiguration.getTeamFactory().removeGroupFromRole(this, group, role);
                return;
            }
        }
    }
    
    
    /**
     * List all users in this team
     */
    public List<SecurityUser> getUsers() {
        return SecurityConfiguration.getUserFactory().getAllUsersInTeam(this);
    }
    
    
    /**
     * List all groups in this team
     */
    public List<Group> getGroups() {
        return SecurityConfiguration.getGroupFactory().getGroupsInAnyRoleForTeam(this);
    }
    
    
    /**
     * Get all users --direct or indirect-- assigned to a role
     * @param role
     * @return a list of users
     */
    public List<SecurityUser> getUsersInRole(Role role) {
        // Users that are both directly in the role and in a group holding the role appear once.
        Set<SecurityUser> users = new HashSet<SecurityUser>();
        for (UserRoleForTeam ur : userRoleForTeam) {
            if (ur.getRole().equals(role)) {
                users.add(ur.getUser());
            }
        }
        
        // Only groups directly assigned the role are expanded.
        for (Group groupInRole : getGroupsInRole(role)) {
            users.addAll(groupInRole.getUsers());
        }

        return new ArrayList<SecurityUser>(users);
    }
    
    
    /**
     * Remove all user role assignments for this team
     */
    public void removeAllUserRoles() {
        // Each assignment is removed through the factory first, and the set is cleared after the
        // loop. Clearing inside the loop would break the iteration.
        for (UserRoleForTeam ur : userRoleForTeam) {
            SecurityConfiguration.getTeamFactory().
                    removeUserFromRole(this, ur.getUser(), ur.getRole());
        }
        userRoleForTeam.clear();
    }
    
    
    /**
     * Remove all group role assignments for this team
     */
    public void removeAllGroupRoles() {
        for (GroupRoleForTeam gr : groupRoleForTeam) {
            SecurityConfiguration.getTeamFactory().
                    removeGroupFromRole(this, gr.getGroup(), gr.getRole());
        }
        groupRoleForTeam.clear();
    }
    
    
    public List<UserRoleForTeam> getUserRoles() {
        // Returns a copy in id order. Changing the list does not change the team.
        return new ArrayList<UserRoleForTeam>(userRoleForTeam);
    }

    
    public List<GroupRoleForTeam> getGroupRoles() {
        return new ArrayList<GroupRoleForTeam>(groupRoleForTeam);
    }
    
    
    /**
     * Get all group directly assigned to a role
     * @param role
     * @return a list of groups
     */
    public List<Group> getGroupsInRole(Role role) {
        List<Group> groups = new ArrayList<Group>();
        for (GroupRoleForTeam gr : groupRoleForTeam) {
            if (gr.getRole().equals(role)) {
                groups.add(gr.getGroup());
            }
        }
        
        return groups;
    }

    /**
     * @see com.torrotix.security.Named#getName()
     */
    public String getName() {
        return name;
    }
    
    
    public void setName(String name) {
        this.name = name;
    }
    
    
    /**
     * Is the TeamSpace marked as enabled?
     * @return true/false
     */
    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public String getId() {
        return this.id;
    }

    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    

    @Override
    public String toString() {
        return "TeamSpace: " + getName();
    }
    
    
    public boolean equals(Object obj) {
        if (!(obj instanceof TeamSpace)) {
            return false;
        }
        
        TeamSpace teamSpace = (TeamSpace) obj;
        // Identity is by id, so two teams with the same name are not equal.
        return teamSpace.getId().equals(getId());
    }
    
    
    public int hashCode() {
        return getId().hashCode();
    }
    
    
    /**
     * Orders by name, unlike equals, which uses id. Two teams with the same name compare as 0.
     */
    public int compareTo(TeamSpace other) {
        return name.compareTo(other.name);
    }
    
    
    /**
     * Determines if a user has directly or indirectly been assigned to the given role.
     * 
     * @param user the user
     * @param role the role
     * @return TRUE if the user is in the role, False otherwise.
     */
    public boolean hasUserRole(SecurityUser user, Role role) {
        boolean result = false;
        
        // Direct assignments are checked before group membership. The first match returns at once.
        for (UserRoleForTeam ur : userRoleForTeam) {
            if (ur.getUser().equals(user)
                    && ur.getRole().equals(role)) {
                return true;
            }
        }
        
        for (GroupRoleForTeam gr : groupRoleForTeam) {
            if (gr.getGroup().containsUser(user)
                    && gr.getRole().equals(role)) {
                return true;
            }
        }
        
        return result;
    }
    
    
    /**
     * Determines if a group has been assigned to the given role.
     * 
     * @param group the group the group
     * @param role the role
     * @return TRUE if the group is in the role, False otherwise.
     */
    public boolean hasGroupRole(Group group, Role role) {
        boolean result = false;
        // Only direct assignments of this group count. Membership of other groups is not followed.
        for (GroupRoleForTeam gr : groupRoleForTeam) {
            if (gr.getGroup().equals(group)
                    && gr.getRole().equals(role)) {
                return true;
            }
        }
        return result;
    }
}
