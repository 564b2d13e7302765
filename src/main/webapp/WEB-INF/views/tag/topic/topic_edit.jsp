<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>${ACTION eq 'EDIT' ? '编辑' : '新增'}主题</h3>
<form id="f" method="post" action="${ctx}/topic/save" onsubmit="draw(); return tagSave(this, '${ctx}/topic/list')">
	<input type="hidden" name="TOPIC_ID" value="${fn:escapeXml(topic.TOPIC_ID)}">
	<input type="hidden" name="HIDE_TOPIC_TREE" id="HIDE_TOPIC_TREE">
	<p><label>主题名称</label><input name="TOPIC_NAME" required value="${fn:escapeXml(topic.TOPIC_NAME)}"></p>
	<p><label>主题编码</label><input name="TOPIC_CODE" required value="${fn:escapeXml(topic.TOPIC_CODE)}"></p>
	<p><label>实体</label><select name="ENTITY_ID" id="ENTITY_ID"><c:forEach var="e" items="${entityList}"><option value="${fn:escapeXml(e.ENTITY_ID)}" ${e.ENTITY_ID eq topic.ENTITY_ID ? 'selected' : ''}><c:out value="${e.ENTITY_NAME}"/></option></c:forEach></select></p>
	<p><label>菜单ID</label><input name="MENUID" onchange="checkMenu(this.value)" value="${fn:escapeXml(topic.MENUID)}"> <span id="menuMsg"></span></p>
	<p><label>描述</label><textarea name="TOPIC_DESC" rows="2" cols="50">${fn:escapeXml(topic.TOPIC_DESC)}</textarea></p>
	<fieldset><legend>主题树（点击节点选中，新节点加在选中节点下）</legend>
		<input id="gname" placeholder="分组名称"> <button type="button" onclick="addGroup()">添加分组</button>
		<button type="button" onclick="pickTags()">添加标签</button> <button type="button" onclick="removeSel()">删除选中</button>
		<button type="button" onclick="sel = null; draw()">取消选中</button>
		<div id="topicTree" class="tree"></div>
	</fieldset>
	<p><button>保存</button> <a href="${ctx}/topic/list">返回</a></p>
</form>
<script>
var tree = [], sel = null, code = '${fn:escapeXml(topic.TOPIC_CODE)}';
function nest(rows) {
	var by = {}, roots = [];
	rows.forEach(function (r) { by[r.id] = {id: r.id, name: r.name, iconSkin: r.iconSkin || 'group', tagId: r.tagId, isSearch: r.isSearch || 0, children: []}; });
	rows.forEach(function (r) { var p = r.pId != r.id && by[r.pId]; (p ? p.children : roots).push(by[r.id]); });
	return roots;
}
function list(nodes) {
	var ul = document.createElement('ul');
	nodes.forEach(function (n) {
		var li = document.createElement('li'), a = document.createElement('a');
		a.href = '#'; a.textContent = (n.iconSkin == 'tag' ? '◇ ' : '▣ ') + n.name; a.style.fontWeight = n === sel ? 'bold' : '';
		a.onclick = function () { sel = n; draw(); return false; };
		li.appendChild(a);
		if (n.iconSkin == 'tag') {
			var c = document.createElement('input'); c.type = 'checkbox'; c.checked = n.isSearch == 1; c.title = '可检索';
			c.onchange = function () { n.isSearch = c.checked ? 1 : 0; draw(); };
			li.appendChild(c);
		}
		if (n.children.length) li.appendChild(list(n.children));
		ul.appendChild(li);
	});
	return ul;
}
function draw() {
	var box = document.getElementById('topicTree');
	box.innerHTML = ''; box.appendChild(list(tree));
	document.getElementById('HIDE_TOPIC_TREE').value = JSON.stringify(tree);
}
function target() { return sel && sel.iconSkin != 'tag' ? sel.children : tree; }
function addGroup() { var g = document.getElementById('gname'); if (g.value) target().push({name: g.value, iconSkin: 'group', isSearch: 0, children: []}); g.value = ''; draw(); }
function pickTags() { window.open(ctx + '/define/tag/tree/checkbox?ENTITY_ID=' + encodeURIComponent(document.getElementById('ENTITY_ID').value), 'pick', 'width=500,height=600'); }
function onPick(ids, names) {
	var n = names.split(','), t = target();
	ids.split(',').forEach(function (id, i) { if (id) t.push({id: id, name: n[i], iconSkin: 'tag', tagId: id, isSearch: 0, children: []}); });
	draw();
}
function removeSel() {
	(function walk(nodes) { var i = nodes.indexOf(sel); if (i >= 0) nodes.splice(i, 1); else nodes.forEach(function (n) { walk(n.children); }); })(tree);
	sel = null; draw();
}
function checkMenu(v) {
	fetch(ctx + '/topic/checkmenuid?MENUID=' + encodeURIComponent(v) + '&TOPIC_ID=${fn:escapeXml(topic.TOPIC_ID)}').then(function (r) { return r.text(); })
		.then(function (t) { document.getElementById('menuMsg').textContent = t == 'success' ? '可用' : '菜单ID已被使用'; });
}
if (code) fetch(ctx + '/topic/tree?topicCode=' + encodeURIComponent(code)).then(function (r) { return r.json(); }).then(function (rows) { tree = nest(rows); draw(); });
else draw();
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
