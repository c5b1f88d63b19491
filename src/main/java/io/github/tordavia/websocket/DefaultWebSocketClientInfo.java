/*
 * Wraps one connection id as a map key; equals and hashCode use only the id, so equal ids give
 * equal keys.
 */
package io.github.tordavia.websocket;

import java.util.Objects;

/**
 * websocket客户端信息，默认以连接id标识客户端，作为连接集合的键
 *
 */
public class DefaultWebSocketClientInfo {

    /**
     * 连接id
     */
    private final String id;

    public DefaultWebSocketClientInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances whose ids are both null compare equal.
        return o instanceof DefaultWebSocketClientInfo other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
