package com.dallanex.util;

/**
 * 产生紧凑增长序列号接口
 */
public interface SequenceIntf {

	/**
	 * 序列号
	 * 
	 * @return 下一个序列号
	 */
	public long nextSeq();

}
