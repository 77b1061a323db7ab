/*
 * A Struts action whose getCaptchaImage returns "success" while getInputStream builds the captcha.
 * It keeps the response in its own field through the overridden setServletResponse rather than in
 * the base class field.
 */
package action;

import com.quaralio.captcha.CaptchaUtil;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.ServletResponseAware;

import util.Constants;

public class CaptchaAction extends BaseAction  implements ServletResponseAware{

	
	/**
	 * The override below stores the response only here, so the inherited httpServletResponse stays
	 * unset for this action.
	 */
	private HttpServletResponse servletResponse;
	@Override
	public void setServletResponse(HttpServletResponse servletResponse) {
		this.servletResponse = servletResponse;
	}
	
	
	public String getCaptchaImage(){
    	return "success";
    }
    
  // Writes the captcha image straight to the response and stores the word's hash in a cookie
  public InputStream getInputStream() {
  	log.info("getCaptcha");

    int length=6;
    String word = CaptchaUtil.getRandomWord(length);
    String hash = CaptchaUtil.getHash(word);
    
    Cookie hashCookie = new Cookie(Constants.CAPTCHA_COOKIE_NAME, hash);
    // The cookie and content type are set before any image bytes are written, because headers must
    // precede the response body.
    servletResponse.addCookie(hashCookie);
    String contentType="image/jpeg";
    servletResponse.setContentType(contentType);
    int width=90;
    int height=25;
    try {
      BufferedImage bufferedImage = CaptchaUtil.getCaptchaImage(word, width, height,0);
      ImageIO.write(bufferedImage, "jpg", servletResponse.getOutputStream());
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Returns null because the image has already been written to the response output stream.
    return null;
  }
}
