<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>实体</h3>
<p><c:if test="${canEdit}"><a href="${ctx}/entity/edit">新增实体</a></c:if> <a href="${ctx}/entity/listmx">列表视图</a></p>
<c:forEach var="row" items="${entityList}">
	<div style="display:inline-block;border:1px solid #bbb;margin:4px;padding:8px;width:200px;vertical-align:top">
		<b><c:out value="${row.ENTITY_NAME}"/></b><br><c:out value="${row.ENTITY_CODE}"/><br>
		<a href="${ctx}/entity/tag/list?ENTITY_ID=${row.ENTITY_ID}">数据</a>
		<a href="${ctx}/define/main?ENTITY_ID=${row.ENTITY_ID}">标签定义</a>
		<c:if test="${canEdit}"><a href="${ctx}/entity/edit?ENTITY_ID=${row.ENTITY_ID}">编辑</a>
		<a href="#" onclick="return tagDel('${ctx}/entity/delete?id=${row.ENTITY_ID}')">删除</a></c:if>
	</div>
</c:forEach>
<c:if test="${empty entityList}"><p>暂无实体</p></c:if>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
