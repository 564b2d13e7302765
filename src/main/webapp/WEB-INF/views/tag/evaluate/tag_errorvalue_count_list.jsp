<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>标签错误值统计</h3>
<form class="q" method="get" action="${ctx}/tagcount/errorvaluelist">
	实体 <select name="entityId"><c:forEach var="e" items="${entityList}"><option value="${fn:escapeXml(e.ENTITY_ID)}" ${e.ENTITY_ID eq entityId ? 'selected' : ''}><c:out value="${e.ENTITY_NAME}"/></option></c:forEach></select>
	<button>查询</button> <button type="button" onclick="tagPost('${ctx}/tagcount/runErrorCount', {entityId: this.form.entityId.value}, location.href)">重新统计</button>
</form>
<table>
	<tr><th>标签名称</th><th>标签编码</th><th>错误值数据量</th><th>统计时间</th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.TAG_NAME}"/></td><td><c:out value="${row.TAG_CODE}"/></td><td>${row.DATA_COUNT}</td><td>${fn:substring(row.CHECK_TIME, 0, 19)}</td>
		<td><a href="${ctx}/entity/tag/error/list?ENTITY_ID=${fn:escapeXml(entityId)}&amp;tagCode=${fn:escapeXml(row.TAG_CODE)}&amp;searchType=error">查看数据</a></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/tagcount/errorvaluelist"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
