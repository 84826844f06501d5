package com.dallanex.jdbc;

/**
 * 数据源连接池内存MBEAN接口，提供内存的状态监控管理功能.
 *
 */
public interface PooledConnectionMBean {
	//返回内存管理器中连接的内存名字
	public String getConnectionName();
	
	//检测是否获得分配
	public boolean isCheckOut();
	
	//检测内存忙碌状态
	public boolean isBusying();
	
	//内存的关闭状态
	public boolean isClosed();
	
	//获得被分配的线程的名字
	public String getCheckOutThreadName();
	
	//获得缓存的Statement的个数
	public int getCachedStatementsCount();
	
	//获得缓存的PreparedStatement的个数
	public int getCachedPreStatementsCount();
	
	//获得缓存的PreparedStatement SQL语句
	public String[] getCachedPreStatementsSQLs();
	
	//检测内存的网络有效性，并进行相应的处理
	public void doCheck();
	
	//整个管理的内存池以及连接全部清空 
	//（使用时请注意：本方法将会中断所有的连接）
	public void close();
}
