<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>标签访问日志</h3>
<form class="q" method="get" action="${ctx}/log/list">
	实体 <select name="ENTITY_ID" id="ENTITY_ID"><option value="">全部</option><c:forEach var="e" items="${entityList}"><option value="${fn:escapeXml(e.ENTITY_ID)}" ${e.ENTITY_ID eq ENTITY_ID ? 'selected' : ''}><c:out value="${e.ENTITY_NAME}"/></option></c:forEach></select>
	标签编码 <input name="tagCode" id="tagCode" size="40" value="${fn:escapeXml(tagCode)}" placeholder="多个用逗号分隔">
	<a href="#" onclick="window.open(ctx + '/define/tag/tree/checkbox?valueKey=tagCode&amp;idField=tagCode&amp;ENTITY_ID=' + encodeURIComponent(document.getElementById('ENTITY_ID').value), 'pick', 'width=500,height=600'); return false">选择</a>
	<button>查询</button>
</form>
<table>
	<tr><th>标签名称</th><th>标签编码</th><th>标签值</th><th>值名称</th><th>主题</th><th>用户</th><th>访问时间</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.TAG_NAME}"/></td><td><c:out value="${row.TAG_CODE}"/></td><td><c:out value="${row.TAG_VALUE}"/></td><td><c:out value="${row.TAG_ALIAS}"/></td>
		<td><c:out value="${row.TOPIC_CODE}"/></td><td><c:out value="${row.USER_NAME}"/></td><td>${fn:substring(row.VISIT_DATE, 0, 19)}</td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/log/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
