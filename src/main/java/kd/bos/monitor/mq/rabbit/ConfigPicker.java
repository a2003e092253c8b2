package kd.bos.monitor.mq.rabbit;

/**
 * Where the rabbitmq management API is, read from the system property mq.server:
 *
 * <pre>
 * host:webport:user:password
 * </pre>
 *
 * for example -Dmq.server=127.0.0.1:15672:guest:guest. webport is the HTTP port of the management plugin
 * (rabbitmq_management, 15672 by default), not the AMQP port; password is all the text after the third colon,
 * so it may hold colons. A part that is missing or empty, or all of them when mq.server is not set, is null.
 *
 */
public class ConfigPicker {

	private static final String MQ_SERVER = "mq.server";

	private final String[] parts;

	public ConfigPicker() {
		String server = System.getProperty(MQ_SERVER);
		parts = server == null ? new String[0] : server.split(":", 4);
	}

	private String part(int index) {
		return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
	}

	public String getHost() {
		return part(0);
	}

	public String getWebPort() {
		return part(1);
	}

	public String getUser() {
		return part(2);
	}

	public String getPassword() {
		return part(3);
	}
}
