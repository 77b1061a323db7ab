<!DOCTYPE html>
<html>
<head><title>Registration</title></head>
<body>
<#if errors??><ul class="errors"><#list errors?keys as field><li>${field}: ${errors[field]}</li></#list></ul></#if>
<form action="register" method="post">
    <p>User name <input type="text" name="userName"></p>
    <p>E-mail <input type="text" name="email"></p>
    <p>First name <input type="text" name="firstName"></p>
    <p>Last name <input type="text" name="lastName"></p>
    <p>Password <input type="password" name="password"></p>
    <p>Confirm password <input type="password" name="confirmPassword"></p>
    <p><img src="User_getCaptchaImage" alt="captcha"> <input type="text" name="captchaWord"></p>
    <p><input type="submit" value="Register"></p>
</form>
</body>
</html>
