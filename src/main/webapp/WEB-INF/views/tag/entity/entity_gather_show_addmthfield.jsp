<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/common/header.jsp" %>
<h3>映射字段</h3>
<c:if test="${empty efields}"><p>未读到该实体的字段</p></c:if>
<table>
	<tr><th>汇聚字段</th><th>实体字段</th><th></th></tr>
	<c:forEach var="code" items="${gfields}">
	<tr><td><c:out value="${code}"/> ${fn:contains(',' += gfield += ',', ',' += code += ',') ? '（已映射）' : ''}</td>
		<td><select><c:forEach var="e" items="${efields}"><option value="${fn:escapeXml(e.FIELD_CODE)}" ${e.FIELD_CODE eq code ? 'selected' : ''}><c:out value="${e.FIELD_CODE}"/> <c:out value="${e.FIELD_NAME}"/></option></c:forEach></select></td>
		<td><a href="#" data-code="${fn:escapeXml(code)}" onclick="return map(this)">保存映射</a></td></tr>
	</c:forEach>
</table>
<script>
function map(a) {
	tagPost(ctx + '/entity/entity-gather/doSaveEntityRelate', {gentity_id: '${fn:escapeXml(gentity_id)}', entity_id: '${fn:escapeXml(entity_id)}', batchnum: '${fn:escapeXml(batchnum)}',
		gentity_field_code: a.dataset.code, entity_field_code: a.closest('tr').querySelector('select').value}).then(function (r) {
		if (r.ok) { a.textContent = '已保存'; if (window.opener && window.opener.refreshMaps) window.opener.refreshMaps(); }
	});
	return false;
}
</script>
<%@ include file="/WEB-INF/views/common/footer.jsp" %>
