<%-- 各页面公用页头：页面指令、标签库、样式、ajax 提交函数、面包屑 --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" isELIgnored="false" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="canEdit" value="${empty isAdmin or isAdmin}"/>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>标签平台</title>
<style>
body{font:13px sans-serif;margin:8px}table{border-collapse:collapse;margin:6px 0}th,td{border:1px solid #bbb;padding:3px 6px;text-align:left}
th{background:#eee}.crumb{color:#666;margin-bottom:6px}#msg{color:#c00}form.q{margin:6px 0}label{display:inline-block;min-width:110px}
.side{float:left;width:240px;margin-right:10px}.tree ul{padding-left:16px;margin:0}iframe{border:1px solid #ccc;width:calc(100% - 260px);height:600px}
</style>
<script>
var ctx = '${ctx}';
function tagRes(t) {
	try { var o = JSON.parse(t); if (o && typeof o === 'object') return {ok: String(o._code) === '1', msg: o._msg || t}; } catch (e) {}
	return {ok: t === 'success', msg: t === 'success' ? '操作成功' : t};
}
function tagPost(url, data, back) {
	var body = data && data.tagName === 'FORM' ? new URLSearchParams(new FormData(data)) : new URLSearchParams(data || {});
	return fetch(url, {method: 'POST', body: body, credentials: 'same-origin'}).then(function (r) { return r.text(); }).then(function (t) {
		var r = tagRes(t), m = document.getElementById('msg');
		if (m) m.textContent = r.msg;
		if (r.ok && back) location.href = back;
		return r;
	});
}
function tagSave(form, back) { tagPost(form.action, form, back); return false; }
function tagDel(url, back) { if (confirm('确定删除？')) tagPost(url, null, back || location.href); return false; }
function tagJson(el) { var d = JSON.parse(document.getElementById(el).value || '[]'); return typeof d === 'string' ? JSON.parse(d || '[]') : d; }
</script>
</head><body>
<div id="nav" style="margin-bottom:6px"><a href="${ctx}/home/homepage_info">首页</a> | <a href="${ctx}/entity/list">实体</a> | <a href="${ctx}/define/main">标签定义</a> |
	<a href="${ctx}/entity/entity-gather/showInfo">汇聚实体</a> | <a href="${ctx}/define/gmain">汇聚实体标签</a> | <a href="${ctx}/entity/tag/list">实体数据</a> | <a href="${ctx}/topic/main">主题</a> |
	<a href="${ctx}/dictionary/dictionary_manager_list">字典</a> | <a href="${ctx}/evaluate/list">访问评估</a> | <a href="${ctx}/tagcount/list">覆盖率</a> | <a href="${ctx}/tagcount/errorvaluelist">错误值</a> |
	<a href="${ctx}/job/list">任务日志</a> | <a href="${ctx}/log/list">访问日志</a> | <a href="${ctx}/entity/entity-start-task/showInfo">初始导入</a> | <a href="${ctx}/tag/monitorManage/zookeeper/index">LTS 节点</a> | <a href="${ctx}/clearCache">清空缓存</a></div>
<script>if (window.top !== window || window.opener) document.getElementById('nav').style.display = 'none';</script>
<c:if test="${not empty THS_JDP_RES_DESC}"><div class="crumb"><c:out value="${THS_JDP_RES_DESC}"/></div></c:if>
<div id="msg"></div>
