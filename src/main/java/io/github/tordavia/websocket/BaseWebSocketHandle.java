/*
 * Base WebSocket endpoint that tracks open connections in one static map so messages can be pushed
 * to clients later, keyed by a client-info object built from each session. Opening a connection
 * applies the limits in initSessionConfig, registers the session under the key from online, then
 * calls onlineEvent; closing removes the session again. Subclasses can override the public hooks
 * to change the key, limits or callbacks, and the send, ping, pong and close helpers catch send
 * and close failures and log them.
 */
package io.github.tordavia.websocket;

import jakarta.websocket.CloseReason;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.OnClose;
import jakarta.websocket.OnError;
import jakarta.websocket.OnMessage;
import jakarta.websocket.OnOpen;
import jakarta.websocket.PongMessage;
import jakarta.websocket.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * websocket处理基类
 *
 */
public class BaseWebSocketHandle {

    private static final Logger log = LoggerFactory.getLogger(BaseWebSocketHandle.class);
    /**
     * 连接信息
     */
    private static final Map<? extends DefaultWebSocketClientInfo, Session> sessions = new ConcurrentHashMap<>();
    /**
     * 正常连接关闭码
     */
    private final List<Integer> CLOSE_CODE = List.of(
            CloseReason.CloseCodes.NORMAL_CLOSURE.getCode(),
            CloseReason.CloseCodes.GOING_AWAY.getCode(),
            CloseReason.CloseCodes.CLOSED_ABNORMALLY.getCode());

    @SuppressWarnings("unchecked")
    public <T extends DefaultWebSocketClientInfo> Map<T, Session> getSessions() {
        // Unchecked cast: callers must put only keys of the type they ask for, since every
        // instance views the same map.
        return (Map<T, Session>) sessions;
    }

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        // 客户端创建时进行相关配置
        initSessionConfig(session);
        // 添加连接到集合，以便于主动消息推送
        getSessions().put(online(session), session);
        // ws连接成功事件预留回调
        onlineEvent(session);
    }

    /**
     * ws连接成功事件预留回调
     */
    public void onlineEvent(Session session) {
        log.info("客户端{}上线", session.getId());
    }

    /**
     * 收到pong消息进行的操作，如不需要可重写方法并置空，则客户端不会收到服务端pong消息，即需要服务端关闭无用连接时配置session.setMaxIdleTimeout（）
     *
     * @param session WebSocketSession
     * @param message PongMessage
     */
    @OnMessage
    public void onMessage(Session session, PongMessage message) {
        log.info("收到pong消息:{}", message.getApplicationData());
        // Echoes the received application data back to the client in a pong.
        sendPong(session, message.getApplicationData());
    }

    /**
     * 收到二进制消息进行的操作，如不需要可重写方法并置空
     *
     * @param session WebSocketSession
     * @param message ByteBuffer
     */
    @OnMessage
    public void onMessage(Session session, ByteBuffer message) {
        log.info("收到二进制数据消息:{}", message);
    }

    /**
     * 连接关闭
     *
     * @param session     WebSocketSession
     * @param closeReason CloseReason
     */
    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        // Removal goes by value because the key built at open time is not kept with the session;
        // removing through values() drops one matching entry.
        getSessions().values().remove(session);
        // A null reason is skipped; for example, a close with code 1008 is logged, while 1000 is
        // not.
        if (closeReason != null
                && !CLOSE_CODE.contains(closeReason.getCloseCode().getCode())) {
            log.warn("websocket连接关闭，原因是：{}", closeReason);
        }
    }

    /**
     * 连接发生异常
     */
    @OnError
    public void onError(Session session, Throwable error) {
        if (log.isDebugEnabled()) {
            // Only toString is logged, without the stack trace; the session is not closed here.
            log.debug("websocket连接发生异常，原因是：{}", error.toString());
        }
    }

    /**
     * 定义websocket连接时初始化属性，如限制消息大小，设置超时时间等
     */
    public void initSessionConfig(Session session) {
        // ws连接超时时间为3分钟，3分钟内如果没有收到客户端的任何消息（ping pong）则连接会断开
        session.setMaxIdleTimeout(180000L);
        // 限制接收的文本消息大小
        session.setMaxTextMessageBufferSize(64 * 1024);
        // 限制服务器端接收的二进制消息大小
        session.setMaxBinaryMessageBufferSize(3 * 1024 * 1024);
        // 设置异步发送超时时间
        session.getAsyncRemote().setSendTimeout(10000L);
    }

    /**
     * 定义websocket连接时客户端身份如token等标识
     */
    public <T extends DefaultWebSocketClientInfo> DefaultWebSocketClientInfo online(Session session) {
        // The registry key is built from the session id alone.
        return new DefaultWebSocketClientInfo(session.getId());
    }

    /**
     * 定义websocket连接时客户端信息
     */
    public DefaultWebSocketClientInfo getClientInfo(Session session) {
        // A new object is built from the session id on each call; the registry is not consulted.
        return new DefaultWebSocketClientInfo(session.getId());
    }

    /**
     * 关闭连接
     */
    public void close(Session session, CloseReason closeReason) {
        try {
            session.close(closeReason);
        } catch (IOException e) {
            // Close failures are logged and not rethrown, so callers continue as if the close had
            // succeeded.
            log.warn("websocket关闭连接失败，异常信息：{}", e.getMessage());
        }
    }

    /**
     * 关闭连接
     */
    public void close(Session session) {
        try {
            session.close();
        } catch (IOException e) {
            log.warn("websocket关闭连接失败，异常信息：{}", e.getMessage());
        }
    }

    public void sendPing(Session session, ByteBuffer byteBuffer) {
        try {
            // An IOException from sending the ping is logged and not rethrown.
            session.getAsyncRemote().sendPing(byteBuffer);
        } catch (IOException e) {
            log.warn("发送ping消息失败：{}", e.getMessage());
        }
    }

    public void sendPong(Session session, ByteBuffer byteBuffer) {
        try {
            session.getAsyncRemote().sendPong(byteBuffer);
        } catch (IOException e) {
            log.warn("发送pong消息失败：{}", e.getMessage());
        }
    }

    /**
     * A null session is ignored without logging. Sends to one session wait for each other, since
     * the container rejects a send while the previous one is still in progress; any exception from
     * sending, including a failure reported by the send's future, is logged together with the full
     * message text.
     */
    public void send(Session session, String message) {
        if (session != null) {
            try {
                synchronized (session) {
                    session.getAsyncRemote().sendText(message).get();
                }
            } catch (Exception e) {
                log.error("websocket发送消息失败：{}，异常信息：{}", message, e.getMessage());
            }
        }
    }

}
