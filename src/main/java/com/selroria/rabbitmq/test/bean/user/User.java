/*
 * Test data bean with a name, a date and an optional father of the same type, so a single user
 * carries a nested object. The client test sends lists of these and checks that the nested fields
 * survive the trip.
 */
package com.selroria.rabbitmq.test.bean.user;

import java.util.Date;

public class User {
	
	private String name;
	
	private Date date;
	
	private User father;
	
	public User() {
	}
	
	public User(String name, Date date) {
		this.name = name;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public User getFather() {
		return father;
	}

	public void setFather(User father) {
		this.father = father;
	}
}
