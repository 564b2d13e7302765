<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>任务日志</h3>
<form class="q" method="get" action="${ctx}/job/list">
	<c:forEach var="k" items="webtype,topicCode"><c:if test="${not empty param[k]}"><input type="hidden" name="${k}" value="${fn:escapeXml(param[k])}"></c:if></c:forEach>
	类型 <select name="log_type"><c:forEach var="o" items="tag:标签,entity:实体,gentity:汇聚实体"><c:set var="v" value="${fn:substringBefore(o, ':')}"/><option value="${v}" ${v eq log_type ? 'selected' : ''}>${fn:substringAfter(o, ':')}</option></c:forEach></select>
	任务ID <input name="TASK_ID" value="${fn:escapeXml(TASK_ID)}">
	状态 <select name="STATUS"><option value="">全部</option><c:forEach var="o" items="0:执行中,1:成功,3:失败"><c:set var="v" value="${fn:substringBefore(o, ':')}"/><option value="${v}" ${v eq STATUS ? 'selected' : ''}>${fn:substringAfter(o, ':')}</option></c:forEach></select>
	<button>查询</button>
</form>
<table>
	<tr><th>名称</th><th>任务ID</th><th>开始时间</th><th>结束时间</th><th>用时</th><th>状态</th><th>日志</th></tr>
	<c:forEach var="row" items="${pageInfo.list}">
	<tr><td><c:out value="${row.TASK_NAME}"/></td><td><c:out value="${row.TASK_ID}"/></td><td>${fn:substring(row.START_DATE, 0, 19)}</td><td>${fn:substring(row.END_DATE, 0, 19)}</td>
		<td><c:out value="${row.TIMES}"/></td><td>${row.STATUS eq 1 ? '成功' : (row.STATUS eq 3 ? '失败' : '执行中')}</td>
		<td><a href="#" onclick="return info('${fn:escapeXml(row.LOG_ID)}')">查看</a></td></tr>
	</c:forEach>
</table>
<c:set var="pageUrl" value="/job/list"/>
<%@ include file="/WEB-INF/views/common/paging.jsp" %>
<pre id="info" style="white-space:pre-wrap;border:1px solid #ccc;padding:6px"></pre>
<script>
function info(id) { fetch(ctx + '/job/error?LOG_ID=' + encodeURIComponent(id)).then(function (r) { return r.text(); }).then(function (t) { document.getElementById('info').textContent = t; }); return false; }
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
