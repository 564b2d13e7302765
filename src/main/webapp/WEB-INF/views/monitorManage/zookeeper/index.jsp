<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>LTS 节点</h3>
<table>
	<tr><th>节点类型</th><th>节点组</th><th>IP</th><th>HTTP 命令端口</th></tr>
	<c:forEach var="n" items="${ltsList}">
	<tr><td><c:out value="${n.NODE_TYPE}"/></td><td><c:out value="${n.GROUP}"/></td><td><c:out value="${n.IP}"/></td><td><c:out value="${n.HTTP_CMD_PORT}"/></td></tr>
	</c:forEach>
</table>
<c:if test="${empty ltsList}"><p>ZooKeeper 中没有注册的节点</p></c:if>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
