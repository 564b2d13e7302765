<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<div class="side">
	<h3>实体</h3>
	<c:forEach var="e" items="${entityList}">
		<c:set var="eid" value="${empty e.GENTITY_ID ? e.ENTITY_ID : e.GENTITY_ID}"/>
		<div><a href="#" onclick="return loadTree('${fn:escapeXml(eid)}')"><c:out value="${empty e.GENTITY_NAME ? e.ENTITY_NAME : e.GENTITY_NAME}"/></a></div>
	</c:forEach>
	<c:if test="${empty entityList}">暂无实体</c:if>
	<h3>分组树</h3>
	<div id="tree" class="tree"></div>
</div>
<iframe id="main" name="main"></iframe>
<script>
var entityId = '', gather = '${empty entityList[0].GENTITY_ID ? "" : "&hasGather=true"}';
function show(url) { document.getElementById('main').src = ctx + url; }
function loadTree(id) {
	entityId = id;
	show('/define/group/list?ENTITY_ID=' + id);
	fetch(ctx + '/define/searchEntityTree?ENTITY_ID=' + encodeURIComponent(id) + gather).then(function (r) { return r.json(); }).then(function (nodes) {
		tagTree(document.getElementById('tree'), nodes, function (n) {
			var gid = n.type == 'group' ? n.id : '', s = document.createElement('span');
			s.appendChild(tagNode(n.name, function () { show('/define/group/list?ENTITY_ID=' + entityId + '&id=' + gid); }));
			s.appendChild(document.createTextNode(' '));
			s.appendChild(tagNode('[标签]', function () { show('/define/tag/list?ENTITY_ID=' + entityId + '&GROUP_ID=' + gid); }));
			return s;
		});
	});
	return false;
}
<c:if test="${not empty entityList}">loadTree('${fn:escapeXml(empty entityList[0].GENTITY_ID ? entityList[0].ENTITY_ID : entityList[0].GENTITY_ID)}');</c:if>
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
