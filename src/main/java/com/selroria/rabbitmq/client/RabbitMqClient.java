/*
 * Provides one shared client that loads broker settings from a properties file, publishes
 * JSON-encoded messages to durable direct exchanges, and consumes them in blocking loops that
 * reconnect on failure. init must run first, because it builds the connection factory that every
 * send and receive uses. Once that factory exists, later init calls do nothing. Each send opens
 * and closes its own connection. Each receive takes one unacknowledged message at a time, passes
 * it to a callback, and acknowledges it only after the callback returns. The reconnect delay is
 * shared state, set from the config file.
 */
package com.selroria.rabbitmq.client;

import com.alibaba.fastjson.JSON;
import com.selroria.rabbitmq.bean.ExchangeName;
import com.selroria.rabbitmq.bean.QueueName;
import com.selroria.rabbitmq.bean.RabbitConnectionFactory;
import com.selroria.rabbitmq.callback.ReceiveCallBack;
import com.selroria.rabbitmq.callback.ReceiveCallBackByRoutingKey;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.QueueingConsumer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Rabbitmq客户端
 * 
 */
public class RabbitMqClient {
	
	private static final Logger LOG = Logger.getLogger(RabbitMqClient.class);
	
	/**
	 * Lazily created; getInstance is synchronized so concurrent first calls share one client.
	 */
	private static RabbitMqClient rabbitMqClient = null;
	/**
	 * Set only by a successful init; send and receive depend on it being non-null.
	 */
	private RabbitConnectionFactory factory;
	private RabbitMqClient() {
	}
	
	/**
	 * rabbitmq重连间隔
	 */
	private long reConnect = 30000;

	/**
	 * 获取RabbitMqClient实例
	 * 
	 * @return
	 */
	public static synchronized RabbitMqClient getInstance() {
		if(rabbitMqClient == null){
			rabbitMqClient = new RabbitMqClient();
		}
		return rabbitMqClient;
	}
	
	private final String APPLICATION_CONFIG_FILE_NAME = "all-luban-application-config.properties";
	
	private final String RABBITMQ_CONFIG_FILE_NAME = "rabbitmqConfig.properties";
	
	public void init()throws Exception{
		init(null);
	}
	/**
	 * rabbitmq初始化
	 * @param rabbitmqConfigFilePath rabbitmq配置文件路径
	 * @throws Exception
	 */
	public void init(String rabbitmqConfigFilePath)throws Exception{
		String filePath = "";
		// Later calls after a successful init are no-ops, even when they pass a different path.
		if(factory == null){
			try {
				if(rabbitmqConfigFilePath == null){
					filePath = getClassPathRabbitmqConfigPath();
				}else{//指定配置文件路径
					//校验指定的rabbitmqConfigFilePath是否存在
					File file = new File(rabbitmqConfigFilePath);
					// A path that does not exist or names a directory falls back to the classpath
					// lookup instead of failing.
					if(!file.exists()||!file.isFile()){
						//rabbitmqConfigFilePath不存在，则取classpath下
						filePath = getClassPathRabbitmqConfigPath();
					}else{
						String fileName = file.getName();
						// The check uses contains, so a file named like
						// prod-rabbitmqConfig.properties also passes and later selects the
						// unprefixed key set.
						if(fileName.contains(APPLICATION_CONFIG_FILE_NAME)||fileName.contains(RABBITMQ_CONFIG_FILE_NAME)){
							filePath = file.getAbsolutePath();
						}else{
							throw new Exception("指定的rabbitmqConfigFilePath配置文件文件名命名错误！");
						}
					}
				}
				LOG.info("读取【"+filePath+"】路径下的配置文件...");
				
				Properties props = new Properties();
				InputStream in = new BufferedInputStream (new FileInputStream(filePath));
				props.load(in);
				in.close();
				String fileName = new File(filePath).getName();
				String serverHost = null;
				String port = null;
				String virtualHost = null;
				String username = null;
				String password = null;
				String rcn = null;
				// The application file uses keys prefixed with rabbitmq., and the dedicated file
				// uses bare keys. The reconnect interval is read as rabbitmq.reconnect in both.
				if(fileName.contains(APPLICATION_CONFIG_FILE_NAME)){
					serverHost= props.getProperty("rabbitmq.serverHost");
					port = props.getProperty("rabbitmq.port");
					virtualHost = props.getProperty("rabbitmq.virtualHost");
					username = props.getProperty("rabbitmq.username");
					password = props.getProperty("rabbitmq.password");
					rcn = props.getProperty("rabbitmq.reconnect");
				}else if(fileName.contains(RABBITMQ_CONFIG_FILE_NAME)){
					serverHost= props.getProperty("serverHost");
					port = props.getProperty("port");
					virtualHost = props.getProperty("virtualHost");
					username = props.getProperty("username");
					password = props.getProperty("password");
					rcn = props.getProperty("rabbitmq.reconnect");
				}
				
				// The five connection settings are required and reconnect is optional. A
				// non-numeric port or reconnect throws NumberFormatException, which reaches the
				// catch below.
				if(serverHost==null||port==null||virtualHost==null||username==null||password==null){
					throw new Exception("【"+filePath+"】中的配置缺失，请检查相关配置！");
				}
				if(rcn!=null){
					reConnect = Long.parseLong(rcn);
				}
				// The factory is assigned last, so any earlier exception leaves it null and init
				// can be called again.
				factory = new RabbitConnectionFactory(serverHost,Integer.parseInt(port),virtualHost,username,password);
			} catch (Exception e) {
				LOG.error("rabbitmq初始化失败",e);
				throw e;
			}
			
		}
	}
	
	/**
	 * Prefers the application config when it is on the classpath and defines rabbitmq.serverHost.
	 * Otherwise it falls back to the dedicated file and throws if that is also absent. For
	 * example, an application file without rabbitmq.serverHost yields the dedicated file's path.
	 */
	private String getClassPathRabbitmqConfigPath()throws Exception{
		URL url = getClass().getClassLoader().getResource(APPLICATION_CONFIG_FILE_NAME);
		boolean hostExist = true;
		if(url!=null){
			// The resource URL is percent-decoded (a plus sign stays a plus) so paths with spaces or
			// non-ASCII characters can be opened as files; this only works when the resource is a
			// plain file, not inside a jar.
			String filePath = URLDecoder.decode(url.getFile().replace("+", "%2B"),"utf-8");
			Properties props = new Properties();
			InputStream in = new BufferedInputStream (new FileInputStream(filePath));
			props.load(in);
			in.close();
			String serverHost= props.getProperty("rabbitmq.serverHost");
			if(serverHost==null){
				hostExist = false;
			}
		}
		if(url==null||!hostExist){//检查项目配置文件all-luban-application中是否已有rabbitmq配置，没有的话尝试直接获取rabbitmq专用的配置文件
			url = getClass().getClassLoader().getResource(RABBITMQ_CONFIG_FILE_NAME);
			if(url == null){
				throw new Exception("classpath下【"+RABBITMQ_CONFIG_FILE_NAME+"】文件不存在！");
			}
		}
		return URLDecoder.decode(url.getFile().replace("+", "%2B"),"utf-8");
	}
	
	/**
	 * 通过RabbitMq发送消息
	 * 
	 * @param exchangeName 交换机
	 * @param queueName		队列
	 * @param object
	 * @throws Exception 
	 */
	public void send(ExchangeName exchangeName, QueueName queueName, Object object)throws Exception {
		Connection connection = null;
		try {
			connection = factory.getConnection();
			Channel channel = connection.createChannel();
			
			// 队列
			channel.queueDeclare(queueName.getName(), true, false, false, null);
			
			// 交换机 true
			channel.exchangeDeclare(exchangeName.getName(), "direct", true);
			
			// 队列绑定交换机
			channel.queueBind(queueName.getName(), exchangeName.getName(), queueName.getName());
			
			// The body is the fastjson encoding of the object, published as persistent so a
			// durable queue keeps it across broker restarts.
			byte[] bytes = JSON.toJSONBytes(object); 
			channel.basicPublish(exchangeName.getName(),
					queueName.getName(), MessageProperties.PERSISTENT_TEXT_PLAIN,
					bytes);
			LOG.info("Send:" + new String(bytes, "utf-8"));
			
			// A new connection and channel are opened and closed for every message; if anything
			// throws, the connection and its channel are aborted in the catch below.
			channel.close();
			connection.close();
		} catch (Exception e) {
			LOG.error("rabbitmq发送失败",e);
			if(connection != null){
				connection.abort();
			}
			throw e;
		}
	}
	
	/**
	 * 通过RabbitMq发送消息(可带路由)
	 * 
	 * @param exchangeName 交换机
	 * @param queueName		队列
	 * @param routingKeyName	路由
	 * @param object message body
	 * @throws Exception 
	 */
	public void send(String exchangeName, String queueName, String routingKeyName, Object object)throws Exception {
		Connection connection = null;
		try {
			connection = factory.getConnection();
			Channel channel = connection.createChannel();
			
			// 队列
			channel.queueDeclare(queueName, true, false, false, null);
			
			// 交换机 true
			channel.exchangeDeclare(exchangeName, "direct", true);
			
			// 按路由绑定队列交换机
			channel.queueBind(queueName, exchangeName, routingKeyName);
			
			byte[] bytes = JSON.toJSONBytes(object); 
			channel.basicPublish(exchangeName,
					routingKeyName, MessageProperties.PERSISTENT_TEXT_PLAIN,
					bytes);
			LOG.info("Send:" + new String(bytes, "utf-8"));
			
			channel.close();
			connection.close();
		} catch (Exception e) {
			LOG.error("rabbitmq发送失败",e);
			if(connection != null){
				connection.abort();
			}
			throw e;
		}
	}

	/**
	 * Delegates to the string overload with the names held by the two wrapper objects.
	 */
	public <E> Object receive(ExchangeName exchangeName, QueueName queueName,ReceiveCallBack<E> r)throws Exception {

		return receive(exchangeName.getName(), queueName.getName(), r);
	}

	@SuppressWarnings("unchecked")
	public <E> Object receive(String exchangeName, String queueName,
			ReceiveCallBack<E> r)throws Exception {

		// connection and channel live outside the retry loop, so the catch can close whichever
		// ones the last attempt managed to open.
		Connection connection = null;
		Channel channel = null;
		E[] messages = null;

		while (true) {
			try {
				connection = factory.getConnection();
				channel = connection.createChannel();

				// 队列
				channel.queueDeclare(queueName, true, false, false, null);

				// 交换机 true
				channel.exchangeDeclare(exchangeName, "direct", true);

				// 队列绑定交换机
				channel.queueBind(queueName, exchangeName, queueName);

				// Prefetch of one with manual acknowledgement means the broker sends the next
				// message only after basicAck. A message left unacknowledged when the channel
				// closes is requeued.
				channel.basicQos(1);

				QueueingConsumer consumer = new QueueingConsumer(channel);
				channel.basicConsume(queueName, false, consumer);
				// The callback's element type Foo becomes Foo[].class, so every body must be a
				// JSON array. For example, [{...},{...}] yields a two-element Foo[] passed to
				// process as varargs.
				Class<?> clazz = r.getGenericClass();
				messages =(E[]) Array.newInstance(clazz, 0);
				clazz = messages.getClass();

				// 循环
				while (true) {
					// 消息从队列中推送(长连接)
					QueueingConsumer.Delivery delivery = consumer.nextDelivery();
					byte[] bytes = delivery.getBody();
					LOG.info("Recive:" + new String(bytes, "utf-8"));
					
					
					messages = JSON.parseObject(bytes, clazz);

					r.process(messages);

					// Acknowledged only after process returns. If the callback throws, the message
					// stays unacknowledged and comes back after the reconnect.
					channel.basicAck(delivery.getEnvelope().getDeliveryTag(),
							false);
				}
			} catch (Exception e) {
				// Any other exception, including one from the callback, drops the connection and
				// retries after reConnect milliseconds; this method never returns normally.
				try {
					// Closing is guarded by isOpen and wrapped in its own try, so a cleanup
					// failure cannot mask the original exception or stop the retry.
					if(channel != null&&channel.isOpen()){
						channel.close();
					}
					
					if(connection != null&&connection.isOpen()){
						connection.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				// An interrupt ends the receive loop instead of reconnecting.
				if(e instanceof InterruptedException){
					throw e;
				}

				System.out.println("Receive Exception, Ready reconnect!");
				e.printStackTrace();
				LOG.error("Receive Exception, Ready reconnect!", e);

				// 等待重连间隔
				Thread.sleep(reConnect);
			} 
		}
	}
	/**RabbitMq接受消息带路由,(推送)
	 * 
	 * @param exchangeName
	 * @param queueName
	 * @throws Exception 
	 */
	public void receive(String exchangeName, String queueName ,ReceiveCallBackByRoutingKey r)throws Exception{
		// Declares the queue and exchange but binds nothing, so this loop relies on bindings made
		// elsewhere, such as by the routed send. Otherwise it shares the other receive's prefetch,
		// acknowledgement and reconnect behaviour.
		Connection connection = null;
		Channel channel = null;
		while (true) {
			try {
				connection = factory.getConnection();
				channel = connection.createChannel();

				// 队列
				channel.queueDeclare(queueName, true, false, false, null);

				// 交换机 true
				channel.exchangeDeclare(exchangeName, "direct", true);

				channel.basicQos(1);

				QueueingConsumer consumer = new QueueingConsumer(channel);
				channel.basicConsume(queueName, false, consumer);

				// 循环
				while (true) {
					// 消息从队列中推送(长连接)
					QueueingConsumer.Delivery delivery = consumer.nextDelivery();
					// The delivery's routing key is passed to the callback so one queue bound
					// under several keys can dispatch per key.
					String routingKey = delivery.getEnvelope().getRoutingKey();
					byte[] bytes = delivery.getBody();
					LOG.info("Recive:" + new String(bytes, "utf-8"));

					// The body is passed as a UTF-8 string without JSON decoding. A
					// ClassNotFoundException from the callback takes the reconnect path like any
					// other error.
					r.process(routingKey, new String(bytes,"utf-8"));

					channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
				}
			} catch (Exception e) {
				try {
					if (channel != null && channel.isOpen()) {
						channel.close();
					}
					if (connection != null && connection.isOpen()) {
						connection.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				// An interrupt ends the receive loop instead of reconnecting.
				if(e instanceof InterruptedException){
					throw e;
				}

				System.out.println("Receive Exception, Ready reconnect!");
				e.printStackTrace();
				LOG.error("Receive Exception, Ready reconnect!", e);

				// 等待重连间隔
				Thread.sleep(reConnect);
			}
		}
		
	}
}
