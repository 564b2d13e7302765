<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<div class="side">
	<h3>汇聚实体</h3>
	<c:forEach var="e" items="${entityList}">
		<div><a href="${ctx}/entity/tag/list?hasGather=true&amp;ENTITY_ID=${e.GENTITY_ID}" target="main"><c:out value="${e.GENTITY_NAME}"/></a></div>
	</c:forEach>
	<c:if test="${empty entityList}">暂无汇聚实体</c:if>
	<p><a href="${ctx}/entity/entity-gather/showList" target="main">管理汇聚实体</a></p>
</div>
<iframe id="main" name="main" src="${ctx}${empty entityList ? '/entity/entity-gather/showList' : '/entity/tag/list?hasGather=true&amp;ENTITY_ID=' += entityList[0].GENTITY_ID}"></iframe>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
