<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<c:set var="g" value="${gentity}"/>
<h3>${optype eq 'add' ? '新增' : '编辑'}汇聚实体</h3>
<form id="f" method="post" action="${ctx}/entity/entity-gather/doSaveGEntityData" onsubmit="return save(this)">
	<c:forEach var="k" items="gentity_id,optype,batchnum"><input type="hidden" name="${k}" value="${fn:escapeXml(requestScope[k])}"></c:forEach>
	<p><label>名称</label><input name="gentity_name" required value="${fn:escapeXml(g.GENTITY_NAME)}">
		编码(索引名) <input name="gentity_code" required pattern="[a-z0-9_\-]+" value="${fn:escapeXml(g.GENTITY_CODE)}">
		排序 <input name="sort_num" type="number" value="${fn:escapeXml(g.SORT_NUM)}"></p>
	<p><label>标识字段</label><input name="identity_code" id="identity_code" required value="${fn:escapeXml(g.IDENTITY_CODE)}"> 名称 <input name="identity_name" value="${fn:escapeXml(g.IDENTITY_NAME)}"></p>
	<p><label>空间字段(点)</label><input name="space_code" value="${fn:escapeXml(g.SPACE_CODE)}"> 名称 <input name="space_name" value="${fn:escapeXml(g.SPACE_NAME)}">
		面字段 <input name="space_polygon_code" value="${fn:escapeXml(g.SPACE_POLYGON_CODE)}"></p>
	<p><label>定时(cron)</label><input name="sync_cron" value="${fn:escapeXml(g.SYNC_CRON)}">
		执行节点 <input name="lts_run_node" list="ltsNodes" value="${fn:escapeXml(empty g.LTS_RUN_NODE ? ltsNodes[0] : g.LTS_RUN_NODE)}"><datalist id="ltsNodes"><c:forEach var="n" items="${ltsNodes}"><option value="${fn:escapeXml(n)}"></c:forEach></datalist>
		定时状态 <select name="runstatus"><option value="1">启用</option><option value="0" ${g.RUNSTATUS eq '0' ? 'selected' : ''}>停用</option></select>
		同步策略 <select name="taskstrategy"><option value="0">增量</option><option value="1" ${g.TASKSTRATEGY eq '1' ? 'selected' : ''}>全量(删除失效数据)</option></select></p>
	<p><label>描述</label><textarea name="gentity_desc" rows="2" cols="70">${fn:escapeXml(g.GENTITY_DESC)}</textarea></p>
	<fieldset><legend>字段</legend>
		<table id="fields"><tr><th>字段编码</th><th>字段名称</th><th></th></tr>
			<c:forEach var="f" items="${g.fields}"><tr><td><input name="field_code" readonly value="${fn:escapeXml(f.FIELD_CODE)}"></td><td><input name="field_name" readonly value="${fn:escapeXml(f.FIELD_NAME)}"></td>
				<td><a href="#" onclick="return chgField(this)">修改</a> <a href="#" onclick="this.closest('tr').remove(); return false">删除</a></td></tr></c:forEach>
		</table>
		<a href="#" onclick="return dlg('showAddField', '')">添加字段</a>
	</fieldset>
	<fieldset><legend>关联实体（须映射标识字段）</legend>
		<table id="ents"><tr><th>实体</th><th></th></tr>
			<c:forEach var="m" items="${mappingList}"><tr><td><input type="hidden" name="identity_id" value="${fn:escapeXml(m.ENTITY_ID)}"><c:out value="${m.ENTITY_NAME}"/> [<c:out value="${m.ENTITY_CODE}"/>]</td>
				<td><a href="#" onclick="return mapField('${fn:escapeXml(m.ENTITY_ID)}')">映射字段</a> <a href="#" onclick="return unrelate(this, '${fn:escapeXml(m.ENTITY_ID)}')">移除</a></td></tr></c:forEach>
		</table>
		<a href="#" onclick="return dlg('showChgEntity', '')">添加实体</a>
		<iframe id="maps" style="width:100%;height:220px" src="${ctx}/entity/entity-gather/showMatchEField?gentity_id=${fn:escapeXml(gentity_id)}&amp;batchnum=${fn:escapeXml(batchnum)}"></iframe>
	</fieldset>
	<p><button>保存</button> <a href="${ctx}/entity/entity-gather/showList">返回</a></p>
</form>
<script>
var f = document.getElementById('f'), base = 'gentity_id=' + f.gentity_id.value + '&batchnum=' + f.batchnum.value;
function dlg(page, q) { window.open(ctx + '/entity/entity-gather/' + page + '?' + base + q, 'dlg', 'width=600,height=600'); return false; }
function chgField(a) {
	var tr = a.closest('tr');
	return dlg('showChgField', '&idx=' + tr.rowIndex + '&field_code=' + encodeURIComponent(tr.cells[0].firstChild.value) + '&field_name=' + encodeURIComponent(tr.cells[1].firstChild.value));
}
function onField(code, name, idx) {
	var tr = idx > 0 ? document.getElementById('fields').rows[idx] : document.getElementById('fields').insertRow(-1);
	if (!(idx > 0)) tr.innerHTML = '<td><input name="field_code" readonly></td><td><input name="field_name" readonly></td><td><a href="#" onclick="return chgField(this)">修改</a> <a href="#" onclick="this.closest(\'tr\').remove(); return false">删除</a></td>';
	tr.cells[0].firstChild.value = code; tr.cells[1].firstChild.value = name;
}
function onPick(id, name) {
	if (document.querySelector('#ents input[value="' + id + '"]')) return;
	var tr = document.getElementById('ents').insertRow(-1);
	tr.innerHTML = '<td><input type="hidden" name="identity_id"><span></span></td><td><a href="#">映射字段</a> <a href="#">移除</a></td>';
	tr.cells[0].firstChild.value = id; tr.cells[0].lastChild.textContent = name;
	tr.cells[1].children[0].onclick = function () { return mapField(id); };
	tr.cells[1].children[1].onclick = function () { return unrelate(this, id); };
}
function mapField(id) {
	var codes = [f.identity_code.value];
	document.querySelectorAll('#fields input[name=field_code]').forEach(function (i) { codes.push(i.value); });
	return dlg('showAddMthField', '&entity_id=' + encodeURIComponent(id) + '&gfields=' + encodeURIComponent(codes.join(',')));
}
function unrelate(a, id) {
	tagPost(ctx + '/entity/entity-gather/doEmptyEntityMappingTmp', {gentity_id: f.gentity_id.value, entity_id: id, batchnum: f.batchnum.value}).then(function (r) {
		if (r.ok) { a.closest('tr').remove(); refreshMaps(); }
	});
	return false;
}
function refreshMaps() { document.getElementById('maps').contentWindow.location.reload(); }
function save(form) {
	if (!form.querySelector('input[name=identity_id]')) { document.getElementById('msg').textContent = '请至少关联一个实体并映射标识字段'; return false; }
	return tagSave(form, ctx + '/entity/entity-gather/showList');
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
