/*
 * Sends each error report to a fixed URL as a UTF-8 url-encoded form POST through an asynchronous
 * HTTP client. The constructor starts the client and resolves the local IPv4 address once, and
 * every consume call reuses both. consume returns as soon as the request is handed to the client.
 * The outcome arrives in a callback that releases the connection and only logs failures, so
 * callers never see a delivery error. The target URL must be set before consume is called.
 */
package com.mimevio.errorreporter.api;

import com.mimevio.errorreporter.impl.Utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * post model: url-encoded form
 *
 */
public class HttpPostErrorConsumer implements ErrorConsumer{
	private static final Logger logger=LoggerFactory.getLogger(HttpPostErrorConsumer.class);

	private String targetUrl;
	private CloseableHttpAsyncClient httpClient = HttpAsyncClients.createDefault();
	private RequestConfig requestConfig;
	private String ip;
	
	
	public HttpPostErrorConsumer(){
		httpClient.start();
		// Socket 10 s, connect 3 s, and 1 s to obtain a pooled connection; these bound how long
		// each request can take to fail.
		requestConfig=RequestConfig.custom().setSocketTimeout(10000).setConnectTimeout(3000).setConnectionRequestTimeout(1000).build();
		ip=getIp();
	}
	
	public HttpPostErrorConsumer(String targetUrl){
		this();
		setTargetUrl(targetUrl);
	}

	@Override
	public void  consume(final Error2Report error){
		final HttpPost httpPost = new HttpPost(targetUrl);
		httpPost.setConfig(requestConfig);
  
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair("AppId", error.getAppId()));
        nvps.add(new BasicNameValuePair("ErrorLevel", "Error"));
        nvps.add(new BasicNameValuePair("Title", error.getTitle()));
        // Message repeats the title; the stack trace and exception class are sent only when a
        // throwable is present.
        nvps.add(new BasicNameValuePair("Message", error.getTitle()));
        if(error.getThrowable()!=null) {
            nvps.add(new BasicNameValuePair("StackTrace", Utils.getStackTrace(error.getThrowable())));
            nvps.add(new BasicNameValuePair("ExceptionName", error.getThrowable().getClass().getName()));
        }
        nvps.add(new BasicNameValuePair("MachineIp", ip));
        // A new formatter is made on each call, because SimpleDateFormat is not thread-safe and
        // consume runs on several consume threads.
        nvps.add(new BasicNameValuePair("AddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        
		httpPost.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

        // All three callback outcomes release the connection back to the client.
        httpClient.execute(httpPost, new FutureCallback<HttpResponse>() {

            public void completed(final HttpResponse response) {
                httpPost.releaseConnection();
            }

            public void failed(final Exception ex) {
                httpPost.releaseConnection();
                logger.error("Failed to post error to ErrorMonitor:{}", ex.getMessage());
            }

            public void cancelled() {
            	httpPost.releaseConnection();
            }

        });
	}
	
	public void setTargetUrl(String targetUrl){
		this.targetUrl=targetUrl;
	}
	
	/**
	 * Picks the first site-local IPv4 address on the first interface that is up, not loopback and
	 * not virtual; the colon test skips IPv6 addresses. When nothing matches, or any error occurs
	 * while listing interfaces, it returns 127.0.0.1.
	 */
	private String getIp(){
		try{
			Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
	        while (netInterfaces.hasMoreElements()) {
	            NetworkInterface ni = netInterfaces.nextElement();
	            if(ni.isLoopback()|| !ni.isUp() || ni.isVirtual()){
	            	continue;
	            }
	            Enumeration<InetAddress> address = ni.getInetAddresses();
	            while(address.hasMoreElements()){
	            	InetAddress addr= address.nextElement();
	            	if(!addr.isLoopbackAddress() && addr.isSiteLocalAddress() && addr.getHostAddress().indexOf(":")==-1){
	            		return addr.getHostAddress();
	            	}
	            }
	        }
	        
	        return "127.0.0.1";
		}catch(Throwable t){
			logger.error("Failed to extract local machine ip. 127.0.0.1 is as the result instead",t);
		}
		
		return "127.0.0.1";
	}
	
	/**
	 * Closes the async client, whose I/O thread would otherwise keep the JVM alive.
	 */
	@Override
	public void close(){
		try{
			httpClient.close();
		}catch(Throwable t){
			logger.error("Failed to close http client", t);
		}
	}
}
