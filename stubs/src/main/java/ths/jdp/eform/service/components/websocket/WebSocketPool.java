/*
 * Keeps open sessions per client code in a static map; operateUserClient sends the message as JSON
 * to each, locking each session, and drops any whose send fails.
 */
package ths.jdp.eform.service.components.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import com.alibaba.fastjson.JSON;

import ths.jdp.eform.model.components.websocket.SocketMessage;

/**
 * Stand-in for the platform framework's WebSocket pool: clients connect to /websocket/{clientCode}
 * and receive, as JSON, every message sent to their client code.
 */
@ServerEndpoint("/websocket/{clientCode}")
public class WebSocketPool {
	private static final Map<String, Set<Session>> CLIENTS = new ConcurrentHashMap<String, Set<Session>>();

	@OnOpen
	public void onOpen(Session session, @PathParam("clientCode") String clientCode) {
		CLIENTS.computeIfAbsent(clientCode, k -> new CopyOnWriteArraySet<Session>()).add(session);
	}

	@OnClose
	public void onClose(Session session, @PathParam("clientCode") String clientCode) {
		Set<Session> sessions = CLIENTS.get(clientCode);
		if (sessions != null) {
			sessions.remove(session);
		}
	}

	public static void operateUserClient(String clientCode, SocketMessage message) {
		Set<Session> sessions = CLIENTS.get(clientCode);
		if (sessions == null) {
			return;
		}
		String text = JSON.toJSONString(message);
		for (Session session : sessions) {
			synchronized (session) {
				try {
					session.getBasicRemote().sendText(text);
				} catch (IOException e) {
					sessions.remove(session);
				}
			}
		}
	}
}
