<%@ page pageEncoding="UTF-8" %>
</body></html>
