/*
 * Demo entry point that configures the RabbitMQ client from a properties file, publishes one list
 * of users to exchange_a and queue_a, then registers a callback for that queue.
 */
package com.selroria.rabbitmq.test;

import com.selroria.rabbitmq.callback.ReceiveCallBackByRoutingKey;
import com.selroria.rabbitmq.client.RabbitMqClient;
import com.selroria.rabbitmq.test.bean.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Test {

	public static void main(String[] args) throws Exception {
		
		RabbitMqClient rc = RabbitMqClient.getInstance();
		// Configuration is loaded before any send or receive call.
		rc.init("config/rabbitmqConfig.properties");
		
		User father = new User("老爸",new Date());
		
		List<User> users_add = new ArrayList<User>(10);
		
		List<User> users_delete = new ArrayList<User>(10);
		
		for(int i = 0; i < 10; i++){
			User user = new User("张三"+i,new Date());
			// All users point to the same father object.
			user.setFather(father);
			users_add.add(user);
		}
		
		for(int i = 0; i < 10; i++){
			User user = new User("lisi"+i,new Date());
			user.setFather(father);
			users_delete.add(user);
		}
		
		// The whole list goes out as one payload under routingKey_a.
		rc.send("exchange_a", "queue_a", "routingKey_a", users_add);
		
		rc.receive("exchange_a", "queue_a", new ReceiveCallBackByRoutingKey() {
			
			@Override
			public void process(String routingKey, String jsonStr)
					throws ClassNotFoundException {
				// Only messages under routingKey_a print; other keys fall through silently.
				if(routingKey.equals("routingKey_a")){
					System.out.println("addent");
				}
				
			}
		});

		
	}

}
