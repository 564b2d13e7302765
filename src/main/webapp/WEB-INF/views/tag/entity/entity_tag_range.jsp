<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>标签值域 <c:out value="${tagCode}"/></h3>
<p><a href="#" onclick="return load('/tag/range')">值域</a>
	<c:if test="${not empty entityCode}"> | <a href="#" onclick="return load('/tag/error/range')">实体中出现的值</a></c:if></p>
<div id="vals"></div>
<button onclick="done()">确定</button>
<script>
function load(api) {
	fetch(ctx + api + '?tagCode=' + encodeURIComponent('${fn:escapeXml(tagCode)}') + '&entityCode=' + encodeURIComponent('${fn:escapeXml(entityCode)}'))
		.then(function (r) { return r.text(); }).then(function (t) {
			var list = t ? JSON.parse(t) : [];
			var box = document.getElementById('vals');
			box.innerHTML = list && list.length ? '' : '无值域';
			(list || []).forEach(function (v) {
				var l = document.createElement('label'), c = document.createElement('input');
				c.type = 'checkbox'; c.value = v.value; c.dataset.name = v.alias || v.value;
				l.appendChild(c); l.appendChild(document.createTextNode(' ' + c.dataset.name + ' [' + v.value + ']'));
				box.appendChild(l); box.appendChild(document.createElement('br'));
			});
		});
	return false;
}
function done() {
	var v = [], t = [];
	document.querySelectorAll('#vals input:checked').forEach(function (c) { v.push(c.value); t.push(c.dataset.name); });
	tagPick(v.join(pickArgs.get('sep') || '$'), t.join(','));
}
load('/tag/range');
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
