/*
 * After each handler runs, copies the resource description, and the resource ID when enabled, from
 * the request parameters into the view model for the page to use.
 */
package ths.project.tag.intercepter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.util.Tool;

/**
 * 向视图传递资源描述及资源ID
 */
public class TagPermissionInterceptor extends HandlerInterceptorAdapter {
    private static Boolean breadcrumbsLevel = false; //重写页面页头的标识
    static {
        if(!Tool.isNull(String.valueOf(PropertyConfigure.getProperty("jdp.breadcrumbs.level")))){
            breadcrumbsLevel = Boolean.valueOf(String.valueOf(PropertyConfigure.getProperty("jdp.breadcrumbs.level")));
        }
    }
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response,
                           Object handler, ModelAndView modelAndView) throws Exception {
        // Handlers with no view give a null modelAndView and are skipped; the description arrives
        // URL-encoded and is decoded as UTF-8.
        if(modelAndView != null && request.getParameter("THS_JDP_RES_DESC") != null){
            modelAndView.addObject("THS_JDP_RES_DESC",URLDecoder.decode(request.getParameter("THS_JDP_RES_DESC"), "UTF-8"));
        }
        if(breadcrumbsLevel){
            if(modelAndView != null && request.getParameter("THS_JDP_RES_ID") != null){
                modelAndView.addObject("THS_JDP_RES_ID",request.getParameter("THS_JDP_RES_ID"));
            }
        }
    }
}
