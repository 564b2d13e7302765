<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>缓存</h3>
<p><c:out value="${empty info ? '未清理缓存' : info}"/></p>
<p><a href="${ctx}/clearCache">清空所有缓存</a> | <a href="${ctx}/clearCache?name=tag">仅清空标签缓存</a></p>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
