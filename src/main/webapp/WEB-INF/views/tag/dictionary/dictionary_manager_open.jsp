<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>选择字典项</h3>
<form class="q" method="get" action="${ctx}/dictionary/dictionary_manager_open">
	<c:forEach var="k" items="idField,nameField"><input type="hidden" name="${k}" value="${fn:escapeXml(param[k])}"></c:forEach>
	目录编码 <input name="catalog_code" value="${fn:escapeXml(catalog_code)}"> 名称 <input name="name" value="${fn:escapeXml(name)}"> <button>查询</button>
</form>
<table>
	<tr><th>目录</th><th>编码</th><th>名称</th><th></th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.CATALOG_NAME}"/></td><td><c:out value="${row.CODE}"/></td><td><c:out value="${row.NAME}"/></td>
		<td><a href="#" data-code="${fn:escapeXml(row.CODE)}" data-name="${fn:escapeXml(row.NAME)}" onclick="tagPick(this.dataset.code, this.dataset.name); return false">选择</a></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/dictionary/dictionary_manager_open"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
