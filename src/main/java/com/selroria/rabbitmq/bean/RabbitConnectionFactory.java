/*
 * Sets up one RabbitMQ ConnectionFactory with the host, port, virtual host and credentials given.
 * After that, each getConnection call opens a new broker connection, and the caller owns that
 * connection and must close it.
 */
package com.selroria.rabbitmq.bean;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * 
 * rabbitmq连接工厂
 * 
 */
public class RabbitConnectionFactory {
	
	private ConnectionFactory factory = new ConnectionFactory();
	
	public RabbitConnectionFactory(String serverHost, int port, String virtualHost, String username, String password) {
		factory.setHost(serverHost);
		factory.setPort(port);
		factory.setVirtualHost(virtualHost);
		factory.setUsername(username);
		factory.setPassword(password);
	}
	
	/**
	 * 获取一个新的连接
	 */
	public Connection getConnection() throws Exception {
		return factory.newConnection();
	}
}
