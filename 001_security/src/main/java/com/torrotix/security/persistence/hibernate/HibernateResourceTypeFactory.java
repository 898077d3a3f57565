package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.Action;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityHelper;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceTypeFactory;

import java.util.Collections;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-backed store for resource types and their team mappings. All queries run in the
 * session from the base factory.
 */
public class HibernateResourceTypeFactory extends HibernateBaseFactory
      implements ResourceTypeFactory {

   public SecurityResourceType createResourceType(String name) throws SecurityException {
      // A denied check is not audited here; the exception simply propagates to the caller.
      new SecurityHelper().assertCurrentUserCanManageSecurity();

      if (name == null) {
         throw new NullPointerException("Name is required.");
      }
      // This check ignores case, so an existing "Build" blocks "build". Lookup by name, by
      // contrast, matches exactly.
      if (resourceTypeExists(name)) {
         throw new SecurityException("Resource Type '%s' already exists", name);
      }

      SecurityResourceType type = new SecurityResourceType(name);
      getSession().save(type);
      return type;
   }

   public void deleteResourceType(SecurityResourceType resourceType) throws SecurityException {
      new SecurityHelper().assertCurrentUserCanManageSecurity();

      if (resourceType == null) {
         throw new NullPointerException("ResourceType was null");
      }

      // delete ALL actions that correspond
      Criteria deleteActionsCriteria = getSession().createCriteria(Action.class);
      deleteActionsCriteria.add(Restrictions.eq("resourceType", resourceType));
      @SuppressWarnings("unchecked")
      List<Action> deleteActionsList = deleteActionsCriteria.list();
      for (Action a : deleteActionsList) {
         getSession().delete(a);
      }

      getSession().delete(resourceType);
   }

   /**
    * Returns a list of resource types
    *
    * @return a list of resource types
    */
   @SuppressWarnings("unchecked")
   public List<SecurityResourceType> getAllResourceTypes() {
      Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
      criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
      // The database orders rows by name, but the in-memory sort by NamedComparator decides the
      // order that is returned.
      criteria.addOrder(Order.asc("name"));
      List<SecurityResourceType> result = criteria.list();
      Collections.sort(result, new NamedComparator());
      return result;
   }

   @SuppressWarnings("unchecked")
   public List<SecurityResourceType> getAllResourceTypesForTeam(TeamSpace teamSpace) {
      if (teamSpace == null) {
         throw new NullPointerException("TeamSpace is required.");
      }
      Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
      // The alias is needed to restrict on and project properties of the mapped resource. Distinct
      // returns each type once, even when many resources of that type are mapped to the team.
      criteria.createAlias("resource", "resource");
      criteria.setProjection(Projections.distinct(Projections.property("resource.type")));
      criteria.add(Restrictions.eq("teamSpace", teamSpace));
      List<SecurityResourceType> results = criteria.list();
      Collections.sort(results, new NamedComparator());
      return results;
   }

   /**
    * Returns the resource type identified by the given id or null if it is not found.
    *
    * @param id identifier of the resource type to return
    * @return the resource type identified by the given id
    */
   public SecurityResourceType getResourceTypeById(String id) {
      if (id == null) {
         throw new NullPointerException("id");
      }

      return (SecurityResourceType) getSession().get(SecurityResourceType.class, id);
   }

   /**
    * Returns the resource type identified by the given name or null if it is not found.
    *
    * @param name identifier of the resource type to return
    * @return the resource type identified by the given name
    */
   public SecurityResourceType getResourceTypeByName(String name) {
      if (name == null) {
         throw new NullPointerException("name");
      }
      SecurityResourceType result = null;
      Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
      criteria.add(Restrictions.eq("name", name));
      @SuppressWarnings("unchecked")
      List<SecurityResourceType> list = criteria.list();
      // The first match is returned, and an empty result yields null.
      if (!list.isEmpty()) {
         result = list.get(0);
      }
      return result;
   }

   /**
    * Returns true if resource type with given name exists, ignoring case.
    */
   public boolean resourceTypeExists(String name) {
      Criteria criteria = getSession().createCriteria(SecurityResourceType.class);
      criteria.add(Restrictions.eq("name", name).ignoreCase());
      return !criteria.list().isEmpty();
   }

   @SuppressWarnings("unchecked")
   public List<ResourceForTeam> getAllResourceTeamMappingsForType(SecurityResourceType type) {
      Criteria criteria = getSession().createCriteria(ResourceForTeam.class);
      // The alias lets the query filter mappings by the type of their resource, not by a property
      // of the mapping itself.
      criteria.createAlias("resource", "resource");
      criteria.add(Restrictions.eq("resource.type", type));
      return criteria.list();
   }
}
