package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.validator.constraints.Length;

/**
 * A GroupMapper turns an external (LDAP or SSO) group name into the names of groups here, by an
 * ordered list of regular expression rules. It also works when never persisted.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_group_mapper",
       uniqueConstraints=@UniqueConstraint(columnNames={"name"}))
public class GroupMapper extends AbstractEntity<String> {
    private static final long serialVersionUID = -2999236006216417006L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name="name")
    private String name;

    @OneToMany(mappedBy="mapper", orphanRemoval=true)
    @Cascade(CascadeType.ALL)
    @OrderBy("mappingOrder")
    private List<GroupMapping> mappings = new ArrayList<GroupMapping>();


    /**
     * No-argument constructor for the persistence layer.
     */
    private GroupMapper() {
    }


    public GroupMapper(String name) throws SecurityException {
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
     * Add a rule after the existing ones.
     * @param regex pattern the whole external group name must match
     * @param replacement the mapped name; $0 is the whole match, $1... its groups
     * @throws SecurityException if the pattern is not a valid regular expression
     */
    public void addGroupMapping(String regex, String replacement) throws SecurityException {
        try {
            Pattern.compile(regex);
        }
        catch (PatternSyntaxException e) {
            throw new SecurityException("Invalid group mapping pattern '%s'.", e, regex);
        }
        mappings.add(new GroupMapping(this, regex, replacement, mappings.size()));
    }


    /**
     * @param externalGroupName the group name from outside
     * @return the mapped names of every matching rule, in rule order, or null when no rule matches
     */
    public String[] map(String externalGroupName) {
        List<String> result = new ArrayList<String>();
        for (GroupMapping mapping : mappings) {
            String mapped = mapping.map(externalGroupName);
            if (mapped != null) {
                result.add(mapped);
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[result.size()]);
    }
}
