package com.selroria.rabbitmq.rabbit;

/**
 * 
 * exchange 命名 ： selroria+Exchange+_模块名称
 * 
 */
public class LubanExchange {
	//人员信息
	public static final String PDSMEMEBERS = "lubansoftexchange_memebers";
}
