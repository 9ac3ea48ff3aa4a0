<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>BSI</title></head>
<body>
<h1>BSI</h1>
<p>Web services in front of ICS: <code>/ics/v2</code>, <code>/ics/v3</code>, <code>/ics/v4</code>, <code>/ics/remote</code>,
<code>/restapi/accounts</code>, <code>/demo/authenticate</code>, <code>/icsresource</code>; API documentation at
<a href="api-docs">api-docs</a>.</p>
</body>
</html>
