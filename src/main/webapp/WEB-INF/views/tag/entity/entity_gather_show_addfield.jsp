<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<%-- 新增字段与变更字段（showChgField 带 idx、field_code、field_name）共用；结果交给打开者页面的 onField --%>
<h3>${empty idx ? '添加' : '修改'}字段</h3>
<form onsubmit="return done(this)">
	<p><label>字段编码</label><input name="field_code" required value="${fn:escapeXml(field_code)}"></p>
	<p><label>字段名称</label><input name="field_name" required value="${fn:escapeXml(field_name)}"></p>
	<p><button>确定</button></p>
</form>
<script>
function done(form) {
	if (window.opener && window.opener.onField) { window.opener.onField(form.field_code.value, form.field_name.value, Number('${fn:escapeXml(idx)}') || -1); window.close(); }
	else document.getElementById('msg').textContent = '请从汇聚实体编辑页打开';
	return false;
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
