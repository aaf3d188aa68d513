/*
 * Defines a callback for decoded message batches whose element type is read from the concrete
 * subclass's generic superclass, so a subclass must bind E directly.
 */
package com.selroria.rabbitmq.callback;

import java.lang.reflect.ParameterizedType;

/**
 * 
 * 接收到消息的回调处理
 * 
 */
public abstract class ReceiveCallBack<E> {
	
    /**
     * 消息监听回调函数
     * @param e
     * @throws Exception 
     */
    public abstract void process(E... e) throws Exception ;
    
    
    public Class<E> getGenericClass(){
    	return (Class<E>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
    
}
