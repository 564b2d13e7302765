package ths.jdp.core.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ths.jdp.core.model.LoginUserModel;

/**
 * Plain stand-in for the platform's sign-in service: the user the session holds under
 * "loginUser", or null when nobody signed in. Nothing here signs anyone in.
 */
public class LoginCache {
	public static LoginUserModel getLoginUser(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (LoginUserModel) session.getAttribute("loginUser");
	}
}
