<%@ page pageEncoding="UTF-8" %>
<%-- 汇聚实体的标签定义主页，与 define_main 相同，实体列表行为 GENTITY_ID/GENTITY_NAME --%>
<%@ include file="/WEB-INF/views/tag/define/define_main.jsp" %>
