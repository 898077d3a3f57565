package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A Role is a named set of actions, each optionally limited to a resource role. Users and groups
 * are given roles in team spaces.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_role")
public class Role extends AbstractEntity<String> implements Named {
    private static final long serialVersionUID = 6026842215730651197L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @Basic
    @Length(max = 4000)
    @Column(name="description")
    private String description;

    @Basic
    @NotNull
    @Column(name="enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    // 0 means not ghosted. The column name is used as is by the HQL update in
    // HibernateRoleFactory.deleteRole.
    @Basic
    @NotNull
    @Column(name="ghosted_date")
    private long ghostedDate;

    // The role factory saves and deletes the actions that addAction and removeAction change.
    @OneToMany(mappedBy="role", orphanRemoval=true)
    @Cascade(CascadeType.ALL)
    private Set<RoleAction> actions = new HashSet<RoleAction>();


    /**
     * No-argument constructor for the persistence layer.
     */
    private Role() {
    }


    public Role(String name) {
        this.name = name;
    }


    /**
     * @see com.torrotix.persistence.hibernate.AbstractEntity#getId()
     */
    @Override
    public String getId() {
        return id;
    }


    /**
     * @see com.torrotix.security.Named#getName()
     */
    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public boolean isGhosted() {
        return ghostedDate != 0;
    }


    /**
     * @param ghostedDate 0 = not ghosted, else the time at which the role was ghosted
     */
    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }


    public Set<RoleAction> getActions() {
        return actions;
    }


    /**
     * @param action the action
     * @param resourceRole the resource role, or null for the mapping without one
     * @return true if this role holds the action for exactly that resource role
     */
    public boolean hasAction(Action action, SecurityResourceRole resourceRole) {
        return findAction(action, resourceRole) != null;
    }


    /**
     * @return true if this role holds the action for any resource role, or for none
     */
    public boolean hasActionFromAnyResourceRole(Action action) {
        for (RoleAction roleAction : actions) {
            if (roleAction.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Add the action through the role factory, which checks the permission and audits.
     */
    public void addAction(Action action, SecurityResourceRole resourceRole) {
        actions.add(SecurityConfiguration.getRoleFactory().addActionToRole(this, action, resourceRole));
    }


    /**
     * Remove the action through the role factory, which checks the permission and audits.
     */
    public void removeAction(Action action, SecurityResourceRole resourceRole) {
        SecurityConfiguration.getRoleFactory().removeActionFromRole(this, action, resourceRole);
        actions.remove(findAction(action, resourceRole));
    }


    private RoleAction findAction(Action action, SecurityResourceRole resourceRole) {
        for (RoleAction roleAction : actions) {
            if (roleAction.getAction().equals(action)
                    && ObjectUtils.equals(roleAction.getResourceRole(), resourceRole)) {
                return roleAction;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return "Role: " + getName();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof Role)) {
            return false;
        }
        return ((Role) obj).getId().equals(getId());
    }


    public int hashCode() {
        return getId().hashCode();
    }
}
