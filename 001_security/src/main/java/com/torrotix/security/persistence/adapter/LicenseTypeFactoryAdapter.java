/*
 * Implements LicenseTypeFactory so that lookups by feature or UUID, and the full listing, each
 * return null, whatever argument is passed.
 */
package com.torrotix.security.persistence.adapter;

import com.torrotix.security.RclLicenseType;
import com.torrotix.security.persistence.LicenseTypeFactory;

import java.util.List;
import java.util.UUID;

public class LicenseTypeFactoryAdapter implements LicenseTypeFactory {
    @Override
    public RclLicenseType getLicenseTypeByFeature(String feature) {
        return null;
    }
    
    @Override
    public RclLicenseType getLicenseTypeById(UUID id) {
        return null;
    }

    @Override
    public List<RclLicenseType> getAllLicenseTypes() {
        return null;
    }
}
