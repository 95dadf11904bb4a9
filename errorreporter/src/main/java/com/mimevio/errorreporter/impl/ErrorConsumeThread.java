/*
 * Runs a loop that blocks on the shared queue, passes each report to the consumer, and logs any
 * exception so that one failure doesn't stop the thread. An interrupt ends the loop: at once if it
 * arrives during take, or at the next take if it arrives during consume and the flag is still set.
 */
package com.mimevio.errorreporter.impl;

import com.mimevio.errorreporter.api.Error2Report;
import com.mimevio.errorreporter.api.ErrorConsumer;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 错误消费线程
 *
 */
public class ErrorConsumeThread extends Thread{
	private Logger logger=LoggerFactory.getLogger(ErrorConsumeThread.class);

	private ErrorConsumer consumer;
	private BlockingQueue<Error2Report> errorQueue;
	
	public ErrorConsumeThread(BlockingQueue<Error2Report> errorQueue, ErrorConsumer consumer){
		this.consumer=consumer;
		this.errorQueue=errorQueue;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Error2Report error = this.errorQueue.take();

				try {
					consumer.consume(error);

				}catch(Throwable t){
                    logger.error("Failed to consume error:{} ", error, t);
				}
			}
		} catch (InterruptedException e) {
			this.logger.debug("Error consume thread is interrupted", e);
		}
	}
}
