package com.selroria.rabbitmq.callback;

/**
 * 
 * 接收到消息的回调处理
 * receive带路由
 */
public abstract class ReceiveCallBackByRoutingKey {
	
    /**
     * 消息监听回调函数
     * @param routingKey
     * @param message
     * @throws ClassNotFoundException 
     */
    public abstract void process(String routingKey, String message)throws ClassNotFoundException;
}
