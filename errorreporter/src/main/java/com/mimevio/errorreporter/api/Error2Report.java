/*
 * Holds one error to report: a title, an application id and a throwable that may stay null. The
 * fields are set through setters, and toString prints all three.
 */
package com.mimevio.errorreporter.api;

/**
 * 
 * 待上报的错误
 *
 */
public class Error2Report {
	private String title;
	private String appId;
	private Throwable throwable;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	@Override
	public String toString() {
		return "Error2Report[title=" + title + ", appId=" + appId + ", throwable=" + throwable + "]";
	}
}
