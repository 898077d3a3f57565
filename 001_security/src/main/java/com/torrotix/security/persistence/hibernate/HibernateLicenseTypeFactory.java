/*
 * Reads license types through the Hibernate session from HibernateBaseFactory: all of them, or the
 * first that matches a feature or an id.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.RclLicenseType;
import com.torrotix.security.persistence.LicenseTypeFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class HibernateLicenseTypeFactory extends HibernateBaseFactory implements LicenseTypeFactory {
    
	@SuppressWarnings("unchecked")
	@Override
	public List<RclLicenseType> getAllLicenseTypes() {
		Criteria criteria = getSession().createCriteria(RclLicenseType.class);
		List<RclLicenseType> result = criteria.list();
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public RclLicenseType getLicenseTypeByFeature(final String feature) {
		RclLicenseType lic = null;
		// A null feature raises IllegalArgumentException instead of querying.
		if(feature == null) {
			throw new IllegalArgumentException("feature is required");
		}
		Criteria criteria = getSession().createCriteria(RclLicenseType.class);
		criteria.add(Restrictions.eq("feature", feature));
		List<RclLicenseType> result = criteria.list();
		// Returns the first match, or null when no license type has the feature.
		if(!result.isEmpty()) {
			return result.get(0);
		}
		return lic;
	}

	@SuppressWarnings("unchecked")
	@Override
	public RclLicenseType getLicenseTypeById(UUID id) {
		RclLicenseType lic = null;
		if(id == null) {
			throw new IllegalArgumentException("id is required");
		}
		
		Criteria criteria = getSession().createCriteria(RclLicenseType.class);
		// The id property is compared against the UUID's string form, so the stored ids must use
		// that same text format.
		criteria.add(Restrictions.eq("id", id.toString()));
		List<RclLicenseType> result = criteria.list();
		if(!result.isEmpty()) {
			return result.get(0);
		}
		return lic;
	}

}
