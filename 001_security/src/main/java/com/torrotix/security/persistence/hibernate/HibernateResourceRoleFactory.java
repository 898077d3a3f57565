/*
 * Stores and finds security resource roles through the Hibernate session supplied by getSession()
 * from the base factory. Creation and deletion first check that the current user may manage
 * security. They write an audit entry of "Failure" when that check throws and "Success" once the
 * change is done. Deletion is refused while any team mapping refers to the role; otherwise the
 * role's action links are removed before the role itself. The list queries sort their results in
 * memory with NamedComparator.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.RoleAction;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;

import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateResourceRoleFactory extends HibernateBaseFactory
      implements ResourceRoleFactory {

   public SecurityResourceRole createResourceRole(SecurityResourceType resourceType, String name)
         throws SecurityException {

      try {
         new SecurityHelper().assertCurrentUserCanManageSecurity();
      }
      catch (SecurityException e) {
         // The failed permission check is audited with no id, because nothing has been saved yet,
         // and the same exception is then rethrown to the caller.
         SecurityAuditHelper.saveCreateAuditEntry("Failure", SecurityResourceRole.class, name, null);
         throw e;
      }

      // ensure valid
      if (name == null) {
         throw new NullPointerException("Name is required.");
      }
      if (resourceType == null) {
         throw new NullPointerException("ResourceType is required.");
      }
      // Uniqueness is checked by name alone across every resource type, so a name already used
      // under one type cannot be reused under another.
      if (resourceRoleExists(name)) {
         throw new SecurityException("ResourceType '%s' already exists", name);
      }
      SecurityResourceRole resourceRole = new SecurityResourceRole(resourceType, name);
      getSession().save(resourceRole);

      // The id is read after save, once the session has assigned it, so the success entry records
      // the stored role.
      SecurityAuditHelper.saveCreateAuditEntry("Success", SecurityResourceRole.class, name, resourceRole.getId());
      return resourceRole;
   }

   public void deleteResourceRole(SecurityResourceRole resourceRole) throws SecurityException {
      try {
         new SecurityHelper().assertCurrentUserCanManageSecurity();
      }
      catch (SecurityException e) {
         SecurityAuditHelper.saveDeleteAuditEntry("Failure",
               SecurityResourceRole.class, resourceRole.getName(), resourceRole.getId());
         throw e;
      }

      if (resourceRole == null) {
         throw new NullPointerException("ResourceRole was null");
      }

      // refuse to delete while any team mapping still refers to this role
      Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
      criteria.add(Restrictions.eq("resourceRole", resourceRole));
      // Only existence matters, so at most one row is fetched. uniqueResult then returns that row
      // or null rather than failing on several matches.
      criteria.setMaxResults(1);
      if (null != criteria.uniqueResult()) {
         throw new TranslatableException(
               "Cannot delete a type if objects have been mapped to it, whether or not the objects have been deleted.");
      }

      // RoleAction rows pointing at the role are deleted one by one before the role itself, so no
      // action link is left referring to a deleted role.
      Criteria deleteRoleActionResourceRoleCriteria =
            getSession().createCriteria(RoleAction.class);
      deleteRoleActionResourceRoleCriteria.add(Restrictions.eq("resourceRole", resourceRole));
      List<RoleAction> deleteRoleActionResourceRoleList =
            deleteRoleActionResourceRoleCriteria.list();
      for (RoleAction rarr : deleteRoleActionResourceRoleList) {
         getSession().delete(rarr);
      }

      getSession().delete(resourceRole);
      SecurityAuditHelper.saveDeleteAuditEntry("Success",
            SecurityResourceRole.class, resourceRole.getName(), resourceRole.getId());
   }

   @SuppressWarnings("unchecked")
   public List<SecurityResourceRole> getAllResourceRoles() {
      Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
      // DISTINCT_ROOT_ENTITY collapses duplicate root rows that joined associations could produce,
      // and this happens before the list is sorted.
      criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
      List<SecurityResourceRole> results = criteria.list();
      // Sorting happens in memory after the query, so the returned order comes from
      // NamedComparator rather than from the database.
      Collections.sort(results, new NamedComparator());
      return results;
   }

   @SuppressWarnings("unchecked")
   public List<SecurityResourceRole> getAllResourceRolesForResourceType(
         SecurityResourceType resourceType) {
      if (resourceType == null) {
         throw new NullPointerException("ResourceType is required.");
      }
      Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
      criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
      criteria.add(Restrictions.eq("resourceType", resourceType));
      List<SecurityResourceRole> results = criteria.list();
      Collections.sort(results, new NamedComparator());
      return results;
   }

   public SecurityResourceRole getResourceRoleById(String id) {
      if (id == null) {
         throw new NullPointerException("Id is required.");
      }

      // Session.get returns null when no role has this id, so callers must handle a missing role.
      return (SecurityResourceRole) getSession().get(SecurityResourceRole.class, id);
   }

   /**
    * @param resourceType The resource type to which the role belongs
    * @param name The name of the role
    * @return The resource role identified by resource type and name or null if not found
    */
   public SecurityResourceRole getResourceRoleByName(SecurityResourceType resourceType, String name) {
      if (resourceType == null) {
         throw new NullPointerException("Resource type is required.");
      }
      if (name == null) {
         throw new NullPointerException("Name is required.");
      }

      SecurityResourceRole result = null;
      Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
      criteria.add(Restrictions.eq("name", name));
      criteria.add(Restrictions.eq("resourceType", resourceType));
      List<SecurityResourceRole> list = criteria.list();
      // When several roles match, the first row returned is used; no order is set on the query, so
      // which one is not fixed.
      if (!list.isEmpty()) {
         result = list.get(0);
      }
      return result;
   }

   /**
    * @deprecated Use {@link #getResourceRoleByName(SecurityResourceType, String)}
    */
   @Deprecated
   public SecurityResourceRole getResourceRoleByName(String name) {
      if (name == null) {
         throw new NullPointerException("Name is required.");
      }

      SecurityResourceRole result = null;
      Criteria criteria = getSession().createCriteria(SecurityResourceRole.class);
      criteria.add(Restrictions.eq("name", name));
      List<SecurityResourceRole> list = criteria.list();
      if (!list.isEmpty()) {
         result = list.get(0);
      }
      return result;
   }

   @SuppressWarnings("unchecked")
   public List<SecurityResourceRole> getResourceRolesForTeam(TeamSpace team) {
      if (team == null) {
         throw new NullPointerException("TeamSpace is required.");
      }
      List<SecurityResourceRole> result = null;
      Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
      // The projection returns the resourceRole property of each matching mapping instead of the
      // mapping itself. A role mapped to the team more than once appears once per mapping.
      criteria.setProjection(Projections.property("resourceRole"));
      criteria.add(Restrictions.eq("teamSpace", team));
      result = criteria.list();
      Collections.sort(result, new NamedComparator());
      return result;
   }

   public boolean resourceRoleExists(String name) {
      boolean result = false;

      // This uses the name-only lookup, so a role with this name under any resource type counts as
      // existing.
      SecurityResourceRole resourceRole = getResourceRoleByName(name);
      if (resourceRole != null) {
         result = true;
      }

      return result;
   }
}
