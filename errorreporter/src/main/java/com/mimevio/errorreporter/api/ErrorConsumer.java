package com.mimevio.errorreporter.api;

/**
 * 
 * 错误消费者
 *
 */
public interface ErrorConsumer {
	/**
	 * 消费错误
	 * @param error
	 * @throws Exception
	 */
	public void  consume(Error2Report error) throws Exception;
	
	/**
	 * 关闭
	 */
	public void close();
}
