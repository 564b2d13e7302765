<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<c:set var="entityId" value="${empty group.ENTITY_ID ? ENTITY_ID : group.ENTITY_ID}"/>
<c:set var="parentId" value="${empty group ? PARENT_ID : group.PARENT_ID}"/>
<h3>${empty group ? '新增' : '编辑'}标签分组</h3>
<form method="post" action="${ctx}/define/group/save" onsubmit="return tagSave(this, '${ctx}/define/group/list?ENTITY_ID=${fn:escapeXml(entityId)}&amp;id=${fn:escapeXml(parentId)}')">
	<input type="hidden" name="GROUP_ID" value="${fn:escapeXml(group.GROUP_ID)}">
	<input type="hidden" name="ENTITY_ID" value="${fn:escapeXml(entityId)}">
	<input type="hidden" name="PARENT_ID" value="${fn:escapeXml(parentId)}">
	<p><label>上级分组</label><c:out value="${empty parent ? '（无）' : parent.GROUP_NAME}"/></p>
	<p><label>分组名称</label><input name="GROUP_NAME" required value="${fn:escapeXml(group.GROUP_NAME)}"></p>
	<p><label>排序</label><input name="SORT" type="number" value="${fn:escapeXml(group.SORT)}"></p>
	<p><label>描述</label><textarea name="GROUP_DESC" rows="3" cols="40">${fn:escapeXml(group.GROUP_DESC)}</textarea></p>
	<p><button>保存</button> <a href="javascript:history.back()">返回</a></p>
</form>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
