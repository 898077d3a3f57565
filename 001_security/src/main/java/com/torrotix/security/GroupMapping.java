package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * One rule of a GroupMapper: an external group name that matches the pattern maps to the
 * replacement, in which $0, $1... stand for the match and its groups.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_group_mapping")
public class GroupMapping implements Serializable {
    private static final long serialVersionUID = 8013395584013470812L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @ManyToOne
    @NotNull
    @JoinColumn(name="sec_group_mapper_id")
    private GroupMapper mapper;

    @Basic
    @NotNull
    @Length(min = 1, max = 1000)
    @Column(name="pattern")
    private String pattern;

    @Basic
    @NotNull
    @Length(max = 1000)
    @Column(name="replacement")
    private String replacement;

    // Position of the rule in its mapper; rules apply in this order.
    @Basic
    @NotNull
    @Column(name="mapping_order")
    private int mappingOrder;

    @Transient
    private Pattern compiledPattern;


    /**
     * No-argument constructor for the persistence layer.
     */
    private GroupMapping() {
    }


    GroupMapping(GroupMapper mapper, String pattern, String replacement, int mappingOrder) {
        this.mapper = mapper;
        this.pattern = pattern;
        this.replacement = replacement;
        this.mappingOrder = mappingOrder;
    }


    /**
     * @return the replacement with the match filled in, or null when the whole name does not
     *         match the pattern
     */
    String map(String externalGroupName) {
        if (compiledPattern == null) {
            compiledPattern = Pattern.compile(pattern);
        }
        Matcher matcher = compiledPattern.matcher(externalGroupName);
        if (!matcher.matches()) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        matcher.appendReplacement(result, replacement);
        return result.toString();
    }
}
