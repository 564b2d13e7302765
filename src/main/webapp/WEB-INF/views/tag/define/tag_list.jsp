<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>标签定义</h3>
<form class="q" method="get" action="${ctx}/define/tag/list">
	<input type="hidden" name="ENTITY_ID" value="${fn:escapeXml(ENTITY_ID)}"><input type="hidden" name="GROUP_ID" value="${fn:escapeXml(GROUP_ID)}">
	标签名称 <input name="tagName" value="${fn:escapeXml(tagName)}">
	状态 <select name="STATUS"><option value="">全部</option><option value="1" ${STATUS eq '1' ? 'selected' : ''}>启用</option><option value="0" ${STATUS eq '0' ? 'selected' : ''}>停用</option></select>
	<button>查询</button>
	<c:if test="${canEdit}"><a href="${ctx}/define/tag/edit?ENTITY_ID=${fn:escapeXml(ENTITY_ID)}&amp;GROUP_ID=${fn:escapeXml(GROUP_ID)}">新增标签</a></c:if>
</form>
<table>
	<tr><th>标签名称</th><th>标签编码</th><th>分组</th><th>类型</th><th>颜色</th><th>值类型</th><th>规则</th><th>定时</th><th>状态</th><th>操作</th></tr>
	<c:forEach var="t" items="${pageInfo.list}">
	<tr><td><c:out value="${t.tagName}"/></td><td>${fn:escapeXml(t.tagCode)}</td><td><c:out value="${t.groupName}"/></td>
		<td><c:out value="${t.codeTypeName}"/></td><td><c:out value="${t.codeColorName}"/></td><td><c:out value="${t.tagValueTypeName}"/></td>
		<td>${t.ruleType eq '1' ? '资源目录' : (t.ruleType eq '2' ? 'SQL' : '手工')}</td><td><c:out value="${t.maintainCron}"/></td>
		<td>${t.status eq '1' ? '启用' : '停用'}</td>
		<td><c:if test="${canEdit}"><a href="${ctx}/define/tag/edit?id=${t.tagId}&amp;GROUP_ID=${t.groupId}&amp;ENTITY_ID=${t.entityId}">编辑</a>
			<a href="#" onclick="tagPost('${ctx}/define/tag/copy', {TAG_ID: '${t.tagId}'}, location.href); return false">复制</a>
			<a href="#" onclick="tagPost('${ctx}/define/plan-excuse-handJob', {JOBID: '${t.tagId}', LTS_RUN_NODE: '${fn:escapeXml(t.ltsRunNode)}', LTS_RUN_TYPE: '${fn:escapeXml(t.ltsRunType)}', ruleType: '${t.ruleType}', datasetId: '${fn:escapeXml(t.datasetId)}'}); return false">立即执行</a>
			<a href="#" onclick="return tagDel('${ctx}/define/tag/delete?id=${t.tagId}')">删除</a></c:if></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/define/tag/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
