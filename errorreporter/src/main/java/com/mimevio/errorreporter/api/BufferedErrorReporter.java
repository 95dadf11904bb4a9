/*
 * Queues error reports in a bounded in-memory buffer and hands them to daemon threads that pass
 * each one to the configured consumer. Callers set the consumer, and optionally the capacity and
 * thread count, and then call init. init validates these settings, builds the queue and starts the
 * threads. report must come after init, since the buffer exists only from then. report never
 * blocks: when the queue is full, the error is dropped and counted.
 */
package com.mimevio.errorreporter.api;

import com.mimevio.errorreporter.impl.ErrorConsumeThread;
import com.mimevio.errorreporter.impl.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 使用指定的buffer
 *
 */
public class BufferedErrorReporter implements ErrorReporter{
	private static final Logger logger=LoggerFactory.getLogger(BufferedErrorReporter.class);
	
	private int DEFAULT_ERROR_BUFFER_CAPACITY=10000;
	private int DEFAULT_ERROR_BUFFER_CONSUME_THREAD_COUNT=5;
	
	/**
	 * Created in init with the configured capacity, so capacity and thread count set after init
	 * have no effect.
	 */
	private BlockingQueue<Error2Report> buffer;
	private int errorBufferCapacity=DEFAULT_ERROR_BUFFER_CAPACITY;
	private int errorBufferConsumeThreadCount=DEFAULT_ERROR_BUFFER_CONSUME_THREAD_COUNT;
	private boolean enabled=true;
	private ErrorConsumer errorConsumer;
	private long discardCount;
	private volatile boolean isInitialized;
	private List<Thread> consumeThreads=new ArrayList<Thread>();

	/**
	 * Synchronized and guarded by the flag, so repeated or concurrent calls build the queue and
	 * start the threads only once; each thread keeps the consumer passed here.
	 */
	public synchronized void init(){
		if(!isInitialized){
			validateConfig();
			buffer=new LinkedBlockingQueue<Error2Report>(errorBufferCapacity);
			for(int i=0; i<errorBufferConsumeThreadCount; i++){
				Thread t=new ErrorConsumeThread(buffer, errorConsumer);
				// Daemon threads let the JVM exit even if close is never called.
				t.setDaemon(true);
				t.start();
				consumeThreads.add(t);
			}
			isInitialized=true;	
		}
	}
	
	private void validateConfig(){
		if(errorConsumer==null){
			throw new IllegalArgumentException("errorConsumer is not set yet");
		}
		if(errorBufferCapacity<=0){
			throw new IllegalArgumentException("Wrong bufferCapacity:"+errorBufferCapacity);
		}
		if(errorBufferConsumeThreadCount<=0){
			throw new IllegalArgumentException("Wrong consumeThreadCount:"+errorBufferConsumeThreadCount);
		}
	}
	
	@Override
	public void report(String title, Throwable ex, String applicationId){
		if(!enabled){
			return;
		}
		Error2Report error = null;
		// A failure to build, such as a blank title with no exception, is logged and leaves error
		// null, which the next call ignores.
		try{
			error=buildError(title, ex, applicationId);
		}catch(Throwable t){
			logger.error("Build error fail:", t);
		}
		report(error);
	}


	public void setErrorConsumer(ErrorConsumer errorConsumer) {
		this.errorConsumer = errorConsumer;
	}

	public void setErrorBufferCapacity(int errorBufferCapacity) {
		this.errorBufferCapacity = errorBufferCapacity;
	}

	public void setErrorBufferConsumeThreadCount(int errorBufferConsumeThreadCount) {
		this.errorBufferConsumeThreadCount = errorBufferConsumeThreadCount;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	private Error2Report buildError(String title, Throwable ex, String appId){
		Error2Report error=new Error2Report();
		error.setAppId(appId);
		error.setThrowable(ex);
		error.setTitle(title);

		if(Utils.isEmpty(title)){
			if(ex==null){
				throw new IllegalArgumentException("Neither error title nor error wrapped exception is empty:"+error);
			}else{
				// For example, an exception with message "timeout" gets the title
				// "Exception:timeout".
				title="Exception:"+ex.getMessage();
			}
		}
		error.setTitle(title.trim());
		
		return error;
	}
	

    private synchronized void increaseDiscardCount() {
        // Stops at the maximum instead of wrapping to a negative count.
        if (discardCount == Long.MAX_VALUE) {
            return;
        }
        ++discardCount;
    }
	
	@Override
	public void report(Error2Report error){
		if(!enabled){
			return;
		}
		
		if(error==null){
			return;
		}

		try{
			// add throws IllegalStateException when the queue is full, for example on the 10001st
			// unconsumed error at the default capacity, so the error is discarded rather than
			// waited on.
			buffer.add(error);
		}catch(Throwable t){
            increaseDiscardCount();
            logger.error("Discard error:{}; total discarded:{}", error, discardCount, t);
		}
	}
	
	public long getDiscardCount(){
		return this.discardCount;
	}

	/**
	 * Interrupts the consume threads, so they end, then closes the consumer. Errors still queued
	 * are not consumed.
	 */
	@Override
	public void close(){
		for(Thread t: consumeThreads){
			t.interrupt();
		}
		this.errorConsumer.close();
	}
}
