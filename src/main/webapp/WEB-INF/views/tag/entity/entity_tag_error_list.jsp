<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>标签值检查 <c:out value="${entity.ENTITY_NAME}"/> <c:out value="${tagName}"/></h3>
<form class="q" method="get" action="${ctx}/entity/tag/error/list">
	<input type="hidden" name="ENTITY_ID" value="${fn:escapeXml(ENTITY_ID)}">
	关键字 <input name="keyword" value="${fn:escapeXml(keyword)}">
	标签编码 <input name="tagCode" id="tagCode" value="${fn:escapeXml(tagCode)}">
	<select name="searchType"><option value="">按值查询</option><option value="error" ${searchType eq 'error' ? 'selected' : ''}>值域外的错误值</option></select>
	包含值 <input name="tagValueYes" id="tagValueYes" value="${fn:escapeXml(tagValueYes)}" placeholder="多个值用###分隔"> <a href="#" onclick="return range('tagValueYes')">选择</a>
	其他值 <input name="tagValueNo" value="${fn:escapeXml(tagValueNo)}"> <button>查询</button>
	<c:if test="${not empty tagValueShowNo}"><br>错误值：<c:out value="${tagValueShowNo}"/></c:if>
</form>
<table>
	<tr><th><c:out value="${empty entity.IDENTITY_NAME ? '标识' : entity.IDENTITY_NAME}"/></th><c:forEach var="f" items="${fields}"><th><c:out value="${f.FIELD_NAME}"/></th></c:forEach>
		<th><c:out value="${empty tagName ? tagCode : tagName}"/></th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<c:set var="docId" value="${empty row._id ? row[entity.IDENTITY_CODE] : row._id}"/>
	<tr><td><c:out value="${row[entity.IDENTITY_CODE]}"/></td><c:forEach var="f" items="${fields}"><td><c:out value="${row[f.FIELD_CODE]}"/></td></c:forEach>
		<td><c:out value="${empty tagCode ? '' : row[tagCode]}"/></td>
		<td><c:if test="${canEdit}"><a href="${ctx}/entity/tag/edit?ENTITY_ID=${fn:escapeXml(ENTITY_ID)}&amp;id=${fn:escapeXml(docId)}">打标</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/entity/tag/error/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<script>
function range(field) {
	var t = document.getElementById('tagCode').value;
	if (t) window.open(ctx + '/entity/tag/range?tagCode=' + encodeURIComponent(t) + '&entityCode=${fn:escapeXml(entityCode)}&idField=' + field + '&sep=' + encodeURIComponent('###'), 'pick', 'width=500,height=600');
	return false;
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
