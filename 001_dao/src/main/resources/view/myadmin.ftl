<!DOCTYPE html>
<html>
<head><title>Admin</title></head>
<body>
<#if (Request.message)??><p class="message">${Request.message}</p></#if>
<form action="admin_login" method="post">
    <p>Admin password <input type="password" name="password"></p>
    <p><input type="submit" value="Sign in"></p>
</form>
</body>
</html>
