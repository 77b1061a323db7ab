<!DOCTYPE html>
<html>
<head><title>Login</title></head>
<body>
<#if (Request.message)??><p class="message">${Request.message}</p></#if>
<form action="login" method="post">
    <p>User name or e-mail <input type="text" name="emailUserName"></p>
    <p>Password <input type="password" name="password"></p>
    <p><input type="submit" value="Login"> <a href="User_displayRegistration">Register</a> <a href="emailpassword">Forgot password</a></p>
</form>
</body>
</html>
