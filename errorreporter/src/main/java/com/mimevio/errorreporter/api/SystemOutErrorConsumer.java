/*
 * Prints each error to standard output together with the thread that consumed it; close releases
 * nothing.
 */
package com.mimevio.errorreporter.api;

public class SystemOutErrorConsumer implements ErrorConsumer{

	@Override
	public void  consume(Error2Report error){
		System.out.println(new StringBuilder(128).append("thread:").append(Thread.currentThread())
				.append("consumes:").append(" error:").append(error).toString());
	}

	@Override
	public void close(){}
}
