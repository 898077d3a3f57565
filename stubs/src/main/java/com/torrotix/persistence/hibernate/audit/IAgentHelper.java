// A small replacement for the maker's library, written from its callers in this project.
package com.torrotix.persistence.hibernate.audit;

/** Tells who acts in the current thread (for audit entries). */
public interface IAgentHelper {
    Object getAgent();
}
