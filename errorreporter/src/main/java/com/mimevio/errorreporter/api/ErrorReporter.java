package com.mimevio.errorreporter.api;

/**
 * Reports errors; implementations may drop them and decide when delivery happens.
 */
public interface ErrorReporter {

	/**
	 * 上报异常错误   
	 * @param title 业务错误时，错误标题不可为空
	 * @param throwable 为空时表示当前是业务异常捕获
	 * @param applicationId 上游应用标识
	 */
	public void report(String title, Throwable throwable, String applicationId);
	
	/**
	 * 上报异常错误
	 * @param error
	 */
	public void report(Error2Report error);
	
	/**
	 * 关闭
	 */
	public void close();
}
