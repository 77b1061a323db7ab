<!DOCTYPE html>
<html>
<head><title>Forgot password</title></head>
<body>
<form action="emailpassword" method="post">
    <p>E-mail <input type="text" name="emailUserName"></p>
    <p><img src="User_getCaptchaImage" alt="captcha"> <input type="text" name="captchaWord"></p>
    <p><input type="submit" value="Send"></p>
</form>
</body>
</html>
