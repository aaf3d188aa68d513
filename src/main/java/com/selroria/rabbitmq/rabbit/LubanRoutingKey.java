package com.selroria.rabbitmq.rabbit;

/**
 * 
 * RoutingKey 命名规范：
 * 操作 + 类型
 * 如：
 * 创建团队成员：addenterprisemembers
 * 删除团队成员：delenterprisemembers
 * 
 * 分配成员：addmembersallocate
 * 递回成员：delmembersallocate
 * 
 */
public class LubanRoutingKey {
	//团队成员
	/*
	 * 创建团队成员
	 */
	public static final String ADD_ENT_MEMBERS = "addenterprisemembers";
	/*
	 * 删除团队成员
	 */
	public static final String DEL_ENT_MEMBERS = "delenterprisemembers";
	
	/*
	 * 分配团队成员
	 */
	public static final String ADD_USER_ALLOCATE = "addmembersallocate";
	/*
	 * 递回团队成员
	 */
	public static final String DEL_USER_ALLOCATE = "delmembersallocate";
	
}
