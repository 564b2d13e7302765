/*
 * Runs one background job by reflection: it looks up the method named in param on the service's
 * class, calls it with the whole param map, and then clears the ServletContext flag attribute.
 */
package ths.project.datacenter.thread;

import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台任务线程：以 param 调用 service 上名为 param._methodName 的方法，
 * 结束后移除 ServletContext 中名为 param._key 的属性（防重标志）。
 */
public class ThsDcTaskSocketThread implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(ThsDcTaskSocketThread.class);

	private ServletContext servletContext;
	private Object service;
	private Map<String, Object> param;

	public ThsDcTaskSocketThread(ServletContext servletContext, Object service, Map<String, Object> param) {
		this.servletContext = servletContext;
		this.service = service;
		this.param = param;
	}

	@Override
	public void run() {
		String methodName = String.valueOf(param.get("_methodName"));
		try {
			// getMethod finds only public methods that take exactly one Map; a missing _methodName
			// becomes the text "null", fails here and lands in the catch.
			Method method = service.getClass().getMethod(methodName, Map.class);
			method.invoke(service, param);
		} catch (Exception e) {
			log.error("后台任务[" + methodName + "]执行失败", e);
		} finally {
			Object key = param.get("_key");
			if (key != null) {
				servletContext.removeAttribute(key.toString());
			}
		}
	}
}
