<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>字典管理</h3>
<form class="q" method="get" action="${ctx}/dictionary/dictionary_manager_list">
	目录编码 <input name="catalog_code" value="${fn:escapeXml(catalog_code)}"> 名称 <input name="name" value="${fn:escapeXml(name)}"> <button>查询</button>
	<c:if test="${canEdit}"><a href="${ctx}/dictionary/dictionary_manager_edit?catalog_code=${fn:escapeXml(catalog_code)}">新增</a>
	<a href="#" onclick="return delChecked()">删除选中</a></c:if>
</form>
<table>
	<tr><th></th><th>目录编码</th><th>目录名称</th><th>编码</th><th>名称</th><th>排序</th><th>备注</th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><input type="checkbox" class="ck" value="${fn:escapeXml(row.PKCODE)}"></td><td><c:out value="${row.CATALOG_CODE}"/></td><td><c:out value="${row.CATALOG_NAME}"/></td>
		<td><c:out value="${row.CODE}"/></td><td><c:out value="${row.NAME}"/></td><td>${row.SORT}</td><td><c:out value="${row.REMARK}"/></td>
		<td><c:if test="${canEdit}"><a href="${ctx}/dictionary/dictionary_manager_edit?pkcode=${fn:escapeXml(row.PKCODE)}">编辑</a>
			<a href="#" onclick="return tagDel('${ctx}/dictionary/dictionary_manager_delete?id=${fn:escapeXml(row.PKCODE)}')">删除</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/dictionary/dictionary_manager_list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<script>
function delChecked() {
	var ids = []; document.querySelectorAll('input.ck:checked').forEach(function (c) { ids.push(c.value); });
	return ids.length ? tagDel(ctx + '/dictionary/dictionary_manager_delete?id=' + encodeURIComponent(ids.join(','))) : false;
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
