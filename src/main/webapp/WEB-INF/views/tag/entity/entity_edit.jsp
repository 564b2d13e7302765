<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<c:set var="e" value="${entity}"/>
<h3>${empty e ? '新增' : '编辑'}实体</h3>
<form method="post" action="${ctx}/entity/save" onsubmit="return tagSave(this, '${ctx}/entity/listmx')">
	<input type="hidden" name="ENTITY_ID" value="${fn:escapeXml(e.ENTITY_ID)}">
	<p><label>实体名称</label><input name="ENTITY_NAME" required value="${fn:escapeXml(e.ENTITY_NAME)}">
		编码(索引名) <input name="ENTITY_CODE" required pattern="[a-z0-9_\-]+" title="小写字母、数字、下划线" value="${fn:escapeXml(e.ENTITY_CODE)}">
		排序 <input name="SORT_NUM" type="number" value="${fn:escapeXml(e.SORT_NUM)}"></p>
	<p><label>数据源</label><input type="hidden" name="DATASOURCE_ID" id="DATASOURCE_ID" value="${fn:escapeXml(e.DATASOURCE_ID)}"><input name="DATASOURCE_NAME" id="DATASOURCE_NAME" readonly value="${fn:escapeXml(e.DATASOURCE_NAME)}">
		<a href="#" onclick="return pick('data-source-selected', 'DATASOURCE_ID', 'DATASOURCE_NAME')">选择</a>
		数据类型 <select name="DATA_TYPE" id="DATA_TYPE"><option value="1">表</option><option value="2" ${e.DATA_TYPE eq '2' ? 'selected' : ''}>SQL</option></select></p>
	<p><label>数据表</label><input name="DATATABLE" id="DATATABLE" value="${fn:escapeXml(e.DATATABLE)}"> <a href="#" onclick="return pick('data-source-table-selected', 'DATATABLE', '')">选择</a></p>
	<p><label>SQL</label><textarea name="DATA_SQL" id="DATA_SQL" rows="3" cols="70">${fn:escapeXml(e.DATA_SQL)}</textarea></p>
	<p><label>标识字段</label><input name="IDENTITY_CODE" required value="${fn:escapeXml(e.IDENTITY_CODE)}"> 名称 <input name="IDENTITY_NAME" value="${fn:escapeXml(e.IDENTITY_NAME)}"></p>
	<p><label>空间字段(点)</label><input name="SPACE_CODE" value="${fn:escapeXml(e.SPACE_CODE)}"> 名称 <input name="SPACE_NAME" value="${fn:escapeXml(e.SPACE_NAME)}">
		面字段 <input name="SPACE_POLYGON_CODE" value="${fn:escapeXml(e.SPACE_POLYGON_CODE)}"></p>
	<p><label>定时(cron)</label><input name="SYNC_CRON" value="${fn:escapeXml(e.SYNC_CRON)}">
		执行节点 <input name="LTS_RUN_NODE" list="ltsNodes" value="${fn:escapeXml(empty e.LTS_RUN_NODE ? ltsNodes[0] : e.LTS_RUN_NODE)}"><datalist id="ltsNodes"><c:forEach var="n" items="${ltsNodes}"><option value="${fn:escapeXml(n)}"></c:forEach></datalist>
		定时状态 <select name="RUNSTATUS"><option value="1">启用</option><option value="0" ${e.RUNSTATUS eq '0' ? 'selected' : ''}>停用</option></select>
		同步策略 <select name="TASKSTRATEGY"><option value="0">增量</option><option value="1" ${e.TASKSTRATEGY eq '1' ? 'selected' : ''}>全量(删除失效数据)</option></select></p>
	<p><label>描述</label><textarea name="ENTITY_DESC" rows="2" cols="70">${fn:escapeXml(e.ENTITY_DESC)}</textarea></p>
	<fieldset><legend>字段（表方式；SQL 方式保存时按 SQL 的列生成）</legend>
		<table id="fields"><tr><th>字段编码</th><th>字段名称</th><th></th></tr>
			<c:forEach var="f" items="${e.fields}"><tr><td><input name="FIELD_CODE" value="${fn:escapeXml(f.FIELD_CODE)}"></td><td><input name="FIELD_NAME" value="${fn:escapeXml(f.FIELD_NAME)}"></td><td><a href="#" onclick="return delRow(this)">删除</a></td></tr></c:forEach>
		</table>
		<a href="#" onclick="addRow('fields', 'FIELD_CODE', 'FIELD_NAME', '', ''); return false">添加字段</a> <a href="#" onclick="return pickColumns()">从数据源选择列</a>
	</fieldset>
	<fieldset><legend>数据集</legend>
		<table id="datasets"><tr><th>数据集ID</th><th>数据集名称</th><th></th></tr>
			<c:forEach var="d" items="${e.datasets}"><tr><td><input name="DATASET_ID" value="${fn:escapeXml(d.DATASET_ID)}"></td><td><input name="DATASET_NAME" value="${fn:escapeXml(d.DATASET_NAME)}"></td><td><a href="#" onclick="return delRow(this)">删除</a></td></tr></c:forEach>
		</table>
		<a href="#" onclick="addRow('datasets', 'DATASET_ID', 'DATASET_NAME', '', ''); return false">添加数据集</a>
	</fieldset>
	<p><button>保存</button> <a href="${ctx}/entity/listmx">返回</a></p>
</form>
<script>
function val(id) { return encodeURIComponent(document.getElementById(id).value); }
function pick(page, idField, nameField) { window.open(ctx + '/tag-common/' + page + '?idField=' + idField + '&nameField=' + nameField + '&pkid=' + val('DATASOURCE_ID'), 'pick', 'width=500,height=600'); return false; }
function pickColumns() {
	window.open(ctx + '/tag-common/data-source-table-column-selected?pkid=' + val('DATASOURCE_ID') + '&DATA_TYPE=' + val('DATA_TYPE') + '&tablename=' + val('DATATABLE') + '&DATA_SQL=' + val('DATA_SQL'), 'pick', 'width=500,height=600');
	return false;
}
function onPick(ids, names) { var n = names.split(','); ids.split(',').forEach(function (id, i) { if (id) addRow('fields', 'FIELD_CODE', 'FIELD_NAME', id, n[i].replace(/^.*【(.*)】$/, '$1')); }); }
function addRow(table, c1, c2, v1, v2) {
	var tr = document.getElementById(table).insertRow(-1);
	tr.innerHTML = '<td><input name="' + c1 + '"></td><td><input name="' + c2 + '"></td><td><a href="#" onclick="return delRow(this)">删除</a></td>';
	tr.cells[0].firstChild.value = v1; tr.cells[1].firstChild.value = v2;
}
function delRow(a) { a.parentNode.parentNode.remove(); return false; }
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
