<%-- 树与选择弹窗公用脚本：平铺节点(id/pId/name)转为嵌套列表；选择结果写回打开者页面的 idField/nameField 输入框，未给 idField 时交给其 onPick(value, name) --%>
<%@ page pageEncoding="UTF-8" %>
<script>
function tagTree(box, nodes, render) {
	var kids = {}, ids = {};
	nodes.forEach(function (n) {
		n.pId = n.pId != null ? n.pId : (n.pid != null ? n.pid : (n.PID != null ? n.PID : n.parentId));
		if (n.id == null) n.id = n.nodeId;
		if (n.name == null) n.name = n.nodeName;
		ids[n.id] = n;
	});
	nodes.forEach(function (n) { var p = n.pId != null && n.pId != n.id && ids[n.pId] ? n.pId : ''; (kids[p] = kids[p] || []).push(n); });
	function build(p) {
		var ul = document.createElement('ul');
		(kids[p] || []).forEach(function (n) {
			var li = document.createElement('li');
			li.appendChild(render(n));
			if (kids[n.id]) li.appendChild(build(n.id));
			ul.appendChild(li);
		});
		return ul;
	}
	box.innerHTML = '';
	box.appendChild(build(''));
}
function tagNode(text, onclick) {
	var a = document.createElement('a');
	a.href = '#'; a.textContent = text == null ? '' : text;
	a.onclick = function () { onclick(); return false; };
	return a;
}
var pickArgs = new URLSearchParams(location.search);
function tagPick(value, name) {
	var o = window.opener, id = pickArgs.get('idField'), nm = pickArgs.get('nameField');
	if (o && !o.closed && id) {
		o.document.getElementById(id).value = value;
		if (nm) o.document.getElementById(nm).value = name;
		window.close();
	} else if (o && !o.closed && o.onPick) {
		o.onPick(value, name, pickArgs);
		window.close();
	} else {
		document.getElementById('msg').textContent = '已选：' + name + ' [' + value + ']';
	}
}
</script>
