/*
 * Forwards logback events at or above a configured level to Cat and, when their logger lies
 * outside the application's root package, to a remote HTTP endpoint. start builds one
 * BufferedErrorReporter for the appender from the configured properties, checks appId and
 * targetUrl, and initialises the reporter. append filters each event, logs it to Cat, converts it
 * to an Error2Report and hands it to that reporter, which posts it to targetUrl through an
 * HttpPostErrorConsumer. stop closes the reporter, and the setters must run before start because
 * start reads the properties once.
 */
package com.mimevio.errorreporter.logbackappender;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.dianping.cat.Cat;
import com.mimevio.errorreporter.RootPackageNameFetcher;
import com.mimevio.errorreporter.api.BufferedErrorReporter;
import com.mimevio.errorreporter.api.Error2Report;
import com.mimevio.errorreporter.api.HttpPostErrorConsumer;
import com.mimevio.errorreporter.impl.Utils;

/**
 * 
 * logback 的errorAppender, 默认将所有error上报到cat(如果启用了cat), 另外若err日志的类不在本应用包名下, 则上报到远端<br/>
 * 实现原理: 所有err信息先存到本地error队列, 然后独立线程将error消息取出, 以HTTP POST发给远端targetUrl
 *
 */
public class HttpPostErrorAppender extends AppenderBase<ILoggingEvent> {

	/**
	 * A value of zero or below leaves the reporter's own default capacity in place, and the
	 * consumer thread count below follows the same rule.
	 */
	private int errorBufferCapacity;

	private int errorBufferConsumeThreadCount;


	private String targetUrl;

	private String appId;

	private boolean enableCat = true;

	private String logLevelToReport = "ERROR";

	// 以上为可配置参数
	// -------------------------------------------
	// 以下为内部字段

	/**
	 * Minimum level of events to report
	 */
	private Level levelToReport = Level.valueOf(logLevelToReport);

	/**
	 * Created once in start under a lock on the class; append uses it without a null check because
	 * logback only calls append on a started appender.
	 */
	private volatile BufferedErrorReporter errorReporter;

	@Override
	protected void append(ILoggingEvent event) {
		// With the default ERROR threshold, WARN and INFO events return here and reach neither Cat
		// nor the remote endpoint.
		if (!event.getLevel().isGreaterOrEqual(levelToReport)) {
			return;
		}

		if (enableCat) {
			sendToCat(event); // 先发到cat, 再决定要不要上报到远端
		}

		// if the log originated from the app, it is not reported remotely
		if (event.getLoggerName().startsWith(RootPackageNameFetcher.fetch())) {
			return;
		}

		// The title is the formatted message, and a throwable is attached only when the event's
		// proxy is a ThrowableProxy.
		Error2Report error = convert(event);

		errorReporter.report(error);

	}

	private void sendToCat(ILoggingEvent event) {
		String message = event.getFormattedMessage();
		// An event with no throwable, or whose proxy is another implementation, takes the else
		// branch and is logged as type Error, named by its logger and message.
		if (event.getThrowableProxy() instanceof ThrowableProxy) {
			Throwable ex = ((ThrowableProxy) event.getThrowableProxy()).getThrowable();
			Cat.logEvent("Exception", ex.getClass().getName() + ":" + message, "ERROR",
					Utils.getStackTrace(ex));
		} else {
			Cat.logEvent("Error", event.getLoggerName() + ":" + message, "ERROR", message);
		}
	}

	private Error2Report convert(ILoggingEvent event) {
		Error2Report error = new Error2Report();

		error.setTitle(event.getFormattedMessage());
		error.setAppId(appId);

		if (event.getThrowableProxy() instanceof ThrowableProxy) {
			ThrowableProxy tp = (ThrowableProxy) event.getThrowableProxy();
			error.setThrowable(tp.getThrowable());
		}

		return error;
	}

	@Override
	public void start() {
		if (enableCat) {
			Cat.getProducer(); // 显式初始化cat

		}
		if (errorReporter == null) {
			synchronized (HttpPostErrorAppender.class) {
				if (errorReporter == null) {

					errorReporter = new BufferedErrorReporter();

					if (errorBufferCapacity > 0) {
						errorReporter.setErrorBufferCapacity(errorBufferCapacity);
					}

					if (errorBufferConsumeThreadCount > 0) {
						errorReporter.setErrorBufferConsumeThreadCount(errorBufferConsumeThreadCount);
					}


					if (appId != null) {
						appId = appId.trim();
					}
					// Trimming comes first, so a value made only of spaces fails here and stops
					// start before the consumer is set and init is called.
					if (appId == null || appId.isEmpty()) {
						throw new RuntimeException("appId not set for " + this.getClass().getName());
					}

					if (targetUrl != null) {
						targetUrl = targetUrl.trim();
					}
					if (targetUrl == null || targetUrl.isEmpty()) {
						throw new RuntimeException("targetUrl not set for " + this.getClass().getName());
					}
					
					// A blank logLevelToReport keeps the ERROR level set when the field was
					// declared; any other value is trimmed and parsed by Level.valueOf.
					if (logLevelToReport != null && logLevelToReport.trim().length() > 0) {
						levelToReport = Level.valueOf(logLevelToReport.trim());
					}

					errorReporter.setErrorConsumer(new HttpPostErrorConsumer(targetUrl));

					errorReporter.init();
				}
			}
		}
		super.start();
	}

	public int getErrorBufferCapacity() {
		return errorBufferCapacity;
	}

	public void setErrorBufferCapacity(int errorBufferCapacity) {
		this.errorBufferCapacity = errorBufferCapacity;
	}

	public int getErrorBufferConsumeThreadCount() {
		return errorBufferConsumeThreadCount;
	}

	public void setErrorBufferConsumeThreadCount(int errorBufferConsumeThreadCount) {
		this.errorBufferConsumeThreadCount = errorBufferConsumeThreadCount;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isEnableCat() {
		return enableCat;
	}

	public void setEnableCat(boolean enableCat) {
		this.enableCat = enableCat;
	}

	public String getLogLevelToReport() {
		return logLevelToReport;
	}

	public void setLogLevelToReport(String logLevelToReport) {
		this.logLevelToReport = logLevelToReport;
	}

	@Override
	public void stop() {
		// The reporter is closed before the appender is marked stopped.
		errorReporter.close();
		super.stop();
	}


}
