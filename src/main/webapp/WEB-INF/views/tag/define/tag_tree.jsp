<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>${empty topicCode ? '实体标签树' : '主题标签树'}</h3>
<textarea id="treeJson" hidden>${fn:escapeXml(treeJsonData)}</textarea>
<div id="tree" class="tree"></div>
<script>
tagTree(document.getElementById('tree'), tagJson('treeJson'), function (n) {
	var t = pickArgs.get('pickType'), kind = n.type || (n.iconSkin == 'tag' ? 'tag' : 'group');
	if (t && t != kind) return document.createTextNode(n.name);
	return tagNode(n.name, function () { tagPick(n[pickArgs.get('valueKey') || 'id'], n.name); });
});
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
