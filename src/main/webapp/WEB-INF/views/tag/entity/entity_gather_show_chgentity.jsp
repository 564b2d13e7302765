<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>选择关联实体</h3>
<form class="q" method="get" action="${ctx}/entity/entity-gather/showChgEntity">
	<c:forEach var="k" items="gentity_id,batchnum"><input type="hidden" name="${k}" value="${fn:escapeXml(requestScope[k])}"></c:forEach>
	实体名称 <input name="entity_name" value="${fn:escapeXml(entity_name)}"> <button>查询</button>
</form>
<table>
	<tr><th>实体名称</th><th>编码</th><th>标识字段</th><th></th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.ENTITY_NAME}"/></td><td><c:out value="${row.ENTITY_CODE}"/></td><td><c:out value="${row.IDENTITY_CODE}"/></td>
		<td><a href="#" data-id="${fn:escapeXml(row.ENTITY_ID)}" data-name="${fn:escapeXml(row.ENTITY_NAME)}" onclick="tagPick(this.dataset.id, this.dataset.name); return false">选择</a></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/entity/entity-gather/showChgEntity"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
