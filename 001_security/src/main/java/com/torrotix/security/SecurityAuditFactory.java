package com.torrotix.security;

/**
 * Writes audit entries for security changes. Set on SecurityConfiguration; without one,
 * SecurityAuditHelper writes nothing.
 */
public interface SecurityAuditFactory {

    /**
     * Record one audit entry.
     *
     * @param user the acting user, may be null.
     * @param action what was done (translated "CREATE", "DELETE" or "WRITE").
     * @param description a translated description of the change.
     * @param objectType the simple class name of the changed object.
     * @param objectName the name of the changed object.
     * @param objectId the id of the changed object.
     * @param status "Success" or "Failure".
     */
    void createAuditEntry(SecurityUser user, String action, String description, String objectType,
            String objectName, String objectId, String status);
}
