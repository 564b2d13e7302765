<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>主题</h3>
<form class="q" method="get" action="${ctx}/topic/list">
	实体 <select name="ENTITY_ID"><option value="">全部</option><c:forEach var="e" items="${entityList}"><option value="${fn:escapeXml(e.ENTITY_ID)}" ${e.ENTITY_ID eq ENTITY_ID ? 'selected' : ''}><c:out value="${e.ENTITY_NAME}"/></option></c:forEach></select>
	主题名称 <input name="TOPIC_NAME" value="${fn:escapeXml(TOPIC_NAME)}"> <button>查询</button>
	<c:if test="${canEdit}"><a href="${ctx}/topic/edit">新增主题</a></c:if>
</form>
<table>
	<tr><th>主题名称</th><th>主题编码</th><th>实体</th><th>菜单ID</th><th>更新时间</th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.TOPIC_NAME}"/></td><td><c:out value="${row.TOPIC_CODE}"/></td><td><c:out value="${row.ENTITY_NAME}"/></td>
		<td><c:out value="${row.MENUID}"/></td><td>${fn:substring(row.UPDATE_DATE, 0, 19)}</td>
		<td><a href="${ctx}/topic/tag/list?TOPIC_ID=${row.TOPIC_ID}&amp;topicCode=${fn:escapeXml(row.TOPIC_CODE)}">标签</a>
			<c:if test="${canEdit}"><a href="${ctx}/topic/edit?TOPIC_ID=${row.TOPIC_ID}">编辑</a>
			<a href="#" onclick="return tagDel('${ctx}/topic/delete?id=${row.TOPIC_ID}')">删除</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/topic/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
