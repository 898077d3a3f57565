/*
 * Records that a group holds a role within one team space, as a row whose three references
 * together are unique in the table. Equality, hashing and ordering all rest on the id alone, which
 * the field initializer fills from IDGenerator at construction and the persistence layer replaces
 * with the stored value on load.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A GroupRoleForTeam represents an assignment of a Role to a Group in a Team
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_group_role_on_team",
uniqueConstraints=@UniqueConstraint(columnNames={"sec_group_id",
                                                 "sec_role_id",
                                                 "sec_team_space_id"}))
public class GroupRoleForTeam
        extends AbstractEntity<String>
        implements Comparable<GroupRoleForTeam> {
    private static final long serialVersionUID = -4969861652193418836L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    // None of the three join columns is marked NotNull, so a null reference is not rejected here;
    // the unique constraint on them is what stops a second row for the same group, role and team
    // space.
    @ManyToOne
    @JoinColumn(name="sec_group_id")
    private Group group;

    @ManyToOne
    @JoinColumn(name="sec_role_id")
    private Role role;

    @ManyToOne
    @JoinColumn(name="sec_team_space_id")
    private TeamSpace teamSpace;

    /**
     * No-argument constructor for the persistence layer.
     */
    private GroupRoleForTeam() {
    }


    public GroupRoleForTeam(Group group, Role role, TeamSpace teamSpace) {
        this.group = group;
        this.role = role;
        this.teamSpace = teamSpace;
    }


    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    public String getId() {
        return id;
    }


    public Group getGroup() {
        return group;
    }


    public Role getRole() {
        return role;
    }


    public TeamSpace getTeamSpace() {
        return teamSpace;
    }


    // Orders by id, as UserRoleForTeam does.
    public int compareTo(GroupRoleForTeam other) {
        // Returns 0 only for an equal id, so the order agrees with equals; a null argument throws
        // NullPointerException from other.getId().
        return getId().compareTo(other.getId());
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof GroupRoleForTeam)) {
            return false;
        }
        // Two new objects built from the same group, role and team space get different ids and so
        // are not equal.
        return ((GroupRoleForTeam) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
