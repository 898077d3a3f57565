/*
 * Writes audit entries for security changes through an audit factory that SecurityConfiguration
 * may or may not supply. Every save method first checks for the factory and does nothing without
 * one; otherwise it fetches the current user, takes the given class's simple name as object type,
 * and passes a translated operation word (CREATE, DELETE or WRITE), a translated description, the
 * object's name and id, and the caller's status to createAuditEntry. Plain create, delete and
 * update entries accept only five entity classes and throw for others; membership, permission and
 * mapping entries accept any class.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.persistence.hibernate.AbstractEntity;

public class SecurityAuditHelper {
    
    /**
     * Found lazily by isAuditFactoryProvided and kept for the life of the class once non-null.
     */
    private static SecurityAuditFactory auditFactory = null;
    
    /**
     * Intended values for the status argument; every save method forwards status unchanged.
     */
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";
    
    /**
     * Uses CREATE with a per-class description; an unsupported class throws a RuntimeException,
     * but only when a factory exists, since the description is built after the check.
     */
    public static void saveCreateAuditEntry(String status, Class<?> clazz, String name, String objectId) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            // Object type is the bare class name, e.g. Group for com.torrotix.security.Group.
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getCreateString(), getCreateDescription(clazz), objType, name, objectId, status);
        }
    }

    /**
     * Name and id are read from the param before the factory check, so a param with a null value
     * or a value that is not an AbstractEntity fails even when auditing is off.
     */
    public static void saveDeleteAuditEntry(String status, Class<?> clazz, AbstractParam<? extends Named> param) {
        saveDeleteAuditEntry(status, clazz, getNameFromParam(param), getIdFromParam(param));
    }
    
    /**
     * Same pattern as the create entry, with DELETE and the delete description; the same five
     * classes are accepted.
     */
    public static void saveDeleteAuditEntry(String status, Class<?> clazz, String name, String objectId) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getDeleteString(), getDeleteDescription(clazz), objType, name, objectId, status);
        }
    }

    /**
     * Updates are logged under WRITE, with the write description for the class.
     */
    public static void saveUpdateAuditEntry(String status, Class<?> clazz, String name, String objectId) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getWriteString(), getWriteDescription(clazz), objType, name, objectId, status);
        }
    }

    /**
     * Only the group's name is recorded; the entry's name and id are the user's.
     */
    public static void saveAddUserToGroupAuditEntry(String status, Class<?> clazz, AbstractParam<? extends Named> userParam, AbstractParam<? extends Named> groupParam) {
        // Both params are read eagerly, so each needs a non-null value and the user's must also be
        // an AbstractEntity.
        saveAddUserToGroupAuditEntry(status, clazz, getNameFromParam(userParam), getIdFromParam(userParam), getNameFromParam(groupParam));
    }
    
    /**
     * Joining a group is logged as a CREATE; clazz only supplies the object type here and is not
     * checked against the supported classes.
     */
    public static void saveAddUserToGroupAuditEntry(String status, Class<?> clazz, String userName, String userId, String groupName) {
        if (isAuditFactoryProvided()) { 
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getCreateString(), TranslateUtil.getInstance().getValue("Added SecurityUser to Group: %s", groupName), objType, userName, userId, status);
        }
    }

    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> clazz, AbstractParam<? extends Named> userParam, AbstractParam <? extends Named> groupParam) {
        // As with adding, both params are read before the factory check.
        saveRemoveUserFromGroupAuditEntry(status, clazz, getNameFromParam(userParam), getIdFromParam(userParam), getNameFromParam(groupParam));
    }
    
    /**
     * Leaving a group is logged as a DELETE, with the group's name in the description and the user
     * as the entry's subject.
     */
    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> clazz, String userName, String userId, String groupName) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getDeleteString(), TranslateUtil.getInstance().getValue("Removed SecurityUser from Group: %s", groupName), objType, userName, userId, status);
        }
    }

    /**
     * The role name fills the first placeholder and the team name the second; the entry's name and
     * id are the user's.
     */
    public static void saveAddUserToTeamAuditEntry(String status, Class<?> clazz, String userName, String userId, String roleName, String teamName) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getCreateString(), TranslateUtil.getInstance().getValue("Added SecurityUser to Role: %s on TeamSpace: %s", roleName, teamName), objType, userName, userId, status);
        }
    }

    /**
     * Like the user variant, but the group is the entry's subject.
     */
    public static void saveAddGroupToTeamAuditEntry(String status, Class<?> clazz, String groupName, String groupId, String roleName, String teamName) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getCreateString(), TranslateUtil.getInstance().getValue("Added Group to Role: %s on TeamSpace: %s", roleName, teamName), objType, groupName, groupId, status);
        }
    }


    /**
     * Removal is logged as a DELETE; the description here is produced by TranslateUtil.i18n rather
     * than getInstance().getValue.
     */
    public static void saveRemoveUserFromTeamAuditEntry(String status, Class<?> clazz, String userName, String id, String roleName, String teamName) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getDeleteString(), TranslateUtil.i18n("Removed SecurityUser from Role: %s on TeamSpace: %s", roleName, teamName), objType, userName, id, status);
        }
    }

    /**
     * Group counterpart of the user removal entry, also logged as a DELETE.
     */
    public static void saveRemoveGroupFromTeamAuditEntry(String status, Class<?> clazz, String groupName, String groupId, String roleName, String teamName) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getDeleteString(), TranslateUtil.i18n("Removed Group from Role: %s on TeamSpace: %s", roleName, teamName), objType, groupName, groupId, status);
        }
    }



    /**
     * The permission is the entry's subject; the role only appears in the description, under
     * CREATE.
     */
    public static void savePermissionGrantedAuditEntry(String status, Class<?> clazz, String permissionName, String permissionId, String roleName) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getCreateString(), TranslateUtil.getInstance().getValue("Permission Granted to Role: %s", roleName), objType, permissionName, permissionId, status);
        }
    }

    /**
     * Revocation mirrors granting but is logged as a DELETE.
     */
    public static void savePermissionRevokedAuditEntry(String status, Class<?> clazz, String permissionName, String permissionId, String roleName) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            auditFactory.createAuditEntry(user, getDeleteString(), TranslateUtil.i18n("Permission Revoked from Role: %s", roleName), objType, permissionName, permissionId, status);
        }
    }

    /**
     * resource must be non-null, as its type is read for the description; a null role is described
     * as the Standard resource role.
     */
    public static void saveObjectAddedAsAuditEntry(String status, Class<?> clazz, String name, String id, String teamName, SecurityResourceRole role, SecurityResource resource) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            String description = getMapResourceToTeamDescription(role, resource.getResourceType(), teamName);
            auditFactory.createAuditEntry(user, getCreateString(), description, objType, name, id, status);
        }
    }

    /**
     * Same preconditions as the added entry; logged as a DELETE with the removal description.
     */
    public static void saveObjectRemovedAsAuditEntry(String status, Class<?> clazz, String name, String id, String teamName, SecurityResourceRole role, SecurityResource resource) {
        if (isAuditFactoryProvided()) {
            SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
            String objType = clazz.getSimpleName();
            String description = getUnmapResourceToTeamDescription(role, resource.getResourceType(), teamName);
            auditFactory.createAuditEntry(user, getDeleteString(), description, objType, name, id, status);
        }
    }

    /**
     * A missing factory is asked for again on each call, so one configured later is picked up;
     * once found it is never looked up again, so a later replacement in SecurityConfiguration is
     * not seen here.
     */
    private static boolean isAuditFactoryProvided() {
        boolean result = false;
        if (auditFactory != null) {
            result = true;
        }
        else {
           auditFactory = SecurityConfiguration.getInstance().getAuditFactory();
           if (auditFactory != null) {
               result = true;
           }
        }
        return result;
    }
    
    /**
     * Needs a non-null param value; the name comes from the Named interface.
     */
    private static String getNameFromParam(AbstractParam<? extends Named> param) {
        return param.getValue().getName();
    }

    /**
     * The value is cast to AbstractEntity to reach its id, so a Named value that is not an entity
     * throws ClassCastException, and a null id throws NullPointerException.
     */
    private static String getIdFromParam(AbstractParam<?> param) {
        return ((AbstractEntity) param.getValue()).getId().toString();
    }

    /**
     * Matching uses Class.equals, so only these exact five classes pass; a subclass of one of them
     * falls to the exception.
     */
    private static String getCreateDescription(Class<?> clazz) {
        String result = null;
        if (clazz.equals(SecurityUser.class)) {
            result = TranslateUtil.getInstance().getValue("Create SecurityUser");
        }
        else if (clazz.equals(Group.class)) {
            result = TranslateUtil.getInstance().getValue("Create Group");
        }
        else if (clazz.equals(TeamSpace.class)) {
            result = TranslateUtil.getInstance().getValue("Create TeamSpace");
        }
        else if (clazz.equals(Role.class)) {
            result = TranslateUtil.getInstance().getValue("Create Role");
        }
        else if (clazz.equals(SecurityResourceRole.class)) {
            result = TranslateUtil.getInstance().getValue("Create SecurityResourceRole");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return result;
    }
    
    /**
     * Accepts the same five classes as the create description, with Delete keys.
     */
    private static String getDeleteDescription(Class<?> clazz) {
        String result = null;
        if (clazz.equals(SecurityUser.class)) {
            result = TranslateUtil.getInstance().getValue("Delete SecurityUser");
        }
        else if (clazz.equals(Group.class)) {
            result = TranslateUtil.getInstance().getValue("Delete Group");
        }
        else if (clazz.equals(TeamSpace.class)) {
            result = TranslateUtil.getInstance().getValue("Delete TeamSpace");
        }
        else if (clazz.equals(Role.class)) {
            result = TranslateUtil.getInstance().getValue("Delete Role");
        }
        else if (clazz.equals(SecurityResourceRole.class)) {
            result = TranslateUtil.getInstance().getValue("Delete SecurityResourceRole");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return result;
    }

    /**
     * Accepts the same five classes, with Write keys.
     */
    private static String getWriteDescription(Class<?> clazz) {
        String result = null;
        if (clazz.equals(SecurityUser.class)) {
            result = TranslateUtil.getInstance().getValue("Write SecurityUser");
        }
        else if (clazz.equals(Group.class)) {
            result = TranslateUtil.getInstance().getValue("Write Group");
        }
        else if (clazz.equals(TeamSpace.class)) {
            result = TranslateUtil.getInstance().getValue("Write TeamSpace");
        }
        else if (clazz.equals(Role.class)) {
            result = TranslateUtil.getInstance().getValue("Write Role");
        }
        else if (clazz.equals(SecurityResourceRole.class)) {
            result = TranslateUtil.getInstance().getValue("Write SecurityResourceRole");
        }
        else {
            throw new RuntimeException("Tried to create invalid audit entry");
        }
        return result;
    }

    /**
     * Operation words are looked up as translation keys on every call rather than cached.
     */
    private static String getCreateString() {
        return TranslateUtil.getInstance().getValue("CREATE");
    }
    
    private static String getDeleteString() {
        return TranslateUtil.getInstance().getValue("DELETE");
    }
    
    private static String getWriteString() {
        return TranslateUtil.getInstance().getValue("WRITE");
    }

    /**
     * The resource type's name itself serves as the translation key.
     */
    private static String getTranslatedResourceType(SecurityResourceType type) {
        return TranslateUtil.getInstance().getValue(type.getName());
    }


    /**
     * Placeholders take the translated type, then the team name, then the role name; with no role
     * the key with the fixed text Standard is used instead, so only type and team are filled, e.g.
     * team Sales and no role.
     */
    private static String getMapResourceToTeamDescription(SecurityResourceRole role, SecurityResourceType type, String teamName) {
        String result = null;
        String typeString = getTranslatedResourceType(type);
        if (role == null) {
            result = TranslateUtil.getInstance().getValue("Added %s to TeamSpace: %s as SecurityResourceRole: Standard", typeString, teamName);
        }
        else {
            result = TranslateUtil.getInstance().getValue("Added %s to TeamSpace: %s as SecurityResourceRole: %s", typeString, teamName, role.getName());
        }
        return result;
    }

    /**
     * Mirror of the mapping description with Removed ... from keys; a null role again selects the
     * Standard key.
     */
    private static String getUnmapResourceToTeamDescription(SecurityResourceRole role, SecurityResourceType type, String teamName) {
        String result = null;
        String typeString = getTranslatedResourceType(type);
        if (role == null) {
            result = TranslateUtil.getInstance().getValue("Removed %s from TeamSpace: %s as SecurityResourceRole: Standard", typeString, teamName);
        }
        else {
            result = TranslateUtil.getInstance().getValue("Removed %s from TeamSpace: %s as SecurityResourceRole: %s", typeString, teamName, role.getName());
        }
        return result;
    }

}
