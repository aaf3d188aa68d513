/*
 * Holds a queue name that never changes after construction; the client's typed send and receive
 * overloads take it.
 */
package com.selroria.rabbitmq.bean;

/**
 * 
 * 队列名称
 * 
 */
public class QueueName {
	
	private String name;
	
	public QueueName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
