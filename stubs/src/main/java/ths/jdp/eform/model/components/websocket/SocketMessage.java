package ths.jdp.eform.model.components.websocket;

/**
 * Stand-in for the platform framework's WebSocket message: a type and its content.
 */
public class SocketMessage {
	private String type;
	private String content;

	public SocketMessage(String type, String content) {
		this.type = type;
		this.content = content;
	}

	public String getType() { return type; }
	public String getContent() { return content; }
}
