/*
 * Persists security resources through Hibernate and answers queries about them: creating and
 * deleting resources, looking them up, listing their mappings to team spaces, and working out
 * which resources a user or group can act on. Most methods build a Criteria on the session from
 * getSession(), run it, and then re-sort the rows in memory with NamedComparator or
 * ResourceForTeamComparator. Lookups that take long lists of ids, roles or teams split them into
 * chunks of at most 500 for each IN clause and merge the results through sets. The ResForTeam
 * wrapper gives mappings id-based equality for that merge. Permission lookups join role
 * assignments (UserRoleForTeam, GroupRoleForTeam) to RoleAction rows and to ResourceForTeam
 * mappings on the same teams.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.ACL;
import com.torrotix.security.Action;
import com.torrotix.security.Group;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.ResourceForTeamComparator;
import com.torrotix.security.Role;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.persistence.ResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public class HibernateResourceFactory extends HibernateBaseFactory implements ResourceFactory {
    /**
     * Wraps a ResourceForTeam so that hash sets compare mappings by id rather than by the entity's
     * own equals; the chunked queries use it to keep a mapping only once when it comes back from
     * more than one chunk.
     */
    private class ResForTeam {
        private ResourceForTeam resourceMapping;

        public ResForTeam(ResourceForTeam resourceMapping) {
            this.resourceMapping = resourceMapping;
        }

        public ResourceForTeam getResourceMapping() {
            return resourceMapping;
        }

        /**
         * Two wrappers are equal when their mappings' ids match under StringUtils.equals, which
         * also treats two null ids as equal; any object that is not a wrapper is unequal.
         */
        public boolean equals(Object other) {
            boolean result = false;
            if (other instanceof ResForTeam) {
                if (StringUtils.equals(resourceMapping.getId(), ((ResForTeam) other).resourceMapping.getId())) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * Combines the wrapper class's hash with the id's hash, so equal ids give equal hashes as
         * equals requires; getId().hashCode() is called directly, so the mapping must carry a
         * non-null id.
         */
        public int hashCode() {
            int hash = 1;
            hash = hash * 31 + this.getClass().hashCode();
            hash = hash * 31 + resourceMapping.getId().hashCode();
            return hash;
        }
    }

    /**
     * @see ResourceFactory#createResource(SecurityResourceType, String)
     */
    @Override
    public SecurityResource createResource(SecurityResourceType type, String name) throws SecurityException {
        // Both arguments are checked before the session is touched, so a null argument leaves
        // nothing saved.
        if (type == null) {
            throw new NullPointerException("Resource Type is required.");
        }
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }

        SecurityResource resource = new SecurityResource(type, name);
        // The resource is saved into the session before handleNewResource runs, so the helper
        // receives a resource the session already manages.
        getSession().save(resource);

        new SecurityHelper().handleNewResource(resource);

        return resource;
    }

    @Override
    public void deleteResource(SecurityResource resource) {
        if (resource == null) {
            throw new NullPointerException("Resource was null");
        }

        // Mappings that point at the resource are deleted before the resource itself, so no
        // ResourceForTeam is left in the session referring to the removed resource.
        Criteria deleteResourceForTeamCriteria = getSession().createCriteria(ResourceForTeam.class);
        deleteResourceForTeamCriteria.add(Restrictions.eq("resource", resource));

        List<ResourceForTeam> deleteResourceForTeamList = deleteResourceForTeamCriteria.list();

        for (ResourceForTeam rft : deleteResourceForTeamList) {
            getSession().delete(rft);
        }

        getSession().delete(resource);
    }

    /**
     * @see ResourceFactory#getAllResources()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityResource> getAllResources() {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        // DISTINCT_ROOT_ENTITY removes repeated root entities from the returned list in memory;
        // NamedComparator then sets the final order.
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    /**
     * @see ResourceFactory#getAllResourcesForResourceType(SecurityResourceType)
     */
    @Override
    public List<SecurityResource> getAllResourcesForResourceType(SecurityResourceType type) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("type", type));
        // The database ordering by name is followed by an in-memory sort with NamedComparator, so
        // the comparator decides the final order.
        criteria.addOrder(Order.asc("name"));
        @SuppressWarnings("unchecked")
        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    /**
     * @see ResourceFactory#getAllActiveResourcesForResourceType(SecurityResourceType)
     */
    @Override
    public List<SecurityResource> getAllActiveResourcesForResourceType(SecurityResourceType type) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("type", type));
        // Same query as getAllResourcesForResourceType, but it keeps only resources whose enabled
        // flag is true.
        criteria.add(Restrictions.eq("enabled", true));
        criteria.addOrder(Order.asc("name"));
        @SuppressWarnings("unchecked")
        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());
        return result;
    }

    /**
     * @see ResourceFactory#getAllResourcesForTeam(TeamSpace)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getAllResourcesForTeam(TeamSpace teamSpace) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        // Lists the mappings of every resource onto this team, of any type or resource role,
        // ordered by ResourceForTeamComparator.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * @see ResourceFactory#getAllResourcesForTeamByResource(TeamSpace, SecurityResource)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getAllResourcesForTeamByResource(TeamSpace teamSpace, SecurityResource resource) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        if (resource == null) {
            throw new NullPointerException("Resource is required.");
        }
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // With both restrictions, only mappings of this one resource onto this one team come back.
        criteria.add(Restrictions.eq("resource", resource));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * @see ResourceFactory#getAllResourcesForTeamByResourceType(TeamSpace,
     *          SecurityResourceType)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getAllResourcesForTeamByResourceType(TeamSpace teamSpace,
            SecurityResourceType resourceType) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // The alias joins the mapped resource, so its type can be filtered and its name ordered
        // on; ResourceForTeamComparator still sets the final order.
        criteria.createAlias("resource", "resource");
        criteria.add(Restrictions.eq("resource.type", resourceType));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.addOrder(Order.asc("resource.name"));
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * Returns the mappings on the team of enabled resources of the given type and resource role,
     * limited to the resource ids in limitToResources. The ids are queried 500 at a time; for
     * example, 1,200 ids give queries for 500, 500 and 200 ids. The results are merged through
     * ResForTeam so that each mapping is kept once, and then sorted. The caller's list must not be
     * null and is consumed: each chunk is removed from it, so it is empty on return.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRoleForResources(TeamSpace teamSpace,
            SecurityResourceType resourceType, SecurityResourceRole resourceRole, List<String> limitToResources) {

        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        List<ResourceForTeam> results = new ArrayList<ResourceForTeam>();
        Set<ResForTeam> uniqueResults = new HashSet<ResForTeam>();

        while (!limitToResources.isEmpty()) {
            List<String> limitToResourcesChunk = new ArrayList<String>(limitToResources.subList(0, Math.min(limitToResources
                    .size(), 500)));
            // removeAll drops every occurrence of the chunk's ids, including duplicates further
            // along the list. This advances the loop and keeps a repeated id from being queried
            // twice; without it the loop would never end.
            limitToResources.removeAll(limitToResourcesChunk);
            Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
            criteria.add(Restrictions.eq("resource.enabled", true));
            criteria.createAlias("resource", "resource");
            // A null resourceRole selects mappings whose resource role IS NULL, not mappings with
            // any role.
            if (resourceRole == null) {
                criteria.add(Restrictions.isNull("resourceRole"));
            } else {
                criteria.add(Restrictions.eq("resourceRole", resourceRole));
            }
            criteria.add(Restrictions.eq("resource.type", resourceType));
            criteria.add(Restrictions.eq("teamSpace", teamSpace));
            criteria.add(Restrictions.in("resource.id", limitToResourcesChunk));
            for (ResourceForTeam resourceForTeam : (List<ResourceForTeam>) criteria.list()) {
                uniqueResults.add(new ResForTeam(resourceForTeam));
            }
        }
        // The set has no order, so the list is built from it and only then sorted with
        // ResourceForTeamComparator.
        for (ResForTeam resForTeam : uniqueResults) {
            results.add(resForTeam.getResourceMapping());
        }
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * Get all resourceForTeam mappings for a resource type and role combo.
     * Combo must include null values appropriately.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeAndRole(TeamSpace teamSpace,
            SecurityResourceType resourceType, SecurityResourceRole role) {

        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        // Single-query form of the role lookup, with no id limit; a null role again matches only
        // mappings whose resource role is null.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("resource.enabled", true));
        criteria.createAlias("resource", "resource");
        if (role == null) {
            criteria.add(Restrictions.isNull("resourceRole"));
        } else {
            criteria.add(Restrictions.eq("resourceRole", role));
        }
        criteria.add(Restrictions.eq("resource.type", resourceType));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.addOrder(Order.asc("resource.name"));
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * @see ResourceFactory#getAllActiveResourcesForTeamByResourceTypeForResources(TeamSpace,
     *      SecurityResourceType, List)
     */

    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceTypeForResources(TeamSpace teamSpace,
            SecurityResourceType resourceType, List<String> limitToResources) {

        // Works like the role-limited variant above but applies no resource-role filter, so it
        // returns mappings of every resource role. limitToResources is likewise emptied chunk by
        // chunk and must not be null.
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }

        List<ResourceForTeam> results = new ArrayList<ResourceForTeam>();
        Set<ResForTeam> uniqueResults = new HashSet<ResForTeam>();

        while (!limitToResources.isEmpty()) {
            List<String> limitToResourcesChunk = new ArrayList<String>(limitToResources.subList(0, Math.min(limitToResources
                    .size(), 500)));
            // Removing the chunk from the caller's list is what moves this loop forward.
            limitToResources.removeAll(limitToResourcesChunk);
            Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
            criteria.add(Restrictions.eq("resource.enabled", true));
            criteria.createAlias("resource", "resource");
            criteria.add(Restrictions.eq("resource.type", resourceType));
            criteria.add(Restrictions.eq("teamSpace", teamSpace));
            criteria.add(Restrictions.in("resource.id", limitToResourcesChunk));
            for (ResourceForTeam resourceForTeam : (List<ResourceForTeam>) criteria.list()) {
                uniqueResults.add(new ResForTeam(resourceForTeam));
            }
        }
        for (ResForTeam resForTeam : uniqueResults) {
            results.add(resForTeam.getResourceMapping());
        }
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * @see ResourceFactory#getAllActiveResourcesForTeamByResourceType(TeamSpace,
     *          SecurityResourceType)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getAllActiveResourcesForTeamByResourceType(TeamSpace teamSpace,
            SecurityResourceType resourceType) {
        if (teamSpace == null) {
            throw new NullPointerException("TeamSpace is required.");
        }
        // Returns all mappings on the team of enabled resources of the type, with any resource
        // role.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        criteria.add(Restrictions.eq("resource.enabled", true));
        criteria.createAlias("resource", "resource");
        criteria.add(Restrictions.eq("resource.type", resourceType));
        criteria.add(Restrictions.eq("teamSpace", teamSpace));
        criteria.addOrder(Order.asc("resource.name"));
        List<ResourceForTeam> results = criteria.list();
        Collections.sort(results, new ResourceForTeamComparator());
        return results;
    }

    /**
     * The user and group role assignments on the teams the resource is mapped to.
     * @see ResourceFactory#getResourceACL(SecurityResource)
     */
    @SuppressWarnings("unchecked")
    @Override
    public ACL getResourceACL(SecurityResource resource) {
        Criteria criteria = null;
        // The detached subquery yields the ids of the teams the resource is mapped to; the user
        // assignment query and the group assignment query below both reuse it.
        DetachedCriteria teams = DetachedCriteria.forClass(ResourceForTeam.class)
                .add(Restrictions.eq("resource", resource)).setProjection(Property.forName("teamSpace.id"));

        criteria = getSession().createCriteria(UserRoleForTeam.class);
        criteria.add(Subqueries.propertyIn("teamSpace.id", teams));
        List<UserRoleForTeam> userACLs = criteria.list();

        criteria = getSession().createCriteria(GroupRoleForTeam.class);
        criteria.add(Subqueries.propertyIn("teamSpace.id", teams));
        List<GroupRoleForTeam> groupACLs = criteria.list();

        // If the resource is mapped to no team, both lists are empty and the ACL carries only the
        // resource.
        return new ACL(resource, userACLs, groupACLs);
    }

    /**
     * @see ResourceFactory#getResourceById(String)
     */
    @Override
    public SecurityResource getResourceById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // get looks the entity up by primary key and returns null when no row has that id.
        return (SecurityResource) getSession().get(SecurityResource.class, id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public SecurityResource getResourceByName(SecurityResourceType type, String name) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (name == null) {
            throw new NullPointerException("name");
        }

        SecurityResource result = null;

        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.add(Restrictions.eq("type", type));
        criteria.add(Restrictions.eq("name", name));

        List<SecurityResource> resources = criteria.list();
        // Both type and name must match. When several resources share them, the first row returned
        // is used; null is returned when none match.
        if (!resources.isEmpty()) {
            result = resources.get(0);
        }

        return result;
    }

    /**
     * @see ResourceFactory#getResourcesForGroup(Group)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityResource> getResourcesForGroup(Group group) {
        // The resources mapped to the teams where the group holds a role. The database returns
        // distinct resources, and the HashSet below dedupes again in memory before the sort by name.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        // Projecting the resource property makes the query return SecurityResource objects instead
        // of mapping rows.
        criteria.setProjection(Projections.distinct(Projections.property("resource")));
        criteria.add(Subqueries.propertyIn("teamSpace.id", DetachedCriteria.forClass(GroupRoleForTeam.class)
                .add(Restrictions.eq("group", group)).setProjection(Property.forName("teamSpace.id"))));

        List<SecurityResource> result = criteria.list();
        Set<SecurityResource> resultSet = new HashSet<SecurityResource>();
        resultSet.addAll(result);
        result = new ArrayList<SecurityResource>();
        result.addAll(resultSet);
        Collections.sort(result, new NamedComparator());

        return result;
    }

    /**
     * @see ResourceFactory#getResourcesForUser(SecurityUser)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityResource> getResourcesForUser(SecurityUser user) {
        // A null user passes this check and goes into the subquery unchanged; only a ghosted user
        // is refused here.
        if (user != null && user.isGhosted()) {
            throw new IllegalArgumentException("User is ghosted");
        }
        // The resources mapped to the teams where the user holds a role directly.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.distinct(Projections.property("resource")));
        criteria.add(Subqueries.propertyIn("teamSpace.id", DetachedCriteria.forClass(UserRoleForTeam.class)
                .add(Restrictions.eq("user", user)).setProjection(Property.forName("teamSpace.id"))));

        List<SecurityResource> result = criteria.list();

        // As in getResourcesForGroup, copying through a HashSet removes duplicates by the
        // resource's equals and hashCode before the sort by name.
        Set<SecurityResource> resultSet = new HashSet<SecurityResource>();
        resultSet.addAll(result);
        result = new ArrayList<SecurityResource>();
        result.addAll(resultSet);

        Collections.sort(result, new NamedComparator());

        return result;
    }

    /**
     * @see ResourceFactory#resourceExists(String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean resourceExists(String name) {
        // The name is matched across all resource types, unlike getResourceByName, which also
        // requires a type.
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        criteria.add(Restrictions.eq("name", name));
        return !criteria.list().isEmpty();
    }

    /**
     * @see ResourceFactory#getResourceTeamMappings(SecurityResource)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceForTeam> getResourceTeamMappings(SecurityResource resource) {
        // The mappings come back in query order and are not sorted.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.add(Restrictions.eq("resource", resource));

        return criteria.list();
    }

    /**
     * Looks up the mappings of many resources at once and returns a map from each resource to its
     * mappings; a resource with no mapping gets no key. The resources are queried in slices of at
     * most 500; for example, 1,100 resources give queries for 500, 500 and 100. The set is copied
     * into a list first, so the caller's set is not changed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<SecurityResource, List<ResourceForTeam>> getResourceTeamMappings(Set<SecurityResource> resources) {
        Map<SecurityResource, List<ResourceForTeam>> result = new HashMap<SecurityResource, List<ResourceForTeam>>();
        List<SecurityResource> handled = new ArrayList<SecurityResource>(resources);

        while (handled.size() > 0) {
            Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
            int split = Math.min(500, handled.size());
            List<SecurityResource> curList = handled.subList(0, split);
            // handled becomes a view of the remainder, so each pass takes the next slice without
            // copying, and the loop ends when the view is empty.
            handled = handled.subList(split, handled.size());

            criteria.add(Restrictions.in("resource", curList));

            List<ResourceForTeam> returnVal = criteria.list();
            for (ResourceForTeam rft : returnVal) {
                // Mappings are grouped by the resource they reference; a resource's list is
                // created the first time one of its mappings is seen.
                List<ResourceForTeam> teams = result.get(rft.getResource());
                if (teams == null) {
                    teams = new ArrayList<ResourceForTeam>();
                    result.put(rft.getResource(), teams);
                }
                teams.add(rft);
            }
        }

        return result;
    }

    /**
     * @see ResourceFactory#getAllResourcesGroupHasActionToForResourceType(Group,
     *          Action, SecurityResourceType)
     */
    @Override
    public List<SecurityResource> getAllResourcesGroupHasActionToForResourceType(Group group, Action action,
            SecurityResourceType resourceType) throws SecurityException {

        // Finds the resources of the type that are mapped to teams where the group holds a role
        // whose role actions grant the action, honouring resource roles. A null or disabled group,
        // action or type raises SecurityException. The data flows from the group's role
        // assignments, to the role actions of those roles, to the mappings on qualifying teams,
        // and finally to a per-mapping match on action and resource role.
        List<SecurityResource> resultList = new ArrayList<SecurityResource>();

        // Checks to perform:
        // Does the group have any roles
        // Does the group have a role with the action
        // Do any of the group's roles have roleActions with the action
        // Are there ResourceForTeams on the teams of those roles

        if (group == null) {
            throw new SecurityException("Group is required");
        }
        if (action == null) {
            throw new SecurityException("Action is required");
        }
        if (resourceType == null) {
            throw new SecurityException("ResourceType is required");
        }
        if (!action.isEnabled()) {
            throw new SecurityException("Action '%s' is disabled", action.getName());
        }
        if (!group.isEnabled()) {
            throw new SecurityException("Group %s is disabled", group.getName());
        }
        if (!resourceType.isEnabled()) {
            throw new SecurityException("ResourceType %s is disabled", resourceType.getName());
        }

        // Map each team to the group's roles on it that have the action
        Map<TeamSpace, Set<Role>> teamsToRolesForGroup = new HashMap<TeamSpace, Set<Role>>();
        // A role is recorded under its team only if hasActionFromAnyResourceRole reports the
        // action, while allGroupRoles collects every role the group holds regardless.
        Criteria groupRoleForTeamCriteria = getSession().createCriteria(GroupRoleForTeam.class);
        groupRoleForTeamCriteria.add(Restrictions.eq("group", group));
        List<GroupRoleForTeam> groupRoleForTeams = groupRoleForTeamCriteria.list();

        Set<Role> allGroupRoles = new HashSet<Role>();
        for (GroupRoleForTeam g : groupRoleForTeams) {
            TeamSpace team = g.getTeamSpace();
            Role role = g.getRole();
            if (role.hasActionFromAnyResourceRole(action)) {
                if (teamsToRolesForGroup.containsKey(g.getTeamSpace())) {
                    teamsToRolesForGroup.get(team).add(g.getRole());
                } else {
                    Set<Role> toAdd = new HashSet<Role>();
                    toAdd.add(role);
                    teamsToRolesForGroup.put(team, toAdd);
                }
            }
            allGroupRoles.add(role);
        }

        // A group with no role assignment at all has nothing to match, so the empty list returns
        // before any role action query runs.
        if (allGroupRoles.isEmpty()) {
            return resultList;
        }

        // Get any roleActions for the group's roles
        Set<RoleAction> groupRoleActions = new HashSet<RoleAction>();
        Criteria roleActionCriteria;
        List<Role> allGroupRoleList = new ArrayList<Role>(allGroupRoles);
        while (allGroupRoleList.size() > 0) {
            // Role actions are fetched for at most 500 roles per query; for example, 700 roles
            // give queries for 500 and 200. Removing the copied chunk from the working list
            // advances the loop.
            List<Role> groupRoles = new ArrayList<Role>(allGroupRoleList.subList(0, Math.min(allGroupRoleList.size(), 500)));
            allGroupRoleList.removeAll(groupRoles);
            roleActionCriteria = getSession().createCriteria(RoleAction.class);
            roleActionCriteria.add(Restrictions.in("role", groupRoles));
            groupRoleActions.addAll(roleActionCriteria.list());
        }

        // This hash is of the form role id -> all of that role's roleActions
        Map<String, Set<RoleAction>> roleActionHash = new HashMap<String, Set<RoleAction>>();
        for (RoleAction r : groupRoleActions) {
            if (roleActionHash.containsKey(r.getRole().getId())) {
                roleActionHash.get(r.getRole().getId()).add(r);
            } else {
                Set<RoleAction> toAdd = new HashSet<RoleAction>();
                toAdd.add(r);
                roleActionHash.put(r.getRole().getId(), toAdd);
            }
        }

        // If a group has no team mappings, then there are no results
        if (teamsToRolesForGroup.keySet().isEmpty()) {
            return resultList;
        }

        Set<ResourceForTeam> groupResourceForTeams = new HashSet<ResourceForTeam>();
        Criteria resourceForTeamCriteria;
        // Only teams where at least one of the group's roles has the action are searched for
        // mappings, batched 500 teams per query like the role query above.
        List<TeamSpace> teamSpaceList = new ArrayList<TeamSpace>(teamsToRolesForGroup.keySet());
        while (teamSpaceList.size() > 0) {
            List<TeamSpace> teamSpaces = new ArrayList<TeamSpace>(teamSpaceList.subList(0, Math.min(teamSpaceList.size(), 500)));
            teamSpaceList.removeAll(teamSpaces);
            resourceForTeamCriteria = getSession().createCriteria(ResourceForTeam.class);
            resourceForTeamCriteria.createAlias("resource", "resource");
            resourceForTeamCriteria.add(Restrictions.in("teamSpace", teamSpaces));
            resourceForTeamCriteria.add(Restrictions.eq("resource.type", resourceType));
            groupResourceForTeams.addAll(resourceForTeamCriteria.list());
        }

        // This hash maps each rft to the roleActions of the group's roles on its team. rft -> roleActions
        Map<ResourceForTeam, Set<RoleAction>> joinMapping = new HashMap<ResourceForTeam, Set<RoleAction>>();
        for (ResourceForTeam r : groupResourceForTeams) {
            Set<RoleAction> roleActionsForRole = new HashSet<RoleAction>();
            // Every team here came from teamsToRolesForGroup, so the lookup finds its role set.
            // Each of those roles is expected to have an entry in roleActionHash.
            for (Role ro : teamsToRolesForGroup.get(r.getTeamSpace())) {
                roleActionsForRole.addAll(roleActionHash.get(ro.getId()));
            }
            joinMapping.put(r, roleActionsForRole);
        }

        // results is a set, so a resource mapped to several teams, or matched by several role
        // actions, is listed once.
        Set<SecurityResource> results = new HashSet<SecurityResource>();

        // A mapping with resource role R accepts a role action whose resource role is null or R. A
        // mapping without a resource role accepts only role actions that also have none. In both
        // cases the role action's action must equal the requested one. For example, for a mapping
        // with role R and role actions (null, action) and (S, action), the first matches, the
        // second is skipped, and the resource is added.
        for (ResourceForTeam r : joinMapping.keySet()) {
            SecurityResource resource = r.getResource();
            SecurityResourceRole resourceRole = r.getResourceRole();

            // resourceForTeamRole isnt null.
            if (resourceRole != null) {
                for (RoleAction ra : joinMapping.get(r)) {
                    SecurityResourceRole roleActionResourceRole = ra.getResourceRole();
                    if (!(roleActionResourceRole == null || resourceRole.equals(roleActionResourceRole))) {
                        // This skips role actions tied to a different resource role than the
                        // mapping's.
                        continue;
                    }
                    if (ra.getAction().equals(action)) {
                        results.add(resource);
                    }
                }
                // This continue keeps a mapping that has a resource role from also going through
                // the null-role loop below.
                continue;
            }

            for (RoleAction ra : joinMapping.get(r)) {
                SecurityResourceRole roleActionResourceRole = ra.getResourceRole();
                if (roleActionResourceRole == null && ra.getAction().equals(action)) {
                    results.add(resource);
                }
            }
        }

        resultList.addAll(results);

        Collections.sort(resultList, new NamedComparator());
        return resultList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityResource> getAllResourcesInResourceRoleOnTeam(SecurityResourceRole role, TeamSpace team) {
        // Returns the resources mapped to the team with exactly this resource role. The rows are
        // not made distinct, so a resource appears once for each matching mapping.
        Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
        criteria.setProjection(Projections.property("resource"));
        criteria.add(Restrictions.eq("resourceRole", role));
        criteria.add(Restrictions.eq("teamSpace", team));

        List<SecurityResource> result = criteria.list();
        Collections.sort(result, new NamedComparator());

        return result;
    }

    /**
     * @see ResourceFactory#getAllResourcesUserHasActionToForResourceType(SecurityUser,
     *          Action, SecurityResourceType)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityResource> getAllResourcesUserHasActionToForResourceType(SecurityUser user,
            Action action, SecurityResourceType resourceType) throws SecurityException {

        List<SecurityResource> resultList = new ArrayList<SecurityResource>();

        // A null argument, a disabled action, user or type, or a ghosted user raises
        // SecurityException before any query runs.
        if (user == null) {
            throw new SecurityException("User is required");
        }
        if (action == null) {
            throw new SecurityException("Action is required");
        }
        if (resourceType == null) {
            throw new SecurityException("ResourceType is required");
        }
        if (!action.isEnabled()) {
            throw new SecurityException("Action '%s' is disabled", action.getName());
        }
        if (user.isGhosted()) {
            throw new SecurityException("User %s is ghosted", user.getName());
        }
        if (!user.isEnabled()) {
            throw new SecurityException("User %s is disabled", user.getName());
        }
        if (!resourceType.isEnabled()) {
            throw new SecurityException("ResourceType %s is disabled", resourceType.getName());
        }

        // Use the TxManager, if there is one.
        DetachedCriteria criteria = getCriteriaForResourcesUserHasActionTo(user, action, resourceType);

        // Clearing the id projection set by getCriteriaForResourcesUserHasActionTo makes the query
        // return entity rows instead of ids. Each row is then read as an Object[], and its first
        // element is taken as the resource.
        criteria.setProjection(null);
        TxManager txManager = getTxManager();
        Criteria executableCriteria;
        if (txManager != null) {
            // Either branch yields a Criteria bound to a session; only the source of that session
            // differs.
            executableCriteria = txManager.getExecutableCriteria(criteria);
        } else {
            executableCriteria = criteria.getExecutableCriteria(getSession());
        }

        List<?> list = executableCriteria.list();
        for (Object rawResult : list) {
            Object[] resultArray = (Object[]) rawResult;
            SecurityResource resultResource = (SecurityResource)resultArray[0];

            // Rows are added without removing duplicates and then sorted by name.
            resultList.add(resultResource);
        }

        Collections.sort(resultList, new NamedComparator());
        return resultList;
    }

    /**
     * Returns the criteria for resources that the user has the specified type of
     * action to. Will not return named resources, just their ids.
     *
     * @param user The user to get resources for
     * @param action The action they must have to those resources
     * @param resourceType The type of resources to return
     *
     * @return The matching resource id's
     */
    public DetachedCriteria getCriteriaForResourcesUserHasActionTo(SecurityUser user, Action action,
            SecurityResourceType resourceType) {


        //roleCriteria in this method gets all roles that have RoleActions with action
        DetachedCriteria roleCriteria = DetachedCriteria.forClass(RoleAction.class, "roleAction");
        // The role subquery refers to the outer alias resourceForTeam, so it is evaluated for each
        // mapping row. A role action counts when its resource role id equals the mapping's, or
        // when both are null. A mapping with resource role R admits only role actions on R, and a
        // mapping without a resource role admits only role actions without one.
        roleCriteria.add(Restrictions.eq("roleAction.action", action));
        roleCriteria.add(Restrictions.or(
                Restrictions.eqProperty("roleAction.resourceRole.id", "resourceForTeam.resourceRole.id"),
                Restrictions.and(Restrictions.isNull("roleAction.resourceRole"),
                        Restrictions.isNull("resourceForTeam.resourceRole"))));
        roleCriteria.setProjection(Property.forName("role"));

        //userTeamCriteria gets all the teams that the user has with roles having RoleActions with action
        DetachedCriteria userTeamCriteria = DetachedCriteria.forClass(UserRoleForTeam.class, "uft");
        // Selects the teams where the user directly holds a role that passes the correlated role
        // subquery.
        userTeamCriteria.add(Subqueries.propertyIn("uft.role", roleCriteria));
        userTeamCriteria.add(Restrictions.eq("uft.user", user));
        userTeamCriteria.setProjection(Property.forName("teamSpace"));

        //groupTeamCriteria gets all the teams that the user belongs to because of groups
        DetachedCriteria groupTeamCriteria = DetachedCriteria.forClass(GroupRoleForTeam.class, "gft");
        // Selects the teams where some group holds such a role; the join through group.users,
        // restricted to the user's id, keeps only groups the user belongs to.
        groupTeamCriteria.add(Subqueries.propertyIn("gft.role", roleCriteria));
        groupTeamCriteria.createAlias("gft.group", "group");
        groupTeamCriteria.setProjection(Property.forName("teamSpace"));

        DetachedCriteria groupMemberCriteria = groupTeamCriteria.createCriteria("group.users");
        groupMemberCriteria.add(Restrictions.idEq(user.getId()));

        DetachedCriteria resourceCriteria = DetachedCriteria.forClass(ResourceForTeam.class, "resourceForTeam");
        resourceCriteria.createAlias("resourceForTeam.resource", "rtfResource");
        resourceCriteria.add(Restrictions.eq("rtfResource.type", resourceType));
        resourceCriteria.add(Restrictions.eq("rtfResource.enabled", true));
        // A user whom SecurityConfiguration lists as having all permissions skips the team
        // restriction, so every enabled resource of the type matches regardless of team or role.
        if (!SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId())) {
            resourceCriteria.add(Restrictions.or(
                    Subqueries.propertyIn("resourceForTeam.teamSpace", userTeamCriteria),
                    Subqueries.propertyIn("resourceForTeam.teamSpace", groupTeamCriteria)));
        }
        // The projection is the resource id. Callers that need entities must clear or replace it,
        // as getAllResourcesUserHasActionToForResourceType does.
        resourceCriteria.setProjection(Property.forName("rtfResource.id"));

        return resourceCriteria;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SecurityResource> getActiveResourcesOfTypeWithLikeName(SecurityResourceType type, String name) {
        Criteria criteria = getSession().createCriteria(SecurityResource.class);
        // name is used as a LIKE pattern exactly as given, so the caller supplies any % or _
        // wildcards, and matching ignores case. Only enabled resources of the type are returned,
        // ordered by name in the database with no in-memory re-sort.
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.add(Restrictions.eq("type", type));
        criteria.add(Restrictions.eq("enabled", true));
        criteria.addOrder(Order.asc("name"));
        return criteria.list();
    }
}
