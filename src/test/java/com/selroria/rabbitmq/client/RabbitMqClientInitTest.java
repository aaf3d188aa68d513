/*
 * Checks where RabbitMqClient.init reads its broker settings from: the demo file, an application
 * file with rabbitmq.-prefixed keys, and the classpath file when the path is null or missing. Each
 * accepted source must pass a routed round trip, while a wrongly named file or one lacking the
 * password must make init throw.
 */
package com.selroria.rabbitmq.client;

import static com.selroria.rabbitmq.client.RabbitMqClientTest.newClient;
import static com.selroria.rabbitmq.client.RabbitMqClientTest.sendAndReceive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Where init takes its settings from, and which files it refuses.
 */
public class RabbitMqClientInitTest {

	/**
	 * Holds every setting except password, so with a password line added it is complete, and on
	 * its own it is one setting short.
	 */
	private static final String BARE = "serverHost=localhost\nport=5672\nvirtualHost=/\nusername=guest\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the content into a new file in the rule's temporary folder, which is emptied after
	 * each test, and returns its path for init.
	 */
	private String file(String name, String content) throws Exception {
		File file = folder.newFile(name);
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file.getPath();
	}

	private void assertConnects(String path) throws Exception {
		// "ok" must come back as JSON text behind routing key key_a, which proves the settings
		// reached a live broker.
		assertEquals("key_a \"ok\"", sendAndReceive(newClient(path), "ok"));
	}

	@Test
	public void readsTheDemoSettingsFile() throws Exception {
		assertConnects("config/rabbitmqConfig.properties");
	}

	@Test
	public void readsPrefixedKeysFromTheApplicationFile() throws Exception {
		assertConnects(file("all-luban-application-config.properties",
				"rabbitmq.serverHost=localhost\nrabbitmq.port=5672\nrabbitmq.virtualHost=/\n"
						+ "rabbitmq.username=guest\nrabbitmq.password=guest\n"));
	}

	@Test
	public void takesTheClasspathFileWithoutAPathOrWhenThePathIsMissing() throws Exception {
		assertConnects(null);
		assertConnects("no/such/rabbitmqConfig.properties");
	}

	@Test
	public void refusesAnotherFileNameOrAMissingSetting() throws Exception {
		// Both files exist before the loop runs: the first has all settings under a name init does
		// not accept, the second has the right name but no password.
		for (String path : new String[] { file("other.properties", BARE + "password=guest\n"),
				file("rabbitmqConfig.properties", BARE) }) {
			try {
				newClient(path);
				// fail throws an AssertionError, which is not an Exception, so it escapes the
				// catch below and fails the test.
				fail("accepted " + path);
			} catch (Exception expected) {
			}
		}
	}
}
