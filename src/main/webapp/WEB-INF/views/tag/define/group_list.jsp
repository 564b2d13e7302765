<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>标签分组</h3>
<form class="q" method="get" action="${ctx}/define/group/list">
	<input type="hidden" name="ENTITY_ID" value="${fn:escapeXml(ENTITY_ID)}"><input type="hidden" name="id" value="${fn:escapeXml(id)}">
	分组名称 <input name="GROUP_NAME" value="${fn:escapeXml(GROUP_NAME)}"> <button>查询</button>
	<c:if test="${canEdit}"><a href="${ctx}/define/group/edit?ENTITY_ID=${fn:escapeXml(ENTITY_ID)}&amp;PARENT_ID=${fn:escapeXml(id)}">新增分组</a></c:if>
</form>
<table>
	<tr><th>分组名称</th><th>上级分组</th><th>排序</th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><a href="${ctx}/define/group/list?ENTITY_ID=${row.ENTITY_ID}&amp;id=${row.GROUP_ID}"><c:out value="${row.GROUP_NAME}"/></a></td>
		<td><c:out value="${row.PARENT_NAME}"/></td><td>${row.SORT}</td>
		<td><a href="${ctx}/define/tag/list?ENTITY_ID=${row.ENTITY_ID}&amp;GROUP_ID=${row.GROUP_ID}">标签</a>
			<c:if test="${canEdit}"><a href="${ctx}/define/group/edit?id=${row.GROUP_ID}&amp;ENTITY_ID=${row.ENTITY_ID}&amp;PARENT_ID=${row.PARENT_ID}">编辑</a>
			<a href="#" onclick="return tagDel('${ctx}/define/group/delete?id=${row.GROUP_ID}')">删除</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/define/group/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
