// Stand-in for the game-server client library (SmartFox-like, not on Maven Central): where to
// connect (host, port, zone).
package welvedor.client.util;

public class ConfigData {
	private String host = "127.0.0.1";
	private int port = 9933;
	private String zone;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}
}
