<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>主题标签</h3>
<form class="q" method="get" action="${ctx}/topic/tag/list">
	<c:forEach var="k" items="TOPIC_ID,topicCode,pId,managerNode"><input type="hidden" name="${k}" value="${fn:escapeXml(requestScope[k])}"></c:forEach>
	标签名称 <input name="TAG_NAME" value="${fn:escapeXml(TAG_NAME)}"> <button>查询</button>
	<c:if test="${canEdit and not empty topicCode}"><a href="${ctx}/define/tag/edit?topicCode=${fn:escapeXml(topicCode)}&amp;topicGroupId=${fn:escapeXml(pId)}&amp;managerNode=${fn:escapeXml(empty managerNode ? 'topic' : managerNode)}">新增标签</a></c:if>
</form>
<table>
	<tr><th>标签名称</th><th>标签编码</th><th>主题分组</th><th>排序</th><th>可检索</th><th>操作</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.TAG_NAME}"/></td><td><c:out value="${row.TAG_CODE}"/></td><td><c:out value="${row.GROUP_NAME}"/></td>
		<td>${row.SORT}</td><td>${row.IS_SEARCH eq '1' ? '是' : '否'}</td>
		<td><c:if test="${canEdit}"><a href="${ctx}/define/tag/edit?id=${row.TAG_ID}&amp;topicCode=${fn:escapeXml(topicCode)}&amp;pkid=${row.ID}&amp;managerNode=${fn:escapeXml(empty managerNode ? 'topic' : managerNode)}">编辑</a>
			<a href="#" onclick="return tagDel('${ctx}/topic/deletetopictag?id=${row.ID}')">移出主题</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/topic/tag/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
