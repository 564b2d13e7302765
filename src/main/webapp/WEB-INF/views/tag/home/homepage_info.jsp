<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>标签概况</h3>
<table><tr><c:forEach var="s" items="${sumTagMap}"><th><c:out value="${s.key}"/></th></c:forEach></tr>
	<tr><c:forEach var="s" items="${sumTagMap}"><td><c:out value="${s.value}"/></td></c:forEach></tr></table>
<c:if test="${empty sumTagMap}"><p>暂无标签汇总</p></c:if>
<h3>实体统计</h3>
<table><tr><c:forEach var="h" items="${entityTotalList[0]}"><th><c:out value="${h.key}"/></th></c:forEach></tr>
	<c:forEach var="row" items="${entityTotalList}"><tr><c:forEach var="v" items="${row}"><td><c:out value="${v.value}"/></td></c:forEach></tr></c:forEach></table>
<h3>实体分布</h3><div id="dist"></div>
<h3>标签使用频率</h3><div id="freq"></div>
<script>
var names = {TAG_TOTAL: '标签数', TAG_ENABLED: '启用标签数', GROUP_TOTAL: '分组数', ENTITY_TOTAL: '实体数', GENTITY_TOTAL: '汇聚实体数', TOPIC_TOTAL: '主题数',
	VISIT_TOTAL: '访问次数', ENTITY_ID: '实体ID', ENTITY_CODE: '实体编码', ENTITY_NAME: '实体名称', tagCode: '标签编码', tagName: '标签名称', visitCount: '访问次数', lastVisitDate: '最近访问'};
function label(th) { th.textContent = names[th.textContent] || th.textContent; }
document.querySelectorAll('th').forEach(label);
function table(id, url) {
	fetch(ctx + url).then(function (r) { return r.json(); }).then(function (rows) {
		var t = document.createElement('table'), keys = rows && rows.length ? Object.keys(rows[0]) : [];
		t.insertRow(-1).innerHTML = keys.map(function (k) { return '<th></th>'; }).join('');
		keys.forEach(function (k, i) { t.rows[0].cells[i].textContent = k; label(t.rows[0].cells[i]); });
		(rows || []).forEach(function (row) { var tr = t.insertRow(-1); keys.forEach(function (k) { tr.insertCell(-1).textContent = row[k] == null ? '' : row[k]; }); });
		document.getElementById(id).appendChild(rows && rows.length ? t : document.createTextNode('暂无数据'));
	});
}
table('dist', '/home/homepage_enterDistribution');
table('freq', '/home/homepage_TagFrequency');
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
