/*
 * Persistent record that one user holds one role in one team space, and the table's unique
 * constraint allows one row per such triple. TeamSpace keeps these records in a naturally sorted
 * set and reads user and role from them to answer role queries.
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
 * A UserRoleForTeam represents an assignment of a Role to a User in a Team
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_user_role_on_team",
uniqueConstraints=@UniqueConstraint(columnNames={"sec_user_id",
                                                 "sec_role_id",
                                                 "sec_team_space_id"}))
public class UserRoleForTeam 
        extends AbstractEntity<String>
        implements Comparable<UserRoleForTeam> {
    private static final long serialVersionUID = 2170465844622380405L;

    // Set by the field initializer, which runs for both constructors, so getId and compareTo work
    // before the entity is saved.
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();
    
    @ManyToOne
    @JoinColumn(name="sec_user_id")
    private SecurityUser user;
    
    @ManyToOne
    @JoinColumn(name="sec_role_id")
    private Role role;
    
    @ManyToOne
    @JoinColumn(name="sec_team_space_id")
    private TeamSpace teamSpace;
    
    /**
     * No-argument constructor for the persistence layer.
     */
    private UserRoleForTeam() {
    }
    
    
    // Stores the references as given, with no null or duplicate checks; a repeated user, role and
    // team triple is rejected only by the table's unique constraint.
    public UserRoleForTeam(SecurityUser user, Role role, TeamSpace teamSpace) {
        this.user = user;
        this.role = role;
        this.teamSpace = teamSpace;
    }
    
    
    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    public String getId() {
        return id;
    }
    
    
    private void setId(String id) {
        this.id = id;
    }


    public SecurityUser getUser() {
        return user;
    }


    private void setUser(SecurityUser user) {
        this.user = user;
    }


    public Role getRole() {
        return role;
    }


    private void setRole(Role role) {
        this.role = role;
    }


    public TeamSpace getTeamSpace() {
        return teamSpace;
    }


    private void setTeamSpace(TeamSpace teamSpace) {
        this.teamSpace = teamSpace;
    }
    
    
    // Orders by id alone, so the TreeSet in TeamSpace iterates in id order and treats two entries
    // as one only when their ids match.
    public int compareTo(UserRoleForTeam other) {
        return getId().compareTo(other.getId());
    }
}
