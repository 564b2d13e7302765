<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>选择数据表</h3>
<c:if test="${empty queryMap.pkid}"><p>请先选择数据源</p></c:if>
<div id="tree" class="tree"></div>
<script>
var pkid = '${fn:escapeXml(queryMap.pkid)}', nodes = [], loaded = {};
function api(path, q) { return fetch(ctx + '/tag-common/' + path + '?pkid=' + encodeURIComponent(pkid) + (q || '')).then(function (r) { return r.json(); }); }
function draw() {
	tagTree(document.getElementById('tree'), nodes, function (n) {
		if (n.isParent == 'true') return tagNode(n.name + (loaded[n.id] ? '' : ' +'), function () { expand(n.id); });
		return n.nocheck == 'false' ? tagNode(n.name, function () { tagPick(n.id, n.name); }) : document.createTextNode(n.name);
	});
}
function expand(id) {
	if (loaded[id]) return;
	loaded[id] = true;
	api('getDataSourceTable', '&id=' + encodeURIComponent(id)).then(function (list) { nodes = nodes.concat(list || []); draw(); });
}
if (pkid) api('getDataSourceSchema').then(function (list) { nodes = list || []; draw(); });
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
