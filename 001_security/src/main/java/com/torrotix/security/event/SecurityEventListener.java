package com.torrotix.security.event;

import java.util.List;

/**
 * Receives the security events of a transaction after it commits.
 */
public interface SecurityEventListener {

    /**
     * @param events every event fired in the committed transaction, in firing order.
     */
    void handle(List<SecurityEvent> events);
}
