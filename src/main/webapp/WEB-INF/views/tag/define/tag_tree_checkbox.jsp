<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>选择标签</h3>
<textarea id="treeJson" hidden>${fn:escapeXml(treeJsonData)}</textarea>
<div id="tree" class="tree"></div>
<button onclick="done()">确定</button>
<script>
var key = pickArgs.get('valueKey') || 'tagId', chosen = (pickArgs.get('checked') || '').split(',');
tagTree(document.getElementById('tree'), tagJson('treeJson'), function (n) {
	if ((n.type || (n.iconSkin == 'tag' ? 'tag' : 'group')) != 'tag') return document.createTextNode(n.name);
	var l = document.createElement('label'), c = document.createElement('input');
	c.type = 'checkbox'; c.value = n[key]; c.dataset.name = n.name; c.checked = chosen.indexOf(String(n[key])) >= 0;
	l.appendChild(c); l.appendChild(document.createTextNode(' ' + n.name));
	return l;
});
function done() {
	var v = [], t = [];
	document.querySelectorAll('#tree input:checked').forEach(function (c) { v.push(c.value); t.push(c.dataset.name); });
	tagPick(v.join(','), t.join(','));
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
