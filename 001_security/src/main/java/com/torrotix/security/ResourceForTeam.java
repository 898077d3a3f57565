/*
 * Persists one link that gives a team space a security resource under an optional resource role,
 * cached read-write in the securityServerCache region. Each link has a generated string id, but
 * equality and hashing use only the resource, role and team space, the same triple the table keeps
 * unique.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(
    usage = CacheConcurrencyStrategy.READ_WRITE,
    region="securityServerCache"
)
@Entity
@Table(name="sec_resource_for_team",
         uniqueConstraints={
            @UniqueConstraint(columnNames={"sec_resource_id", "sec_team_space_id", "sec_resource_role_id"})})
public class ResourceForTeam implements Serializable {
    static final private long serialVersionUID = 2170465844622380405L;

    // Generated when the object is built, so a new link has an id before it is saved; when a row
    // is loaded through the no-arg constructor, the stored id replaces the generated one.
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_resource_id")
    private SecurityResource resource;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_team_space_id")
    private TeamSpace teamSpace;

    // Unlike resource and team space this may be null; the audit descriptions report a null role
    // as Standard.
    @ManyToOne
    @JoinColumn(name = "sec_resource_role_id")
    private SecurityResourceRole resourceRole;

    // JPA needs a no-arg constructor to build instances when reading rows; code should use the
    // public constructor.
    @SuppressWarnings("unused")
    private ResourceForTeam() {
    }

    /**
     * Maps a resource to a team with the given resource role.
     * @param resourceRole the resource role
     */
    public ResourceForTeam(SecurityResourceRole resourceRole, SecurityResource resource, TeamSpace teamSpace) {
        this.resource = resource;
        this.teamSpace = teamSpace;
        this.resourceRole = resourceRole;
    }

    public String getId() {
        return id;
    }

    @SuppressWarnings("unused")
    private void setId(String id) {
        this.id = id;
    }

    public SecurityResource getResource() {
        return resource;
    }

    @SuppressWarnings("unused")
    private void setResource(SecurityResource resource) {
        this.resource = resource;
    }

    public TeamSpace getTeamSpace() {
        return teamSpace;
    }

    @SuppressWarnings("unused")
    private void setTeamSpace(TeamSpace teamSpace) {
        this.teamSpace = teamSpace;
    }

    public SecurityResourceRole getResourceRole() {
        return resourceRole;
    }

    @SuppressWarnings("unused")
    private void setResourceRole(SecurityResourceRole resourceRole) {
        this.resourceRole = resourceRole;
    }

    // The id is ignored: links match when resource, role and team space are each equal or both
    // null, so an unsaved link equals a stored one with the same triple.
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof ResourceForTeam) {
            ResourceForTeam orft = (ResourceForTeam) other;
            if (ObjectUtils.equals(orft.resource, this.resource)
                && ObjectUtils.equals(orft.resourceRole, this.resourceRole)
                && ObjectUtils.equals(orft.teamSpace, this.teamSpace)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Null parts count as 0; for resource hash 1, no role and team hash 2 this gives 31 * (31
        // * 1 + 0) + 2 = 963.
        return 31 * (31 * ObjectUtils.hashCode(resource) + ObjectUtils.hashCode(resourceRole))
                + ObjectUtils.hashCode(teamSpace);
    }
}
