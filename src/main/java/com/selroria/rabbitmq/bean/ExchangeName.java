/*
 * Holds an exchange name that never changes after construction; the client's typed send and
 * receive overloads take it.
 */
package com.selroria.rabbitmq.bean;

/**
 * 
 * 交换机名称
 * 
 */
public class ExchangeName {
	
	private String name;
	
	public ExchangeName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
