package com.selroria.rabbitmq.rabbit;

/**
 * 
 * Queue 命名规则 ：  selroria+Queue+_模块名称
 * 
 */
public class LubanQueue {
	//人员管理相关
	public static final String PDSMEMEBERS = "selroriaQueue_memebers";
}
