<!DOCTYPE html>
<html>
<head><title>Reset password</title></head>
<body>
<form action="resetpassword" method="post">
    <input type="hidden" name="c" value="${(c!'')?html}">
    <p>E-mail <input type="text" name="email"></p>
    <p>New password <input type="password" name="password"></p>
    <p>Confirm password <input type="password" name="confirmPassword"></p>
    <p><img src="User_getCaptchaImage" alt="captcha"> <input type="text" name="captchaWord"></p>
    <p><input type="submit" value="Reset"></p>
</form>
</body>
</html>
