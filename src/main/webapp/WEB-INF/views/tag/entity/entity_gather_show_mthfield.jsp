<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<table>
	<tr><th>实体</th><th>汇聚字段</th><th>实体字段</th><th>状态</th><th></th></tr>
	<c:forEach var="row" items="${list}">
	<tr><td><c:out value="${row.ENTITY_NAME}"/></td><td><c:out value="${row.GENTITY_FIELD_CODE}"/></td><td><c:out value="${row.ENTITY_FIELD_CODE}"/></td>
		<td>${row.DATA_TYPE eq '1' ? '已保存' : '待保存'}</td>
		<td><a href="#" onclick="return tagDel('${ctx}/entity/entity-gather/doDeleteGatherRelate?pkid=${fn:escapeXml(row.PKID)}&amp;data_type=${row.DATA_TYPE}&amp;gentity_id=${fn:escapeXml(row.GENTITY_ID)}&amp;entity_id=${fn:escapeXml(row.ENTITY_ID)}&amp;batchnum=${fn:escapeXml(batchnum)}')">删除</a></td></tr>
	</c:forEach>
</table>
<c:if test="${empty list}">暂无字段映射</c:if>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
