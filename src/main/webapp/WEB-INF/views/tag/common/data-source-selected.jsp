<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>选择数据源</h3>
<div id="tree" class="tree"></div>
<script>
fetch(ctx + '/tag-common/datasourceZtreeStr').then(function (r) { return r.json(); }).then(function (nodes) {
	tagTree(document.getElementById('tree'), nodes, function (n) {
		return n.id == 'root' ? document.createTextNode(n.name) : tagNode(n.name, function () { tagPick(n.id, n.name); });
	});
});
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
