/*
 * Exercises RabbitMqClient end to end against a running broker. Each test builds a fresh singleton
 * through newClient and sends to exchanges and queues with unique names. A daemon thread listens,
 * and its callback pushes results into a blocking queue or latch that the test thread waits on
 * with a timeout. The tests cover typed object lists, routing-key delivery, redelivery after a
 * failing callback, and failed sends leaving no connection threads behind.
 */
package com.selroria.rabbitmq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selroria.rabbitmq.bean.ExchangeName;
import com.selroria.rabbitmq.bean.QueueName;
import com.selroria.rabbitmq.callback.ReceiveCallBack;
import com.selroria.rabbitmq.callback.ReceiveCallBackByRoutingKey;
import com.selroria.rabbitmq.test.bean.user.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Send and receive through the local broker (test settings: src/test/resources/rabbitmqConfig.properties).
 */
public class RabbitMqClientTest {

	/**
	 * A new singleton client, initialised with the given path (null: init()).
	 */
	static RabbitMqClient newClient(String path) throws Exception {
		// Clears the private static singleton by reflection, so getInstance builds a new client
		// and init runs again instead of reusing one set up by an earlier test.
		Field field = RabbitMqClient.class.getDeclaredField("rabbitMqClient");
		field.setAccessible(true);
		// The target is null because the field is static.
		field.set(null, null);
		RabbitMqClient client = RabbitMqClient.getInstance();
		if (path == null) {
			client.init();
		} else {
			client.init(path);
		}
		return client;
	}

	static String unique(String name) {
		// A random UUID keeps names apart across tests and runs, so queues left on the broker by
		// earlier runs cannot feed stale messages into a test.
		return "test_" + name + "_" + UUID.randomUUID();
	}

	/**
	 * receive never returns: it runs on a daemon thread.
	 */
	static void inBackground(final Callable<?> receive) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					receive.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// A daemon thread does not keep the JVM alive while receive stays blocked. An exception
		// only ends this thread, and the waiting test then times out.
		thread.setDaemon(true);
		thread.start();
	}

	static void receiveInBackground(final RabbitMqClient client, final String exchange, final String queue,
			final ReceiveCallBackByRoutingKey callback) {
		inBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				client.receive(exchange, queue, callback);
				return null;
			}
		});
	}

	/**
	 * Sends with a routing key and returns what receive hands process, as "routingKey message".
	 */
	static String sendAndReceive(final RabbitMqClient client, final Object message) throws Exception {
		final String exchange = unique("exchange");
		final String queue = unique("queue");
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
		// Send runs before any consumer exists, so this only passes if the message stays in the
		// queue until receive starts.
		client.send(exchange, queue, "key_a", message);
		receiveInBackground(client, exchange, queue, new ReceiveCallBackByRoutingKey() {
			@Override
			public void process(String routingKey, String jsonStr) {
				// For the message "ok" this yields key_a "ok": the routing key, a space, then the
				// JSON text of the message.
				received.add(routingKey + " " + jsonStr);
			}
		});
		// Returns null after 10 seconds without a delivery, which makes the caller's assertEquals
		// fail.
		return received.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void sendsObjectsAndReceivesThemTyped() throws Exception {
		final RabbitMqClient client = newClient(null);
		final ExchangeName exchange = new ExchangeName(unique("exchange"));
		final QueueName queue = new QueueName(unique("queue"));
		// All three users share one father object, so the checks below cover a nested object
		// surviving the round trip.
		User father = new User("老爸", new Date(1000));
		List<User> users = new ArrayList<User>();
		for (int i = 0; i < 3; i++) {
			User user = new User("张三" + i, new Date(2000 + i));
			user.setFather(father);
			users.add(user);
		}
		client.send(exchange, queue, users);

		final BlockingQueue<User[]> received = new ArrayBlockingQueue<User[]>(10);
		inBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// The test expects the whole list to reach process in one call as a three-element
				// User array.
				return client.receive(exchange, queue, new ReceiveCallBack<User>() {
					@Override
					public void process(User... e) {
						received.add(e);
					}
				});
			}
		});
		User[] got = received.poll(10, TimeUnit.SECONDS);
		assertEquals(3, got.length);
		for (int i = 0; i < 3; i++) {
			assertEquals("张三" + i, got[i].getName());
			// Dates are compared by milliseconds: user i carries 2000 + i, so 2000, 2001 and 2002.
			assertEquals(new Date(2000 + i), got[i].getDate());
			assertEquals("老爸", got[i].getFather().getName());
			assertEquals(new Date(1000), got[i].getFather().getDate());
		}
	}

	@Test
	public void sendsAndReceivesWithRoutingKey() throws Exception {
		// An Object array arrives as the JSON array text ["a",1] behind the routing key.
		assertEquals("key_a [\"a\",1]", sendAndReceive(newClient(null), new Object[] { "a", 1 }));
	}

	@Test
	public void redeliversAfterReconnectWhenProcessFails() throws Exception {
		final RabbitMqClient client = newClient(null);
		final String exchange = unique("exchange");
		final String queue = unique("queue");
		client.send(exchange, queue, "key_a", "once");

		// Only the consumer thread writes this list, and each add comes before a countDown, so
		// after await the test thread sees both entries.
		final List<String> received = new ArrayList<String>();
		final CountDownLatch twice = new CountDownLatch(2);
		receiveInBackground(client, exchange, queue, new ReceiveCallBackByRoutingKey() {
			@Override
			public void process(String routingKey, String jsonStr) {
				received.add(jsonStr);
				// countDown runs before the throw, so the failing first delivery still counts
				// toward the two that are awaited.
				twice.countDown();
				if (received.size() == 1) {
					throw new IllegalStateException("first delivery fails");
				}
			}
		});
		// rabbitmq.reconnect is 100 ms in the test settings; the default 30 s would time out here
		assertTrue(twice.await(10, TimeUnit.SECONDS));
		// Both entries are the same JSON string, which shows the failed message was delivered
		// again rather than lost.
		assertEquals(Arrays.asList("\"once\"", "\"once\""), received);
	}

	static int openConnections() {
		int count = 0;
		// Counts live threads named like the RabbitMQ client's connection threads, used here as a
		// measure of open connections.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("AMQP Connection")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * amq.topic already exists as a topic exchange, so declaring it as direct fails.
	 */
	@Test
	public void failedSendsCloseTheirConnection() throws Exception {
		RabbitMqClient client = newClient(null);
		// The baseline is taken after setup, so only connections left by the two failing sends
		// would show as extra.
		int before = openConnections();
		try {
			client.send(new ExchangeName("amq.topic"), new QueueName(unique("queue")), "a");
			fail();
		} catch (Exception expected) {
		}
		try {
			client.send("amq.topic", unique("queue"), "key_a", "a");
			fail();
		} catch (Exception expected) {
		}
		// Connection threads end some time after close, so this polls up to 50 times at 100 ms,
		// about 5 seconds, before comparing.
		for (int i = 0; i < 50 && openConnections() > before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before, openConnections());
	}
}
