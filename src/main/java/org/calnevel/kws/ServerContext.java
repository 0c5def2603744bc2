/*
 * Pairs a fixed host configuration with a server IP that stays null until setServerIp is called.
 */
package org.calnevel.kws;

public class ServerContext {
	private final HostConfig config;
	
	private String serverIp;

	public ServerContext(HostConfig config) {
		this.config = config;
	}

	public HostConfig getConfig() {
		return config;
	}
	
	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
}
