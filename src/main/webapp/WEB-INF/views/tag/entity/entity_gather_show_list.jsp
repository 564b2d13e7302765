<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>汇聚实体</h3>
<form class="q" method="get" action="${ctx}/entity/entity-gather/showList">
	名称 <input name="gentity_name" value="${fn:escapeXml(gentity_name)}"> 编码 <input name="gentity_code" value="${fn:escapeXml(gentity_code)}"> <button>查询</button>
	<c:if test="${canEdit}"><a href="${ctx}/entity/entity-gather/showAddEdit">新增汇聚实体</a></c:if> <a href="${ctx}/entity/entity-gather/showInfo">卡片视图</a>
</form>
<table>
	<tr><th>名称</th><th>编码</th><th>标识字段</th><th>定时</th><th>执行节点</th><th>状态</th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.GENTITY_NAME}"/></td><td><c:out value="${row.GENTITY_CODE}"/></td><td><c:out value="${row.IDENTITY_CODE}"/></td>
		<td><c:out value="${row.SYNC_CRON}"/></td><td><c:out value="${row.LTS_RUN_NODE}"/></td><td>${row.RUNSTATUS eq '1' ? '启用' : '停用'}</td>
		<td><a href="${ctx}/entity/tag/list?hasGather=true&amp;ENTITY_ID=${row.GENTITY_ID}">数据</a>
			<c:if test="${canEdit}"><a href="${ctx}/entity/entity-gather/showAddEdit?gentity_id=${row.GENTITY_ID}">编辑</a>
			<a href="#" onclick="return tagDel('${ctx}/entity/entity-gather/doDelGEntityData?gentity_id=${row.GENTITY_ID}')">删除</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/entity/entity-gather/showList"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
