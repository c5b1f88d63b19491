/*
 * Endpoint at /ws that rebroadcasts each text message to every session the base handler holds,
 * plus a launcher for embedded Tomcat serving it.
 */
package io.github.tordavia.websocket.example;

import io.github.tordavia.websocket.BaseWebSocketHandle;
import jakarta.websocket.OnMessage;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.nio.file.Files;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * 示例：把收到的文本推送给所有在线客户端，运行于内嵌Tomcat
 *
 */
@ServerEndpoint("/ws")
public class ExampleServer extends BaseWebSocketHandle {

    @OnMessage
    public void onMessage(Session session, String message) {
        // The sender is among these sessions, so it also receives its own text.
        getSessions().values().forEach(s -> send(s, message));
    }

    /**
     * 在本机指定端口启动内嵌Tomcat，端口为0时使用空闲端口
     */
    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        // Binds the connector to loopback only.
        tomcat.getConnector().setProperty("address", "localhost");
        Context context = tomcat.addContext("", null);
        // Handing WsSci this class makes it deploy the @ServerEndpoint at /ws in this context.
        context.addServletContainerInitializer(new WsSci(), Set.of(ExampleServer.class));
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        // Port from the first argument, else 8080; await blocks until shutdown.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
    }
}
