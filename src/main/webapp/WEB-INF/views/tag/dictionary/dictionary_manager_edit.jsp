<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>${empty rdata ? '新增' : '编辑'}字典</h3>
<form method="post" action="${ctx}/dictionary/dictionary_manager_save" onsubmit="return tagSave(this, '${ctx}/dictionary/dictionary_manager_list?catalog_code=' + encodeURIComponent(this.catalog_code.value))">
	<input type="hidden" name="pkcode" value="${fn:escapeXml(rdata.PKCODE)}">
	<p><label>目录编码</label><input name="catalog_code" required value="${fn:escapeXml(empty rdata ? catalog_code : rdata.CATALOG_CODE)}"></p>
	<p><label>目录名称</label><input name="catalog_name" value="${fn:escapeXml(rdata.CATALOG_NAME)}"></p>
	<p><label>编码</label><input name="code" required onchange="check(this)" value="${fn:escapeXml(rdata.CODE)}"> <span id="codeMsg"></span></p>
	<p><label>名称</label><input name="name" required value="${fn:escapeXml(rdata.NAME)}"></p>
	<p><label>排序</label><input name="sort" type="number" value="${fn:escapeXml(rdata.SORT)}"></p>
	<p><label>值域</label><textarea name="range_value" rows="3" cols="50">${fn:escapeXml(rdata.RANGE_VALUE)}</textarea></p>
	<p><label>备注</label><textarea name="remark" rows="2" cols="50">${fn:escapeXml(rdata.REMARK)}</textarea></p>
	<p><button>保存</button> <a href="javascript:history.back()">返回</a></p>
</form>
<script>
function check(i) {
	fetch(ctx + '/dictionary/dictionary_manager_checkcode?code=' + encodeURIComponent(i.value) + '&catalog_code=' + encodeURIComponent(i.form.catalog_code.value) + '&pkcode=' + encodeURIComponent(i.form.pkcode.value))
		.then(function (r) { return r.text(); }).then(function (t) { document.getElementById('codeMsg').textContent = t == 'success' ? '可用' : '编码已存在'; });
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
