<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>标签访问评估</h3>
<form class="q" method="get" action="${ctx}/evaluate/list">
	实体 <select name="ENTITY_ID"><option value="">全部</option><c:forEach var="e" items="${entityList}"><option value="${fn:escapeXml(e.ENTITY_ID)}" ${e.ENTITY_ID eq ENTITY_ID ? 'selected' : ''}><c:out value="${e.ENTITY_NAME}"/></option></c:forEach></select>
	周期 <select name="period"><c:forEach var="o" items="1:一天,2:三十天,3:一年"><c:set var="v" value="${fn:substringBefore(o, ':')}"/><option value="${v}" ${v eq period ? 'selected' : ''}>${fn:substringAfter(o, ':')}</option></c:forEach></select>
	标签名称 <input name="tagName" value="${fn:escapeXml(tagName)}"> <button>查询</button>
</form>
<table>
	<tr><th>标签名称</th><th>标签编码</th><th>分组路径</th><th>标签值</th><th>值名称</th><th>主题</th><th>访问次数</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.TAG_NAME}"/></td><td><c:out value="${row.TAG_CODE}"/></td><td><c:out value="${row.PATH}"/></td><td><c:out value="${row.TAG_VALUE}"/></td>
		<td><c:out value="${row.TAG_ALIAS}"/></td><td><c:out value="${row.TOPIC_CODE}"/></td><td>${row.VISIT_COUNT}</td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/evaluate/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
