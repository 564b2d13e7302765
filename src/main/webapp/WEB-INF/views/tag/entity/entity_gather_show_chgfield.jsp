<%@ page pageEncoding="UTF-8" %>
<%@ include file="/WEB-INF/views/tag/entity/entity_gather_show_addfield.jsp" %>
