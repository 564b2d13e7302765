<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<div class="side">
	<form method="get" action="${ctx}/topic/main">
		<input type="hidden" name="managerNode" value="${fn:escapeXml(managerNode)}">
		主题编码 <input name="topicCode" size="12" value="${fn:escapeXml(topicCode)}"> <button>打开</button>
	</form>
	<p><a href="#" onclick="return show('/topic/list?ENTITY_ID=${fn:escapeXml(ENTITY_ID)}')">主题管理</a>
		<c:forEach var="e" items="${entityList}"> | <a href="#" onclick="return show('/topic/list?ENTITY_ID=${fn:escapeXml(e.ENTITY_ID)}')"><c:out value="${e.ENTITY_NAME}"/></a></c:forEach></p>
	<div id="tree" class="tree"></div>
</div>
<iframe id="main" name="main"></iframe>
<script>
var code = '${fn:escapeXml(topicCode)}', node = encodeURIComponent('${fn:escapeXml(empty managerNode ? 'topic' : managerNode)}');
function show(url) { document.getElementById('main').src = ctx + url; return false; }
if (code) {
	show('/topic/tag/list?topicCode=' + encodeURIComponent(code) + '&managerNode=' + node);
	fetch(ctx + '/topic/tree?topicCode=' + encodeURIComponent(code)).then(function (r) { return r.json(); }).then(function (nodes) {
		tagTree(document.getElementById('tree'), nodes, function (n) {
			return tagNode(n.name, function () {
				var q = '?topicCode=' + encodeURIComponent(code) + '&managerNode=' + node;
				show(n.iconSkin == 'tag' ? '/define/tag/edit' + q + '&id=' + n.tagId + '&pkid=' + n.id : '/topic/tag/list' + q + '&pId=' + n.id);
			});
		});
	});
} else show('/topic/list');
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
