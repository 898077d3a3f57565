/*
 * Manages groups, which belong to an authorization realm, and answers which groups hold roles in
 * team spaces through GroupRoleForTeam mappings. Create and delete require the current user to
 * manage security and write a Success or Failure audit entry through SecurityAuditHelper. Most
 * list queries re-sort their results with NamedComparator. checkGroupAccess joins three mappings:
 * RoleAction links an action to roles and optional resource roles, GroupRoleForTeam gives the
 * group's roles per team, and ResourceForTeam places the resource in teams with an optional
 * resource role. Queries using "in" clauses split team lists into batches of 500.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.GroupFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateGroupFactory extends HibernateBaseFactory implements GroupFactory {
    
	@Override
    public Group createGroup(AuthorizationRealm realm, String name) throws com.torrotix.security.SecurityException {
		// A denied permission is audited as a Failure with the requested name and no id, then
		// rethrown unchanged.
		try {
			new SecurityHelper().assertCurrentUserCanManageSecurity();
		} catch (com.torrotix.security.SecurityException e) {
			SecurityAuditHelper.saveCreateAuditEntry("Failure", Group.class, name, null);
			throw e;	//throw the exception
		}	
        // Argument checks come only after the permission check and its audit entry.
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        if (realm == null) {
            throw new NullPointerException("AuthorizationRealm is required.");
        }
        
        // Names are unique per realm only: the lookup filters on both name and realm, so the same
        // name may exist in another realm.
        if (groupExists(realm, name)) {
            throw new com.torrotix.security.SecurityException("Group '%s' already exists", name);
        }
        
        Group group = new Group(realm, name);
        getSession().save(group);
        // The success entry is written after save so it can record the id assigned to the group.
        SecurityAuditHelper.saveCreateAuditEntry("Success", Group.class, name, group.getId());
        return group;
    }

    @Override
    public void deleteGroup(Group group) throws com.torrotix.security.SecurityException {
    	try {
    		new SecurityHelper().assertCurrentUserCanManageSecurity();
    	} catch (com.torrotix.security.SecurityException e) {
    		// The failure entry records the group's name and id before the exception is rethrown.
    		SecurityAuditHelper.saveDeleteAuditEntry("Failure", Group.class, group.getName(), group.getId());
    		throw e;	//throw the exception
    	}
        if (group == null) {
            throw new NullPointerException("Group was null");
        }
        
        // remove all group role for team mappings first
        Criteria deleteGroupRoleForTeam = getSession().createCriteria(GroupRoleForTeam.class);
        deleteGroupRoleForTeam.add(Restrictions.eq("group", group));
        List<GroupRoleForTeam> groupRoleForTeamResults = deleteGroupRoleForTeam.list();
        for (GroupRoleForTeam g : groupRoleForTeamResults) {
        	getSession().delete(g);
        }
        
        getSession().delete(group);
        SecurityAuditHelper.saveDeleteAuditEntry("Success", Group.class, group.getName(), group.getId());
    }

    @Override
    public List<Group> getAllGroups() {
        Criteria criteria = getSession().createCriteria(Group.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.addOrder(Order.asc("name"));
        List<Group> result = criteria.list();
        // The query already orders by name; the list is sorted again with NamedComparator, and
        // that comparator sets the final order.
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    @Override
	public List<Group> getAllGroupsInTeam(TeamSpace team) {
		
		Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
		// Projects the group from each role mapping in the team, so only groups holding at least
		// one role there are returned.
		criteria.setProjection(Projections.property("group"));
		criteria.add(Restrictions.eq("teamSpace", team));
		criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
		List<Group> results = criteria.list();
		Collections.sort(results, new NamedComparator());
        return results;
	}
    
    @Override
    public Group getGroupById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // Returns null when no group has this id.
        return (Group) getSession().get(Group.class, id);
    }
    
    @Override
    public Group getGroupByName(AuthorizationRealm realm, String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        Group result = null;
        Criteria criteria = getSession().createCriteria(Group.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("authorizationRealm", realm));
        // If several groups match, the first row returned is used.
        List<Group> groups = criteria.list();
        if (!groups.isEmpty()) {
            result = groups.get(0);
        }
        return result;
    }
    
    @Override
    public List<Group> getGroupsForUser(SecurityUser user) {
        List<Group> results = null;
        // A null user is let through to the query; only a ghosted user is rejected.
        if (user != null && user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }
        // HQL membership test against the group's users collection; distinct keeps each group
        // once.
        Query query = getSession().createQuery("select distinct g from Group g where :user in elements(g.users)");
        query.setParameter("user", user);
        results = query.list();
        Collections.sort(results, new NamedComparator());
        return results;
    }
    
    @Override
    public boolean groupExists(AuthorizationRealm realm, String name) {
        // True when the name exists in this realm; a null name throws NullPointerException from
        // getGroupByName.
        return (getGroupByName(realm, name) != null);
    }
    
    @Override
    public List<Group> getGroupsInAnyRoleForTeam(TeamSpace teamSpace) {

        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class); 
        // The group projection is made distinct in SQL, so a group with several roles in the team
        // is listed once.
        criteria.setProjection(Projections.distinct(Projections.property("group")));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<Group> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }
    
    @Override
    public List<Group> getGroupsInRoleForResource(Role role, SecurityResource resource) {
        if (role == null) {
            throw new NullPointerException("Role is required");
        }
        if (resource == null) {
            throw new NullPointerException("Resource is required");
        }
        
        // Get a list of all teams that have the resource.
        Criteria teamCriteria = getSession().createCriteria(ResourceForTeam.class);
        teamCriteria.setProjection(Projections.property("teamSpace"));
        teamCriteria.add(Restrictions.eq("resource", resource));
        teamCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<TeamSpace> teamList = teamCriteria.list();
        
        List<Group> groups = new ArrayList<Group>();
        
        // Not all databases support unlimited size for "in" clauses. Limit the size.
        while (teamList.size() > 0) {
            List<TeamSpace> teams = new ArrayList<TeamSpace>(teamList.subList(0, Math.min(teamList.size(), 500)));
            teamList.removeAll(teams);
            
            // Look for group/role mappings that have a role from the list of teams.
            Criteria groupCriteria = getSession().createCriteria(GroupRoleForTeam.class);
            groupCriteria.setProjection(Projections.property("group"));
            groupCriteria.add(Restrictions.eq("role", role));
            groupCriteria.add(Restrictions.in("teamSpace", teams));
            groupCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            // A group found in an earlier batch is not added again.
            for (Group group : (List<Group>) groupCriteria.list()) {
                if (!groups.contains(group)) {
                    groups.add(group);
                }
            }
        }
        
        // Groups collected across batches are sorted once at the end.
        Collections.sort(groups, new NamedComparator());
        return groups;
    }

    @Override
    public List<Group> getGroupsInRoleForTeam(Role role, TeamSpace team) {
        List<Group> results = new ArrayList<Group>();
        Criteria criteria = getSession().createCriteria(GroupRoleForTeam.class);
        
        // Only mappings with both the given role and team match; results are sorted by
        // NamedComparator.
        criteria.setProjection(Projections.property("group"));
        criteria.add(Restrictions.eq("role", role));
        criteria.add(Restrictions.eq("teamSpace", team));
        results.addAll(criteria.list());
        Collections.sort(results, new NamedComparator());
        return (results);
    }
    
    @Override
    public List<Group> getAllGroupsForAuthorizationRealm(AuthorizationRealm realm) {
        List<Group> results = new ArrayList<Group>();
        Criteria criteria = getSession().createCriteria(Group.class);
        // Returns every group in the realm with no sorting, in whatever order the query yields.
        criteria.add(Restrictions.eq("authorizationRealm", realm));
        results.addAll(criteria.list());
        return results;
    }
    
    @Override
    public boolean checkGroupAccess(Group group, Action action, SecurityResource resource)
            throws com.torrotix.security.SecurityException {
        // Stays false unless some team grants the action; missing arguments and a disabled action
        // or group throw instead of returning false.
        boolean result = false;
        
        if (group == null) {
            throw new com.torrotix.security.SecurityException("Group is required");
        }
        if (action == null) {
            throw new com.torrotix.security.SecurityException("Action is required");
        }
        if (resource == null) {
            throw new com.torrotix.security.SecurityException("Resource is required");
        }
        if (!action.isEnabled()) {
            throw new com.torrotix.security.SecurityException("Action '%s' is disabled", action.getName());
        }
        if (!group.isEnabled()) {
            throw new com.torrotix.security.SecurityException("Group %s is disabled", group.getName());
        }
        // A resource that is disabled but still in the disabling state is checked as usual; only a
        // fully disabled one throws.
        if (!resource.isEnabled() && !resource.isDisabling()) {
            throw new com.torrotix.security.SecurityException("Resource %s is disabled", resource.getName());
        }
        
        // Get the complete list of role action mappings for the action.
        Criteria roleMappingCriteria = getSession().createCriteria(RoleAction.class);
        roleMappingCriteria.add(Restrictions.eq("action", action));
        List<RoleAction> roleActionMappings = roleMappingCriteria.list();
        
        // Retrieve the group/role team mappings for the group.
        Map<TeamSpace, Set<Role>> teamsToRolesForGroup = new HashMap<TeamSpace, Set<Role>>();
        Criteria groupRoleForTeamCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleForTeamCriteria.add(Restrictions.eq("group", group));
        List<GroupRoleForTeam> groupRoleForTeams = groupRoleForTeamCriteria.list();
        // Reduce the list to roles that have the action of that we're looking for.
        for (GroupRoleForTeam g : groupRoleForTeams) {
        	TeamSpace team = g.getTeamSpace();
        	Role role = g.getRole();
        	if ( role.hasActionFromAnyResourceRole(action) ) {
        		  if ( teamsToRolesForGroup.containsKey( g.getTeamSpace() ) ) {
        			  teamsToRolesForGroup.get(team).add( g.getRole() );
        		  } else {
        			  Set<Role> toAdd = new HashSet<Role>();
        			  toAdd.add(role);
        			  teamsToRolesForGroup.put(team, toAdd); 
        		  }
        	}
        }
        
        if (!teamsToRolesForGroup.isEmpty()) {

        	// Get the mappings for the resource to the team spaces we got above.
            List<TeamSpace> teamSpaceList = new ArrayList<TeamSpace>(teamsToRolesForGroup.keySet());
            List<ResourceForTeam> resourceTeamMappings = new ArrayList<ResourceForTeam>();

            // Not all databases support unlimited size for "in" clauses. Limit size of lists.
            while (teamSpaceList.size() > 0) {
            	List<TeamSpace> teamSpaces = new ArrayList<TeamSpace>(teamSpaceList.subList(0, Math.min(teamSpaceList.size(), 500)));
				teamSpaceList.removeAll(teamSpaces);
				Criteria resourceMappingCriteria = getSession().createCriteria(ResourceForTeam.class);
				resourceMappingCriteria.add(Restrictions.in("teamSpace", teamSpaces));
				resourceMappingCriteria.add(Restrictions.eq("resource", resource));
				resourceTeamMappings.addAll(resourceMappingCriteria.list());
            }
            
            // For each team we have...
            for (TeamSpace team : teamsToRolesForGroup.keySet()) {
            	// See if the group has a role we have the action for.
                boolean groupHasActionWithoutRole = false;
                Set<SecurityResourceRole> resourceRolesFromGroupRoles = new HashSet<SecurityResourceRole>();
                for (RoleAction roleActionMapping : roleActionMappings) {
                    if (teamsToRolesForGroup.get(team).contains(roleActionMapping.getRole())) {
                        if (roleActionMapping.getResourceRole() == null) {
                            // A RoleAction with a null resource role is matched only by a team
                            // mapping whose resource role is also null.
                            groupHasActionWithoutRole = true;
                        }
                        else {
                            resourceRolesFromGroupRoles.add(roleActionMapping.getResourceRole());
                        }
                    }
                }
                
                /* The group has a role we can use, see if its attached to the resource in the current team we're
                 * looking at.
                 */
                Set<SecurityResourceRole> resourceRolesFromTeamMappings = new HashSet<SecurityResourceRole>();
                for (ResourceForTeam resourceTeamMapping : resourceTeamMappings) {
                    if (!resourceTeamMapping.getTeamSpace().equals(team)) {
                        continue;
                    }
                    if (resourceTeamMapping.getResourceRole() != null) {
                        resourceRolesFromTeamMappings.add(resourceTeamMapping.getResourceRole());
                    }
                    else {
                        if (groupHasActionWithoutRole) {
                            result = true;
                            // This break only leaves the mapping loop; the check below then ends
                            // the team loop.
                            break;
                        }
                    }
                }
                for (SecurityResourceRole resourceRole : resourceRolesFromGroupRoles) {
                    // Example: the group holds role R in team T, RoleAction maps R and the action
                    // to resource role Owner, and the resource is in T as Owner, so result becomes
                    // true.
                    if (resourceRolesFromTeamMappings.contains(resourceRole)) {
                        result = true;
                    }
                }
                if (result) {
                    break;
                }
            	
            }

        }
        
        return (result);
    }
}
