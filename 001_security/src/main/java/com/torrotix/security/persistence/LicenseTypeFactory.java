package com.torrotix.security.persistence;

import com.torrotix.security.RclLicenseType;

import java.util.List;
import java.util.UUID;

/**
 * License type lookups
 */
public interface LicenseTypeFactory {

    /**
     * @param feature
     * @return the first license type with the feature, or null
     */
    RclLicenseType getLicenseTypeByFeature(String feature);

    /**
     * @param id
     * @return the license type with the id, or null
     */
    RclLicenseType getLicenseTypeById(UUID id);

    /**
     * @return all license types
     */
    List<RclLicenseType> getAllLicenseTypes();
}
