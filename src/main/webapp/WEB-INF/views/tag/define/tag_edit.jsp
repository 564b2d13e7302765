<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<c:set var="entityId" value="${empty tag.entityId ? ENTITY_ID : tag.entityId}"/>
<c:set var="groupId" value="${empty tag.groupId ? GROUP_ID : tag.groupId}"/>
<h3>${empty tag.tagId ? '新增' : '编辑'}标签</h3>
<form method="post" action="${ctx}/define/tag/save" onsubmit="return tagSave(this, '${ctx}/define/tag/list?ENTITY_ID=${fn:escapeXml(entityId)}&amp;GROUP_ID=${fn:escapeXml(groupId)}')">
	<input type="hidden" name="tagId" value="${fn:escapeXml(tag.tagId)}">
	<input type="hidden" name="entityId" value="${fn:escapeXml(entityId)}">
	<input type="hidden" name="groupId" id="groupId" value="${fn:escapeXml(groupId)}">
	<c:forEach var="k" items="managerNode,pkid,topicCode,topicId,topicGroupId,topicPath,topicSort"><input type="hidden" name="${k}" value="${fn:escapeXml(requestScope[k])}"></c:forEach>
	<p><label>所属分组</label><input id="groupName" readonly value="${fn:escapeXml(empty group ? tag.groupName : group.GROUP_NAME)}">
		<a href="#" onclick="return tree('pickType=group&amp;idField=groupId&amp;nameField=groupName')">选择</a> 主题分组：<c:out value="${topicGroupName}"/></p>
	<p><label>标签名称</label><input name="tagName" required value="${fn:escapeXml(tag.tagName)}"></p>
	<p><label>标签编码</label><input name="tagCode" id="tagCode" required pattern="[A-Za-z0-9_]+" value="${fn:escapeXml(tag.tagCode)}"></p>
	<p><label>标签类型</label><select name="codeType"><c:forEach var="d" items="${tagTypeList}"><option value="${fn:escapeXml(d.CODE)}" ${d.CODE eq tag.codeType ? 'selected' : ''}><c:out value="${d.NAME}"/></option></c:forEach></select>
		颜色 <select name="codeColor"><option value=""></option><c:forEach var="d" items="${tagColorList}"><option value="${fn:escapeXml(d.CODE)}" ${d.CODE eq tag.codeColor ? 'selected' : ''}><c:out value="${d.NAME}"/></option></c:forEach></select>
		值类型 <select name="tagValueType"><c:forEach var="d" items="${tagValueTypeList}"><option value="${fn:escapeXml(d.CODE)}" ${d.CODE eq tag.tagValueType ? 'selected' : ''}><c:out value="${d.NAME}"/></option></c:forEach></select></p>
	<p><label>权重/排序</label><input name="tagWeight" type="number" step="any" value="${tag.tagWeight}"> <input name="sort" type="number" value="${tag.sort}">
		值个数 <input name="tagValueCount" type="number" value="${tag.tagValueCount}"> 值类别 <input name="valueType" type="number" value="${tag.valueType}">
		是否布尔 <select name="isboolean"><option value="0">否</option><option value="1" ${tag.isboolean eq 1 ? 'selected' : ''}>是</option></select></p>
	<p><label>描述</label><textarea name="tagDesc" rows="2" cols="60">${fn:escapeXml(tag.tagDesc)}</textarea></p>
	<fieldset><legend>值域</legend>
		<p><label>值域类型</label><select name="rangeType"><c:forEach var="o" items="1:SQL,2:枚举(JSON),3:上级标签,4:服务地址"><c:set var="v" value="${fn:substringBefore(o, ':')}"/><option value="${v}" ${v eq tag.rangeType ? 'selected' : ''}>${fn:substringAfter(o, ':')}</option></c:forEach></select></p>
		<p><label>值域数据源</label><input type="hidden" name="rangeSourcekey" id="rangeSourcekey" value="${fn:escapeXml(tag.rangeSourcekey)}"><input name="rangeSourcename" id="rangeSourcename" readonly value="${fn:escapeXml(tag.rangeSourcename)}">
			<a href="#" onclick="return pick('data-source-selected', 'rangeSourcekey', 'rangeSourcename')">选择</a></p>
		<p><label>上级标签</label><input type="hidden" name="rangeParentTagId" id="rangeParentTagId" value="${fn:escapeXml(tag.rangeParentTagId)}"><input name="rangeParentTagName" id="rangeParentTagName" readonly value="${fn:escapeXml(tag.rangeParentTagName)}">
			<a href="#" onclick="return tree('TYPE=tag&amp;pickType=tag&amp;valueKey=tagId&amp;idField=rangeParentTagId&amp;nameField=rangeParentTagName')">选择</a></p>
		<p><label>值域内容</label><textarea name="rangeValue" rows="4" cols="60" placeholder='SQL / [{"value":"1","alias":"是"}] / 服务地址'>${fn:escapeXml(tag.rangeValue)}</textarea></p>
	</fieldset>
	<fieldset><legend>规则</legend>
		<p><label>规则类型</label><select name="ruleType"><c:forEach var="o" items="1:资源目录,2:SQL,3:手工"><c:set var="v" value="${fn:substringBefore(o, ':')}"/><option value="${v}" ${v eq tag.ruleType ? 'selected' : ''}>${fn:substringAfter(o, ':')}</option></c:forEach></select></p>
		<p><label>数据集</label><input name="datasetId" placeholder="ID" value="${fn:escapeXml(tag.datasetId)}"> <input name="datasetName" placeholder="名称" value="${fn:escapeXml(tag.datasetName)}">
			字段 <input name="datasetFieldid" value="${fn:escapeXml(tag.datasetFieldid)}"> <input name="datasetFieldname" value="${fn:escapeXml(tag.datasetFieldname)}">
			关联 <input name="datasetJoinId" value="${fn:escapeXml(tag.datasetJoinId)}"> <input name="datasetJoinName" value="${fn:escapeXml(tag.datasetJoinName)}"></p>
		<p><label>SQL 数据源</label><input type="hidden" name="sqldataSouce" id="sqldataSouce" value="${fn:escapeXml(tag.sqldataSouce)}"><input name="sqldataSoucename" id="sqldataSoucename" readonly value="${fn:escapeXml(tag.sqldataSoucename)}">
			<a href="#" onclick="return pick('data-source-selected', 'sqldataSouce', 'sqldataSoucename')">选择</a></p>
		<p><label>SQL</label><textarea name="sqldataSql" rows="4" cols="60">${fn:escapeXml(tag.sqldataSql)}</textarea></p>
		<p><label>SQL 说明</label><input name="sqldataRemark" size="60" value="${fn:escapeXml(tag.sqldataRemark)}"></p>
	</fieldset>
	<p><label>定时(cron)</label><input name="maintainCron" value="${fn:escapeXml(tag.maintainCron)}">
		执行节点 <input name="ltsRunNode" list="ltsNodes" value="${fn:escapeXml(empty tag.ltsRunNode ? ltsNodes[0] : tag.ltsRunNode)}"><datalist id="ltsNodes"><c:forEach var="n" items="${ltsNodes}"><option value="${fn:escapeXml(n)}"></c:forEach></datalist>
		执行方式 <input name="ltsRunType" value="${fn:escapeXml(tag.ltsRunType)}">
		状态 <select name="status"><option value="1">启用</option><option value="0" ${tag.status eq '0' ? 'selected' : ''}>停用</option></select></p>
	<p><button>保存</button> <a href="javascript:history.back()">返回</a></p>
</form>
<script>
function pick(page, idField, nameField) { window.open(ctx + '/tag-common/' + page + '?idField=' + idField + '&nameField=' + nameField, 'pick', 'width=500,height=600'); return false; }
function tree(q) { window.open(ctx + '/define/tag/tree?ENTITY_ID=${fn:escapeXml(entityId)}&' + q, 'pick', 'width=500,height=600'); return false; }
var code = document.getElementById('tagCode');
if (!code.value) fetch(ctx + '/tag-common/uuid').then(function (r) { return r.text(); }).then(function (t) { code.value = t; });
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
