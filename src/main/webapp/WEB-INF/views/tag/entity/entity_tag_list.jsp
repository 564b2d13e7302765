<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<c:set var="fwd" value="${fn:substringAfter(requestScope['javax.servlet.forward.request_uri'], ctx)}"/>
<c:set var="pageUrl" value="${empty fwd ? '/entity/tag/list' : fwd}"/>
<c:set var="cols" value="${tagColCode}"/>
<c:if test="${empty tagColCode}"><c:forEach var="t" items="${tags}" varStatus="s"><c:set var="cols" value="${cols}${s.first ? '' : ','}${t.tagCode}"/></c:forEach></c:if>
<h3>实体数据 <c:out value="${TOPIC_NAME}"/> <c:out value="${empty entity.ENTITY_NAME ? entity.GENTITY_NAME : entity.ENTITY_NAME}"/></h3>
<form class="q" method="get" action="${ctx}${pageUrl}" onsubmit="cols()">
	<c:forEach var="k" items="TOPIC_CODE,hasGather"><c:if test="${not empty param[k]}"><input type="hidden" name="${k}" value="${fn:escapeXml(param[k])}"></c:if></c:forEach>
	<c:if test="${empty TOPIC_CODE}">实体 <select name="ENTITY_ID"><c:forEach var="e" items="${entityList}"><c:set var="eid" value="${empty e.GENTITY_ID ? e.ENTITY_ID : e.GENTITY_ID}"/>
		<option value="${fn:escapeXml(eid)}" ${eid eq ENTITY_ID ? 'selected' : ''}><c:out value="${empty e.GENTITY_NAME ? e.ENTITY_NAME : e.GENTITY_NAME}"/></option></c:forEach></select></c:if>
	关键字 <input name="keyword" value="${fn:escapeXml(keyword)}">
	标签 <select name="tagCode" id="tagCode"><option value="">--</option><c:forEach var="t" items="${tags}"><option value="${fn:escapeXml(t.tagCode)}" ${t.tagCode eq tagCode ? 'selected' : ''}><c:out value="${t.tagName}"/></option></c:forEach></select>
	值 <input name="tagValue" id="tagValue" value="${fn:escapeXml(tagValue)}" placeholder="多个值用$分隔"> <a href="#" onclick="return range()">选择值</a>
	<button>查询</button>
	<input type="hidden" name="tagColCode" id="tagColCode" value="${fn:escapeXml(tagColCode)}">
	<br>显示标签列：<c:forEach var="t" items="${tags}"><label style="min-width:0"><input type="checkbox" class="col" value="${fn:escapeXml(t.tagCode)}" ${fn:contains(',' += tagColCode += ',', ',' += t.tagCode += ',') ? 'checked' : ''}><c:out value="${t.tagName}"/></label> </c:forEach>
</form>
<table>
	<tr><th><c:out value="${empty entity.IDENTITY_NAME ? '标识' : entity.IDENTITY_NAME}"/></th>
		<c:forEach var="f" items="${fields}"><th><c:out value="${f.FIELD_NAME}"/></th></c:forEach>
		<c:forEach var="c" items="${cols}"><th><c:forEach var="t" items="${tags}"><c:if test="${t.tagCode eq c}"><c:out value="${t.tagName}"/></c:if></c:forEach></th></c:forEach>
		<th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<c:set var="docId" value="${empty row._id ? row[entity.IDENTITY_CODE] : row._id}"/>
	<tr><td><c:out value="${row[entity.IDENTITY_CODE]}"/></td>
		<c:forEach var="f" items="${fields}"><td><c:out value="${row[f.FIELD_CODE]}"/></td></c:forEach>
		<c:forEach var="c" items="${cols}"><td><c:out value="${row[c]}"/></td></c:forEach>
		<td><c:if test="${canEdit}"><a href="${ctx}/entity/tag/edit?ENTITY_ID=${fn:escapeXml(ENTITY_ID)}&amp;hasGather=${fn:escapeXml(hasGather)}&amp;id=${fn:escapeXml(docId)}">打标</a></c:if></td></tr>
	</c:forEach>
</table>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<script>
function cols() { var v = []; document.querySelectorAll('input.col:checked').forEach(function (c) { v.push(c.value); }); document.getElementById('tagColCode').value = v.join(','); }
function range() {
	var t = document.getElementById('tagCode').value;
	if (t) window.open(ctx + '/entity/tag/range?tagCode=' + encodeURIComponent(t) + '&idField=tagValue&sep=$', 'pick', 'width=500,height=600');
	return false;
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
