/*
 * Grants one action to a role, optionally only for one resource role, as a row unique on role,
 * action and resource role together. Role keeps these in a HashSet and finds them by comparing
 * action and resource role, while equals and hashCode here use only the id, so set membership
 * follows the instance's id rather than what it grants.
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
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A RoleAction grants one action to a role, optionally limited to a resource role (null = no
 * resource role).
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_role_action",
       uniqueConstraints=@UniqueConstraint(columnNames={"sec_role_id",
                                                        "sec_action_id",
                                                        "sec_resource_role_id"}))
public class RoleAction extends AbstractEntity<String> {
    private static final long serialVersionUID = -3215479066318455421L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_role_id")
    private Role role;

    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_action_id")
    private Action action;

    // Null here is a real case: Role.hasAction with a null resource role matches only such a row,
    // while Role.hasActionFromAnyResourceRole ignores this field.
    @ManyToOne
    @JoinColumn(name="sec_resource_role_id")
    private SecurityResourceRole resourceRole;


    /**
     * No-argument constructor for the persistence layer.
     */
    private RoleAction() {
    }


    // The constructor checks nothing; role and action carry NotNull, but resource role may be
    // null.
    public RoleAction(Role role, Action action, SecurityResourceRole resourceRole) {
        this.role = role;
        this.action = action;
        this.resourceRole = resourceRole;
    }


    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public String getId() {
        return id;
    }


    public Role getRole() {
        return role;
    }


    public Action getAction() {
        return action;
    }


    /**
     * @return the resource role, or null when the action is not limited to one
     */
    public SecurityResourceRole getResourceRole() {
        return resourceRole;
    }


    // Two instances granting the same action to the same role for the same resource role are
    // unequal unless they share an id.
    public boolean equals(Object obj) {
        if (!(obj instanceof RoleAction)) {
            return false;
        }
        return ((RoleAction) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
