<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%@ include file="/WEB-INF/views/common/tree.jsp" %>
<h3>初始导入任务</h3>
<div id="tree" class="tree">暂无实体</div>
<p>执行内容：<label><input type="checkbox" class="rt" value="entity" checked> 实体数据</label> <label><input type="checkbox" class="rt" value="tag" checked> 实体下的标签</label></p>
<p><button id="start" onclick="start()" ${requestScope['_auto_task_start_btn_status'] eq 'off' ? 'disabled' : ''}>开始执行</button>
	<progress id="bar" max="100" value="0"></progress> <span id="per"></span></p>
<pre id="log" style="white-space:pre-wrap;border:1px solid #ccc;padding:6px;height:240px;overflow:auto"></pre>
<script>
var clientCode = 'task' + Date.now(), proto = location.protocol == 'https:' ? 'wss://' : 'ws://';
function listen(code) {
	var ws = new WebSocket(proto + location.host + ctx + '/websocket/' + code);
	ws.onmessage = function (e) {
		var m = e.data;
		try { m = JSON.parse(m); if (typeof m.content == 'string') m = JSON.parse(m.content); else if (m.content) m = m.content; } catch (x) { m = {_msg: e.data}; }
		if (m._msg) document.getElementById('log').textContent += m._msg + '\n';
		if (m._period != null) document.getElementById('bar').value = m._period;
		if (m.per != null) document.getElementById('per').textContent = '标签进度 ' + m.per;
		if (m._period == 100) document.getElementById('start').disabled = false;
	};
	return ws;
}
listen(clientCode); listen('execJob');
fetch(ctx + '/entity/entity-start-task/ztree').then(function (r) { return r.text(); }).then(function (t) {
	if (t) tagTree(document.getElementById('tree'), JSON.parse(t), function (n) {
		if (n.type == 'root') return document.createTextNode(n.name);
		var l = document.createElement('label'), c = document.createElement('input');
		c.type = 'checkbox'; c.value = n.id; c.dataset.type = n.type;
		l.appendChild(c); l.appendChild(document.createTextNode(' ' + n.name));
		return l;
	});
});
function start() {
	var e = [], g = [], rt = [];
	document.querySelectorAll('#tree input:checked').forEach(function (c) { (c.dataset.type == 'gentity' ? g : c.dataset.type == 'entity' ? e : []).push(c.value); });
	document.querySelectorAll('input.rt:checked').forEach(function (c) { rt.push(c.value); });
	document.getElementById('start').disabled = true;
	tagPost(ctx + '/entity/entity-start-task/doStartTaskData', {entityids: e.join(','), gentityids: g.join(','), rtype: rt.join(','), _clientCode: clientCode})
		.then(function (r) { if (!r.ok) document.getElementById('start').disabled = false; });
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
