/*
 * Sets a boolean "isAdmin" request attribute on every request and always passes the request on
 * down the chain, so it labels requests but never blocks them. When the "authority.open" property
 * is "true", only users whose role ids include the configured admin role id get true. With any
 * other setting every request gets true. Both properties are read once when the class loads, so
 * changing them takes effect only after a reload.
 */
package ths.util;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.model.LoginUserModel;
import ths.jdp.core.web.LoginCache;
import ths.project.util.StringUtil;

public class TagAuthorityFilter implements Filter{
	
	/**
	 * Attribute name that later code reads from the request; changing it means changing every
	 * reader.
	 */
	private static String KEY_ADMIN = "isAdmin";
	private static String OPEN_AUTHORITY = null;
	private static String ROLE_ID_ADMIN = null;
	
	static{
		OPEN_AUTHORITY = PropertyConfigure.getProperty("authority.open")
				.toString();
		ROLE_ID_ADMIN = PropertyConfigure.getProperty("authority.role.id.admin")
				.toString();
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		// Only the exact lower-case string "true" turns checking on; "TRUE" or a blank value
		// grants admin to everyone.
		if("true".equals(OPEN_AUTHORITY)){
			LoginUserModel loginUser = LoginCache.getLoginUser(request);
			// The admin role id must be one of the user's comma-separated role ids. With no
			// logged-in user the result is false.
			if (!StringUtil.isEmpty(loginUser) && Arrays.asList(loginUser.getRoleId().split(",")).contains(ROLE_ID_ADMIN)) {// 管理员
				request.setAttribute(KEY_ADMIN, true);
			} else {
				request.setAttribute(KEY_ADMIN, false);
			}
		}else{
			// With checking off, every request, logged in or not, is treated as admin.
			request.setAttribute(KEY_ADMIN, true);
		}
		
        filterChain.doFilter(servletRequest, servletResponse);
	}

	public void destroy() {

	}
}
