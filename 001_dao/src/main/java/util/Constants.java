/*
 * Shared limits and texts: the allowed user count and the captcha cookie name. It also holds
 * validation messages and length bounds for passwords, user names and group names, plus the
 * application name that EmailUtil.email shows as the sender's display name.
 */
package util;

public class Constants {
    public static final int ALLOWED_USER_COUNT = 5;
    public static final String CAPTCHA_COOKIE_NAME = "hash";
    public static final String invalidFormatMessage = "Invalid 0 format";
    public static final String missingFieldMessage = "0 is missing";
	public static final String invalidPasswordMessage = "Password or Confirm password must be the same";
	public static final String minFieldLengthMessage = "0 must be at least 1 in length";
	public static final String allowableStringMessage = "0 must be alphabets or numeric";
	public static final String mustbeUniqueMessage = "0 must be unique";
	public static final int PASSWORD_MINIMUM_LENGTH = 8;
	public static final int PASSWORD_MAXIMUM_LENGTH = 32;
	public static final int USER_NAME_MINIMUM_LENGTH = 8;
	public static final int USER_NAME_MAXIMUM_LENGTH = 32;
	public static final int GROUP_NAME_MINIMUM_LENGTH = 4;
	public static final int GROUP_NAME_MAXIMUM_LENGTH = 32;
	
	public final static String APP_NAME = "CreateData";
}
