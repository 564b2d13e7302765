<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>实体</h3>
<form class="q" method="get" action="${ctx}/entity/listmx">
	实体名称 <input name="ENTITY_NAME" value="${fn:escapeXml(ENTITY_NAME)}"> <button>查询</button>
	<c:if test="${canEdit}"><a href="${ctx}/entity/edit">新增实体</a></c:if> <a href="${ctx}/entity/list">卡片视图</a>
</form>
<table>
	<tr><th>实体名称</th><th>编码</th><th>数据类型</th><th>标识字段</th><th>定时</th><th>执行节点</th><th>排序</th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.ENTITY_NAME}"/></td><td><c:out value="${row.ENTITY_CODE}"/></td><td>${row.DATA_TYPE eq '2' ? 'SQL' : '表'}</td>
		<td><c:out value="${row.IDENTITY_CODE}"/></td><td><c:out value="${row.SYNC_CRON}"/></td><td><c:out value="${row.LTS_RUN_NODE}"/></td><td>${row.SORT_NUM}</td>
		<td><a href="${ctx}/entity/tag/list?ENTITY_ID=${row.ENTITY_ID}">数据</a>
			<c:if test="${canEdit}"><a href="${ctx}/entity/edit?ENTITY_ID=${row.ENTITY_ID}">编辑</a>
			<a href="#" onclick="tagPost('${ctx}/entity/copy', {ENTITY_ID: '${row.ENTITY_ID}'}, location.href); return false">复制</a>
			<a href="#" onclick="tagPost('${ctx}/entity/runJob', {id: '${row.ENTITY_ID}'}); return false">执行</a>
			<a href="#" onclick="return tagDel('${ctx}/entity/delete?id=${row.ENTITY_ID}')">删除</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/entity/listmx"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
