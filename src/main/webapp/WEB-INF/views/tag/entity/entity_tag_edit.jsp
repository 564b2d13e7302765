<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>数据打标 <c:out value="${id}"/></h3>
<c:if test="${empty doc}"><p>未找到数据</p></c:if>
<table><c:forEach var="d" items="${doc}"><tr><th><c:out value="${d.key}"/></th><td><c:out value="${d.value}"/></td></tr></c:forEach></table>
<form method="post" action="${ctx}/entity/tag/save" onsubmit="return tagSave(this)">
	<input type="hidden" name="ENTITY_ID" value="${fn:escapeXml(ENTITY_ID)}"><input type="hidden" name="id" value="${fn:escapeXml(id)}">
	<c:if test="${not empty hasGather}"><input type="hidden" name="hasGather" value="${fn:escapeXml(hasGather)}"></c:if>
	<c:forEach var="t" items="${tags}">
		<p><label><c:out value="${t.tagName}"/></label><input name="${fn:escapeXml(t.tagCode)}" id="${fn:escapeXml(t.tagCode)}" size="40" value="${fn:escapeXml(doc[t.tagCode])}" placeholder="多个值用$分隔">
			<a href="#" onclick="window.open(ctx + '/entity/tag/range?sep=$&amp;tagCode=${fn:escapeXml(t.tagCode)}&amp;idField=${fn:escapeXml(t.tagCode)}', 'pick', 'width=500,height=600'); return false">选择值</a></p>
	</c:forEach>
	<c:if test="${empty tags}"><p>该实体没有启用的手工标签</p></c:if>
	<p><button>保存</button> <a href="javascript:history.back()">返回</a></p>
</form>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
