<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>选择列</h3>
<div id="tree" class="tree">请先选择数据源及数据表或填写 SQL</div>
<button onclick="done()">确定</button>
<textarea id="sql" hidden>${fn:escapeXml(queryMap.DATA_SQL)}</textarea>
<script>
var q = {pkid: '${fn:escapeXml(queryMap.pkid)}', DATA_TYPE: '${fn:escapeXml(queryMap.DATA_TYPE)}', tablename: '${fn:escapeXml(queryMap.tablename)}', DATA_SQL: document.getElementById('sql').value};
fetch(ctx + '/tag-common/getDataSourceTableColumn', {method: 'POST', body: new URLSearchParams(q)}).then(function (r) { return r.text(); }).then(function (t) {
	var nodes = t ? JSON.parse(t) : [];
	if (nodes && nodes.length) tagTree(document.getElementById('tree'), nodes, function (n) {
		if (n.nocheck == 'true') return document.createTextNode(n.name);
		var l = document.createElement('label'), c = document.createElement('input');
		c.type = 'checkbox'; c.value = n.id; c.dataset.name = n.name;
		l.appendChild(c); l.appendChild(document.createTextNode(' ' + n.name));
		return l;
	});
});
function done() {
	var v = [], t = [];
	document.querySelectorAll('#tree input:checked').forEach(function (c) { v.push(c.value); t.push(c.dataset.name); });
	tagPick(v.join(','), t.join(','));
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
