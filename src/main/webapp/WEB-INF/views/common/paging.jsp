<%-- 分页链接：页面先设 pageUrl（不含上下文路径），链接带上请求里的全部查询条件及 pageSize/orderBy --%>
<%@ page pageEncoding="UTF-8" %>
<c:url var="pgBase" value="${pageUrl}">
	<c:forEach var="e" items="${paramValues}">
		<c:if test="${e.key ne 'pageNum' and e.key ne 'pageSize' and e.key ne 'orderBy'}">
			<c:forEach var="v" items="${e.value}"><c:param name="${e.key}" value="${v}"/></c:forEach>
		</c:if>
	</c:forEach>
	<c:if test="${not empty pageInfo.pageSize}"><c:param name="pageSize" value="${pageInfo.pageSize}"/></c:if>
	<c:set var="pgOrder" value="${empty param.orderBy ? pageInfo.orderBy : param.orderBy}"/>
	<c:if test="${not empty pgOrder}"><c:param name="orderBy" value="${pgOrder}"/></c:if>
</c:url>
<c:set var="pgBase" value="${fn:escapeXml(pgBase)}${fn:contains(pgBase, '?') ? '&amp;' : '?'}pageNum="/>
<div class="paging">共 ${pageInfo.total + 0} 条，第 ${empty pageInfo.pageNum ? 1 : pageInfo.pageNum} / ${pageInfo.pages + 0} 页
<c:if test="${pageInfo.pageNum > 1}"><a href="${pgBase}1">首页</a> <a href="${pgBase}${pageInfo.pageNum - 1}">上一页</a></c:if>
<c:if test="${pageInfo.pageNum < pageInfo.pages}"><a href="${pgBase}${pageInfo.pageNum + 1}">下一页</a> <a href="${pgBase}${pageInfo.pages}">末页</a></c:if>
</div>
