<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>汇聚实体</h3>
<p><c:if test="${canEdit}"><a href="${ctx}/entity/entity-gather/showAddEdit">新增汇聚实体</a></c:if> <a href="${ctx}/entity/entity-gather/showList">列表视图</a>
	<a href="${ctx}/entity/entity-start-task/showInfo">初始导入任务</a></p>
<c:forEach var="row" items="${entityGatherList}">
	<div style="display:inline-block;border:1px solid #bbb;margin:4px;padding:8px;width:200px;vertical-align:top">
		<b><c:out value="${row.GENTITY_NAME}"/></b><br><c:out value="${row.GENTITY_CODE}"/><br>
		<a href="${ctx}/entity/tag/list?hasGather=true&amp;ENTITY_ID=${row.GENTITY_ID}">数据</a>
		<a href="${ctx}/define/gmain">标签定义</a>
		<c:if test="${canEdit}"><a href="${ctx}/entity/entity-gather/showAddEdit?gentity_id=${row.GENTITY_ID}">编辑</a>
		<a href="#" onclick="return tagDel('${ctx}/entity/entity-gather/doDelGEntityData?gentity_id=${row.GENTITY_ID}')">删除</a></c:if>
	</div>
</c:forEach>
<c:if test="${empty entityGatherList}"><p>暂无汇聚实体</p></c:if>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
