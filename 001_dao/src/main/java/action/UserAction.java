/*
 * Handles the account actions of a Struts2 web application: login with a lockout after repeated
 * failed passwords, logout, self-registration and admin creation of users, password resets by
 * emailed code, profile updates, group invites and recording of the last page visited. Struts
 * fills the fields through the setters and through getModel, whose fresh User receives the posted
 * form fields. Each action method then reads those fields, calls the DAOs and returns a result
 * name such as "success", "login", "failed", "error" or "json". Outcomes reach the view as request
 * attributes, chiefly "message", plus "success" and "status" for the JSON results. Registration,
 * admin creation and both password resets digest the password through SecurityUtil before storing
 * it, and the captcha-protected actions check captchaWord against a hash read from a cookie.
 */
package action;

import com.quaralio.captcha.CaptchaUtil;
import com.opensymphony.xwork2.ModelDriven;

import dao.AdminDAO;
import dao.ApplicationDAO;
import dao.DAOException;
import dao.InviteDAO;
import dao.UserDAO;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import model.Application;
import model.Email;
import model.GroupMember;
import model.Invite;
import model.Message;
import model.User;

import org.apache.commons.validator.EmailValidator;
import org.apache.struts2.dispatcher.SessionMap;

import packager.ApplicationSpecific;

import util.Config;
import util.Constants;
import util.EmailUtil;
import util.Licensee;
import util.SecurityUtil;
import util.U;
import util.Util;
import util.WebUtil;

public class UserAction extends BaseAction implements ModelDriven {

   private static final long serialVersionUID = -6104334439510777120L;
   private static final String ACCOUNT_LOCK_MSG = "Your account is locked. Please try again later";
   private static final String LOGIN_ERROR_MSG = "Wrong username/email or password";
   private static final String MISSING_LOGIN_INFO_MSG = "Please type in a user name/email and password";
   /**
    * Failed password attempts counted per account; reaching this count in login sets a 15 minute
    * lock.
    */
   private static final int MAX_LOGIN_ATTEMPTS = 3;
   
   /**
    * Model object the form values land in; getModel replaces it on each call, and register and
    * createUserByAdmin replace it with the user the DAO returns.
    */
   private User newUser;
   /**
    * Code carried in the request: confirmRegistration passes it with the user name, and
    * resetPassword passes it with the email to check the reset request.
    */
   private String c;
   private List<User> users;
   /**
    * emailUserName is the login identifier in login and the email address in
    * emailPasswordResetCode; password and userName are copied from newUser by the actions, and
    * confirmPassword is compared against password.
    */
   private String userName, password, emailUserName, confirmPassword;
   /**
    * Comma separated user ids, turned into a list by WebUtil.stringToLongArray in inviteUsers.
    */
   private String inviteeIds;
   private AdminDAO adminDAO;
   private InviteDAO inviteDAO;
   private Config config;
   private String captchaWord;
   /**
    * isUserValid replaces this with a new map on each call, so register and createUserByAdmin add
    * their own messages only after that call has run.
    */
   private Map<String, String> errors; // used for new registration validation
   private int birthDateDate, birthDateMonth, birthDateYear;
   private boolean accepted;
   /**
    * Invite row acted on by acceptInvite and rejectInvite.
    */
   private long inviteId;
   /**
    * Handed on to EmailUtil.email and WebUtil.setUserLastPage with each call.
    */
   private ExecutorService executorService;
   private HttpServletRequest servletRequest;
   /**
    * Group the invites in inviteUsers are stored for.
    */
   private int groupId;
   /**
    * Set by login to the page to open after signing in; JSON replies carry it as the message
    * attribute.
    */
   private String forwardUri;
      
   public String getForwardUri() {
        return forwardUri;
    }
  public void setForwardUri(String forwardUri) {
        this.forwardUri = forwardUri;
    }
      
   public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

   public User getNewUser() {
      return newUser;
   }

   public void setNewUser(User newUser) {
      this.newUser = newUser;
   }

   public int getBirthDateDate() {
      return birthDateDate;
   }

   public void setBirthDateDate(int birthDateDate) {
      this.birthDateDate = birthDateDate;
   }

   public int getBirthDateMonth() {
      return birthDateMonth;
   }

   public void setBirthDateMonth(int birthDateMonth) {
      this.birthDateMonth = birthDateMonth;
   }

   public int getBirthDateYear() {
      return birthDateYear;
   }

   public void setBirthDateYear(int birthDateYear) {
      this.birthDateYear = birthDateYear;
   }

   public Map getErrors() {
      return errors;
   }

   public void setErrors(Map<String, String> errors) {
      this.errors = errors;
   }

   public String getCaptchaWord() {
      return captchaWord;
   }

   public void setCaptchaWord(String captchaWord) {
      this.captchaWord = captchaWord;
   }

   public Config getConfig() {
      return config;
   }

   public void setConfig(Config config) {
      this.config = config;
   }

   public ExecutorService getExecutorService() {
      return executorService;
   }

   public void setExecutorService(ExecutorService executorService) {
      this.executorService = executorService;
   }

   public long getInviteId() {
      return inviteId;
   }

   public void setInviteId(long inviteId) {
      this.inviteId = inviteId;
   }

   public InviteDAO getInviteDAO() {
      return inviteDAO;
   }

   public void setInviteDAO(InviteDAO inviteDAO) {
      this.inviteDAO = inviteDAO;
   }

   public int getGroupId() {
      return groupId;
   }

   public void setGroupId(int groupId) {
      this.groupId = groupId;
   }

   public String getInviteeIds() {
      return inviteeIds;
   }

   public void setInviteeIds(String inviteeIds) {
      this.inviteeIds = inviteeIds;
   }

   public boolean isAccepted() {
      return accepted;
   }

   public void setAccepted(boolean accepted) {
      this.accepted = accepted;
   }

   /**
    * Creates a fresh User on every call and keeps it as newUser, so the form values the framework
    * sets go into the object the action methods read; values set on an earlier instance are
    * dropped.
    */
   @Override
   public Object getModel() {
      newUser = new User();
      return newUser;
   } 

   public List<User> getUsers() {
      return users;
   }
   
   public String login() {

      // A GET only shows the login page; any other method attempts a login.
      if (servletRequest.getMethod().toUpperCase().equals("GET")) {
         return "login";
      }
      
      // The password comes from the model, while the identifier comes from the separate
      // emailUserName field.
      password = newUser.getPassword();
      if (emailUserName != null && password != null) {
         try {
            // Matches on identifier and digested password together, so a wrong password and an
            // unknown name both end in the not-found branch below.
            user = userDAO.getUser(emailUserName, SecurityUtil.digestPassword(password));
         }
         catch(Exception e) {
            e.printStackTrace();
         }
         
         // No match: if the identifier names an existing account, one more failed attempt is
         // counted on it.
         if (user == null ) {
            try {
               user = userDAO.getUser(emailUserName);
            } catch (DAOException ex) {
                ex.printStackTrace();
            }
            if (user != null) {
               // The counter stops at MAX_LOGIN_ATTEMPTS: a stored 2 becomes 3, and a stored 3
               // stays 3.
               int loginError = user.getLoginError();
               if(loginError < MAX_LOGIN_ATTEMPTS) {
                  ++loginError;
               }
               
               LocalDateTime lock = null;
               // Reaching the limit sets a lock 15 minutes from now; since a stored 3 stays 3,
               // each further failure at the limit moves the lock forward again. Below the limit
               // the lock passed to the DAO is null.
               if (loginError == MAX_LOGIN_ATTEMPTS) {
                  lock = LocalDateTime.now().plusMinutes(15);
               }
                  
               try {
                    userDAO.resetLoginError(emailUserName, loginError, lock);
                } catch (DAOException ex) {
                    ex.printStackTrace();
                }
               
               // At the limit the lock message is sent instead of the wrong-password one; JSON
               // callers still get success TRUE and status OK, so the client reads the outcome
               // from message.
               if(loginError == MAX_LOGIN_ATTEMPTS) {
                  servletRequest.setAttribute("message", ACCOUNT_LOCK_MSG);
                  if(json) {
                     servletRequest.setAttribute("success", Boolean.TRUE);
                     servletRequest.setAttribute("status", "OK");
                     return "json";
                  }
                  else {
                     return "login";
                  }
               }
               
            }

            // Unknown identifiers and failures below the limit get the same message, so the reply
            // does not say which part was wrong.
            servletRequest.setAttribute("message", LOGIN_ERROR_MSG);
            if(json) {
               servletRequest.setAttribute("success", Boolean.TRUE);
               servletRequest.setAttribute("status", "OK");
               return "json";
            }
            else {
               return "login";
            }
         }// END IF USER NOT FOUND

         // A correct password is still refused while the stored lock lies ahead; Duration.between
         // is zero or positive until that moment passes, so a lock equal to now still refuses.
         LocalDateTime lock = user.getLoginLock();
         if (lock != null) {
            Duration duration = Duration.between(LocalDateTime.now(), lock);
            if (!duration.isNegative()) {
               servletRequest.setAttribute("message", ACCOUNT_LOCK_MSG);
               
               if(json) {
                  servletRequest.setAttribute("success", Boolean.TRUE);
                  servletRequest.setAttribute("status", "OK");
                  return "json";
               }
               else {
                  return "login";
               }
            }
         }
         
         // If this reset fails, it is not a big deal, it will be cleared on
         // the next successful login.
         if(user.getLoginError() != 0) {
            try {
               userDAO.resetLoginError(emailUserName, 0, null);
            } catch (DAOException e) {
               // do nothing
            }
         }

         // The session keeps the logged-in User; getUser falls back to this entry when the user
         // field is null or has id 0.
         sessionMap.put("user", user);
         // a new session id at login, so an id known before the login is of no use after it
         servletRequest.changeSessionId();
         // The stored last page is read before the applications are loaded so it can be checked
         // against their names.
         String lastPage = user.getLastPage();
         
         List<Application> applications = null;
         try {
            // On a DAO error applications stays null and the user is sent to documents below.
            applications = applicationDAO.getApplications(user.getId());
            user.setApplications(applications);
         } catch (DAOException e) {
            e.printStackTrace();
         }
         
         // A stored last page that names none of the user's applications is replaced by the first
         // one: last page X with applications [A, B] becomes A. With no applications, documents is
         // used.
         if (applications != null && applications.size() > 0) {
            boolean ok = false;
            for (Application app : applications) {
               if (app.getName().equals(lastPage)) {
                  ok = true;
                  break;
               }
            }
            
            if (!ok) {
               user.setLastPage(applications.get(0).getName());
            }

         }
         else {
            user.setLastPage("documents");
         }

         // documents, in any case, maps to a fixed path; any other value is by now the name of a
         // loaded application, so getAppUri finds its uri.
         if(user.getLastPage().equalsIgnoreCase("documents")) {
            forwardUri = "/web/documents";
         }
         else {
            forwardUri = getAppUri(applications, user.getLastPage());
         }

         // JSON callers get status FORWARD with the target uri in message; others get the plain
         // success result.
         if(json) {
            servletRequest.setAttribute("success", Boolean.TRUE);
            servletRequest.setAttribute("message", forwardUri);
            servletRequest.setAttribute("status", "FORWARD");
            return "json";
         }
         else {
            return "success";
         }

      }
      
      // Reached when the identifier or the password is null.
      servletRequest.setAttribute("message", MISSING_LOGIN_INFO_MSG);
      
      if(json) {
         servletRequest.setAttribute("success", Boolean.TRUE);
         servletRequest.setAttribute("status", "OK");
         return "json";
      }
      else {
         return "login";
      }
   }

   /**
    * Returns the uri of the first application whose name equals appName exactly, or null when none
    * matches.
    */
   private String getAppUri(List<Application> apps, String appName) {
        for (Application app : apps) {
            if (app.getName().equals(appName)) {
                return app.getUri();
            }
        }
        
        return null;
    }

   /**
    * Only a Struts SessionMap can invalidate the HTTP session here; any other map is left as it
    * is. An IllegalStateException from invalidate is printed and logout still returns success.
    */
   public String logout() {
      // Invalidates the underlying HTTP session
      if (sessionMap instanceof SessionMap) {
         try {
            ((SessionMap) sessionMap).invalidate();
         }
         catch(IllegalStateException e) {
            e.printStackTrace();
         }
      }

      return "success";
   }

   public String displayRegistration() {
      return "success";
   }

   public String register() {
      
      // On failed validation the password fields are blanked so the form is not shown again with
      // them; errors holds the messages isUserValid collected.
      if (!isUserValid()) {
         newUser.setPassword("");
         password = "";
         confirmPassword = "";
         return "failed";
      }
      
      // The captcha hash travels in a cookie; with no such cookie hash stays null and the captcha
      // counts as wrong.
      Cookie[] cookies = servletRequest.getCookies();
      String hash = null;
      if (cookies != null) {
         for (Cookie cookie : cookies) {
            if (Constants.CAPTCHA_COOKIE_NAME.equals(cookie.getName())) {
                hash = cookie.getValue();
               break;
            }
         }
      }
      
      boolean isValid = false;
      if(hash != null) {
         isValid = CaptchaUtil.validate(captchaWord, hash);
      }

      if (!isValid) {
         errors.put("captcha", "incorrect");
         captchaWord = "";
         return "failed";
      }
      
      // If the count cannot be read it stays 0 and registration goes on.
      int userCount = 0;
      try {
            userCount = userDAO.getUserCount();
      } catch (DAOException ex) {
        
      }
      
      // Registration stops once five users are stored: with 5 stored, a sixth is refused.
      if(userCount >= Math.min(5, 5)) {
         errors.put("register", "Maximum number of users reached.");
         return "failed";
      }

      // Storage and bandwidth limits come from the config as labels, and WebUtil.getStorageValue
      // turns each label into the number stored beside it.
      String maximumStorageLabel = config.getDefaultStorage();
      long maximumStorage = WebUtil.getStorageValue(maximumStorageLabel);
      newUser.setMaximumStorage(maximumStorage);
      newUser.setMaximumStorageLabel(maximumStorageLabel);

      String maximumUpBandwidthLabel = config.getMaximumUpBandwidthLabel();
      long maximumUpBandwidth = WebUtil.getStorageValue(maximumUpBandwidthLabel);
      newUser.setMaximumUpBandwidth(maximumUpBandwidth);
      newUser.setMaximumUpBandwidthLabel(maximumUpBandwidthLabel);

      String maximumDownBandwidthLabel = config.getMaximumDownBandwidthLabel();
      long maximumDownBandwidth = WebUtil.getStorageValue(maximumDownBandwidthLabel);
      newUser.setMaximumDownBandwidth(maximumDownBandwidth);
      newUser.setMaximumDownBandwidthLabel(maximumDownBandwidthLabel);
      
      // A random 64-bit value in hex becomes the confirmation code that the email link carries and
      // confirmRegistration later checks.
      String code = Long.toHexString(new SecureRandom().nextLong());
      newUser.setCode(code);            
      
      boolean ok = false;
      // The password is digested before createUser, so only the digest is passed to the DAO.
      newUser.setPassword(SecurityUtil.digestPassword(newUser.getPassword()));
      try {
         // The returned user carries the id that addDefaultAppsToUser needs below.
         newUser = userDAO.createUser(newUser);
         ok = true;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
            
      // The link carries the code and the user name as the c and userName parameters, which
      // confirmRegistration reads back. A mail failure is printed and does not undo the
      // registration.
      if(ok) {
         final String from = config.getSmtpUserName();
         final String fromAlias = Constants.APP_NAME;
         final String subject = "CreateData user registration";
         final String link = WebUtil.getBaseURL(servletRequest)
                 + "c?"
                 + "c="
                 + code
                 + "&userName="
                 + newUser.getUserName();
         final String emailContent = 
                   "You have nominated this email as your CreateData email.  "
                 + "Please click the link below to confirm "
                 + "that you want to use this email. \n" + link;
         final String to = newUser.getEmail();
         Email email = new Email(to, from, fromAlias, subject, emailContent, null);

         try {
            EmailUtil.email(email, config, executorService);
         }
         catch(Exception e){
            e.printStackTrace();
         }

      }
            
      // Default applications are added only after a successful insert; a failed insert reports an
      // error and no mail has been sent.
      if(ok) {
         addDefaultAppsToUser(newUser.getId(), applicationDAO);
      }
      else {
         errors.put("register", "Registration failed. Please try again later.");
         return "failed";
      }

      servletRequest.setAttribute("message", "Registration was successful, please login");
      return "success";

   }//END REGISTER

   /**
    * Loads the class named by Licensee.APPLICATION_SPECIFIC_CLASS_NAME by reflection, creates it
    * with its no-argument constructor and lets it add applications for the user. Any failure,
    * including a class that cannot be found, is printed and the user keeps no default
    * applications.
    */
   private void addDefaultAppsToUser(long userId, ApplicationDAO appDAO) {
      try {
         // Adds the default applications of the basic document manager to the user.
         Class klazz = Class.forName(Licensee.APPLICATION_SPECIFIC_CLASS_NAME);
         ApplicationSpecific appSpecific = (ApplicationSpecific) klazz.newInstance();
         appSpecific.addUserApps(userId, appDAO);
      } 
      catch (Exception ex) {
         ex.printStackTrace();
      } 
   }
   
   /**
    * Uses the same user cap, limits, code and password digest as register, but with no captcha, no
    * confirmation email and the DAO's createUserByAdmin. Validation failures and a full user count
    * return error with messages in errors.
    */
   public String createUserByAdmin() {
      
      if (!isUserValid()) {
         return "error";
      }
      
      int userCount = 0;
      try {
         userCount = userDAO.getUserCount();
      }
      catch(DAOException e) {
         
      }
      
      if(userCount >= Math.min(5, 5)) {
         errors.put("usercount", "Maximum number of users reached.");
         return "error";
      }

      String maximumStorageLabel = config.getDefaultStorage();
      long maximumStorage = WebUtil.getStorageValue(maximumStorageLabel);
      newUser.setMaximumStorage(maximumStorage);
      newUser.setMaximumStorageLabel(maximumStorageLabel);

      String maximumUpBandwidthLabel = config.getMaximumUpBandwidthLabel();
      long maximumUpBandwidth = WebUtil.getStorageValue(maximumUpBandwidthLabel);
      newUser.setMaximumUpBandwidth(maximumUpBandwidth);
      newUser.setMaximumUpBandwidthLabel(maximumUpBandwidthLabel);

      String maximumDownBandwidthLabel = config.getMaximumDownBandwidthLabel();
      long maximumDownBandwidth = WebUtil.getStorageValue(maximumDownBandwidthLabel);
      newUser.setMaximumDownBandwidth(maximumDownBandwidth);
      newUser.setMaximumDownBandwidthLabel(maximumDownBandwidthLabel);
      
      String code = Long.toHexString(new SecureRandom().nextLong());
      newUser.setCode(code);            
      
      newUser.setPassword(SecurityUtil.digestPassword(newUser.getPassword()));
      
      try {
         newUser = userDAO.createUserByAdmin(newUser);
         // A failure inside addDefaultAppsToUser is printed there, so success is still returned.
         addDefaultAppsToUser(newUser.getId(), applicationDAO);
         return "success";
      } catch (Exception e) {
         log.error("Error creating user by admin. " + e.getMessage());
      }
      
      return "error";
   }

   public String resetPassword() {
      
      // Anything but POST shows the reset form.
      if (!"post".equals(servletRequest.getMethod().toLowerCase())) {
         return "input";
      }
      
      password = newUser.getPassword();
      String email = newUser.getEmail();
      
      // Each failed check returns success with a message, so the page shows the text instead of
      // moving on.
      if(email == null || email.trim().isEmpty()) {
         servletRequest.setAttribute("message", "Please enter your email.");
         return "success";
      }

      // Length is checked against the Constants bounds before the match with confirmPassword.
      if(password == null || password.length() < Constants.PASSWORD_MINIMUM_LENGTH || password.length() > Constants.PASSWORD_MAXIMUM_LENGTH) {
         servletRequest.setAttribute("message", "Password must be between 8 and 32 characters.");
         return "success";
      }
      
      if(!password.equals(confirmPassword)) {
         servletRequest.setAttribute("message", "Confirm password.");
         return "success";
      }
      
      // The captcha hash is read from its cookie as in register; a missing cookie counts as a
      // wrong captcha.
      Cookie[] cookies = servletRequest.getCookies();
      String hash = null;
      if (cookies != null) {
         for (Cookie cookie : cookies) {
            if (cookie.getName().equals(Constants.CAPTCHA_COOKIE_NAME)) {
               hash = cookie.getValue();
               break;
            }
         }
      }
      
      boolean isValid = false;
      if(hash != null) {
         isValid = CaptchaUtil.validate(captchaWord, hash);
      }

      if (!isValid) {
         servletRequest.setAttribute("message", "Incorrect verification code");
         captchaWord = "";
         return "success";
      }

      try {
         // The DAO gets the email, the code c and the current time; only a true answer lets the
         // new digest be written for that email.
         if (!userDAO.passwordResetCodeValid(email, c, LocalDateTime.now())) {
            servletRequest.setAttribute("message", "Invalid or expired reset code.");
            return "success";
         }
         userDAO.updatePasswordByEmail(email, SecurityUtil.digestPassword(password));
         servletRequest.setAttribute("message", "OK");
         return "success";
      } catch (Exception e) {
         servletRequest.setAttribute("message", "Error changing password.");
         return "success";
      }
   }
   
   /**
    * Sets the password of the named user with no captcha or reset code; a bad length, a mismatch
    * or a DAO error returns error with a message.
    */
   public String resetPasswordByAdmin() {
      
      password = newUser.getPassword();
      userName = newUser.getUserName();
                  
      if(password == null || password.length() < Constants.PASSWORD_MINIMUM_LENGTH || password.length() > Constants.PASSWORD_MAXIMUM_LENGTH) {
         servletRequest.setAttribute("message", "Password must be between 8 and 32 characters.");
         return "error";
      }
      
      if(!password.equals(confirmPassword)) {
         servletRequest.setAttribute("message", "Confirm password.");
         return "error";
      }

      try {
         userDAO.updatePassword(userName, SecurityUtil.digestPassword(password));
         servletRequest.setAttribute("message", "OK");
         return "success";
      } catch (Exception e) {
         servletRequest.setAttribute("message", "Error changing password.");
         return "error";
      }
   }

   public String emailPasswordResetCode() {

      // No identifier means the form has not been posted yet, so the input page is shown.
      if(emailUserName == null) {
         return "input";
      }
      
      Cookie[] cookies = servletRequest.getCookies();
      String hash = null;
      if (cookies != null) {
         for (Cookie cookie : cookies) {
            if (cookie.getName().equals(Constants.CAPTCHA_COOKIE_NAME)) {
                hash = cookie.getValue();
                break;
            }
         }
      }
      
      boolean isValid = false;
      if(hash != null) {
         isValid = CaptchaUtil.validate(captchaWord, hash);
      }

      if (!isValid) {
         servletRequest.setAttribute("message", "Incorrect verification code");
         captchaWord = "";
         return "success";
      }
      
      
      // When no account is found, no code is stored or sent, yet the reply below is still OK, so
      // it does not reveal whether the email has an account.
      boolean emailValid = false;
      try {
            user = userDAO.getUserByEmail(emailUserName);
      } catch (DAOException ex) {
      }
      
      if(user != null) {
         emailValid = true;
      }
      
      if(emailValid) {
         // The code expires one hour from now; the link sends it to the resetpassword page as c,
         // which resetPassword checks.
         String resetCode = SecurityUtil.createPasswordResetCode();
         LocalDateTime expiry = LocalDateTime.now().plusHours(1);
         
         try {
         userDAO.insertPasswordResetRequest(emailUserName, resetCode, expiry);
         }
         catch(DAOException e) {
            // A failed insert stops here, before any mail is sent.
            servletRequest.setAttribute("message", "Error. Please try again later.");
            return "success";
         }
         
         final String from = config.getSmtpUserName();
         final String fromAlias = Constants.APP_NAME;
         final String subject = "CreateData password reset";
         final String link = WebUtil.getBaseURL(servletRequest) + "resetpassword?c=" + resetCode;
         final String emailContent = "You have requested to reset your password. "
                 + "Please click this link to go to the Reset Password page. " + link;
         Email email = new Email(emailUserName, from, fromAlias, subject, emailContent, null);
         try {
            EmailUtil.email(email, config, executorService);
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }

      //Clean up.
      try {
         // Expired requests are purged on every call that gets past the captcha, whatever the
         // lookup found.
         userDAO.deleteExpiredPasswordResetRequests();
      } catch (DAOException e1) {
         e1.printStackTrace();
      }
      
      servletRequest.setAttribute("message", "OK");
      return "success";
   }
      
   /**
    * Filters by the first name, last name and email set on the model; on a DAO error the message
    * is logged and users keeps its previous value.
    */
   public String searchUsers() {
      try {
         users = userDAO.searchUsers(newUser.getFirstName(), newUser.getLastName(), newUser.getEmail());
      } catch (DAOException e) {
          log.info(e.getMessage());
      }
      
      return "success";
   }
   
   /**
    * Stores the invites first, then loads the invitees and emails each one the same message built
    * from the sender's name and user name. A mail failure for one invitee is printed and the loop
    * moves on to the next.
    */
   public String inviteUsers() {
      List<Long> ids = WebUtil.stringToLongArray(inviteeIds, ",");
      // Local list, separate from the users field that searchUsers fills.
      List<User> users = null;
     
      try {
         inviteDAO.inviteUsers(user.getId(), ids, groupId);
      } catch (DAOException e) {
         servletRequest.setAttribute("message", "Error inviting users.");
         return "error";
      }
      
      try {
         users = userDAO.getUsers(ids);
      }
      catch(DAOException e) {
         e.printStackTrace();
         servletRequest.setAttribute("message", "Error inviting users.");
         return "error";
      }
      
      final String from = config.getSmtpUserName();
      final String fromAlias = Constants.APP_NAME;
      final String subject = "CreateData invite";
      final String emailContent = user.getFirstName() + " " + user.getLastName() 
              + " (" + user.getUserName() + ") has just invited you to join a group."
              + " Please log in to your " + Constants.APP_NAME + " account and accept the invite.";
            
      for(User invitee : users) {
         final String to = invitee.getEmail();
         Email email = new Email(to, from, fromAlias, subject, emailContent, null);
         try {
             EmailUtil.email(email, config, executorService);
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }
      
      return "success";
   }
   
   /**
    * Marks the invite accepted for the current user, then reads it back to add its invitee to its
    * group with the plain member status. A DAO error in any step returns error, and this method
    * does not undo the steps already done.
    */
   public String acceptInvite() {
      try {
         inviteDAO.acceptInvite(inviteId, user.getId());
         Invite invite = inviteDAO.getInvite(inviteId);
         GroupMember groupMember = new GroupMember();
         groupMember.setGroupId(invite.getGroupId());
         groupMember.setUserId(invite.getInviteeId());
         groupMember.setStatus(Util.GROUP_MEMBER_STATUS_USER);

         groupDAO.insertGroupMember(groupMember);
      } catch (DAOException e1) {
         e1.printStackTrace();
         servletRequest.setAttribute("message", "Error accepting the invite.");
         return "error";
      }

      
      servletRequest.setAttribute("message", "OK");
      return "success";
   }
   
   /**
    * A DAO error is printed and the reply is still OK.
    */
   public String rejectInvite() {
      try {
         inviteDAO.rejectInvite(inviteId, user.getId());
      } catch (DAOException e) {
         e.printStackTrace();
      }
      
      servletRequest.setAttribute("message", "OK");
      return "success";
   }

   /**
    * messages stays null when the DAO fails, and the view then receives null.
    */
   public String getInviteMessages() {
      List<Message> messages = null;
      try {
         messages = inviteDAO.getInviteMessages(user.getId());
      } catch (DAOException e) {
      }
      
      servletRequest.setAttribute("messages", messages);
      return "success";
   }
   
   /**
    * Runs every check instead of stopping at the first, so errors ends with one entry per failing
    * field, keyed by form field name. Address, city, state, zip and phone are optional and checked
    * only when not blank.
    */
   private boolean isUserValid() {

      boolean isValid = true;
      errors = new HashMap();
      
      final String firstName = newUser.getFirstName();
      final String lastName = newUser.getLastName();
      final String address1 = newUser.getAddress1();
      final String address2 = newUser.getAddress2();
      final String city = newUser.getCity();
      final String state = newUser.getState();
      final String zipCode = newUser.getZipCode();
      final String phone = newUser.getPhone();

      if (firstName == null || firstName.trim().length() == 0) {
         isValid = false;
         errors.put("firstName", "First Name required");
      } else if (!WebUtil.validateName(firstName)) {
         isValid = false;
         errors.put("firstName", "First Name may only contain letters, spaces, hyphens and aposthropes");
      }

      if (lastName == null || lastName.trim().length() == 0) {
         isValid = false;
         errors.put("lastName", "Last Name required");
      } else if (!WebUtil.validateName(lastName)) {
         isValid = false;
         errors.put("lastName", "Last Name may only contain letters, spaces, hyphens and aposthropes");
      }

      if (address1 != null && address1.trim().length() != 0
            && !WebUtil.validateAddress(address1)) {
         isValid = false;
         errors.put("address1", "Address1 may only contain letters, numbers, spaces and these characters: '-', '/', '#'");
      }

      if (address2 != null && address2.trim().length() != 0 && !WebUtil.validateAddress(address2)) {
         isValid = false;
         errors.put("address2", "Address2 may only contain letters, numbers, spaces and these characters: '-', '/', '#'");
      }

      if (city != null && city.trim().length() != 0 && !WebUtil.validateName(city)) {
         isValid = false;
         errors.put("city", "City may only contain letters, spaces, hyphens and aposthropes");
      }

      if (state != null && state.trim().length() != 0 && !WebUtil.validateName(state)) {
         isValid = false;
         errors.put("state", "State may only contain letters, spaces, hyphens and aposthropes");
      }

      if (zipCode != null && zipCode.trim().length() != 0
            && !WebUtil.validateZipCode(zipCode)) {
         isValid = false;
         errors.put("zipCode", "Zip code may only contain letters, numbers, spaces and hyphens.");
      }

      if (phone != null && phone.trim().length() != 0 && !WebUtil.validatePhone(phone)) {
         isValid = false;
         errors.put("phone", "Phone may only contain numbers, spaces and these characters: '+', '-', '(', ')'");
      }

      // The user name is also kept in the userName field. Uniqueness is asked only after the
      // format passes; if the DAO fails, unique stays false and the name counts as taken.
      userName = newUser.getUserName();
      if (userName == null || userName.trim().length() < 6
            || !WebUtil.validateUserName(userName)) {
         isValid = false;
         errors.put("userName", "Username may only contain letters and numbers and must be 8-32 characters long. It must begin with a letter");
      } else {
         boolean unique = false;
         try {
               unique = userDAO.checkUniqueUsername(userName);
         } catch (DAOException e) {
         }
         if (!unique) {
            isValid = false;
            errors.put("userName", "User name has been taken.");
         }
      }

      // Same order for email: format first, then uniqueness, with a DAO failure counting as
      // already used.
      final String email = newUser.getEmail();
      EmailValidator emailValidator = EmailValidator.getInstance();

      if (!emailValidator.isValid(email)) {
         isValid = false;
         errors.put("email", "Invalid email");
      } else {
         boolean unique = false;
         try {
            unique = userDAO.checkUniqueEmail(newUser.getEmail());
         }
         catch(Exception e) {
            
         }
         if(!unique) {
            isValid = false;
            errors.put("email", "The email has been used");
         }
      }
      
      // Password length and match come last; a length error is reported instead of a mismatch.
      password = newUser.getPassword();
      if (password == null || password.length() < Constants.PASSWORD_MINIMUM_LENGTH || password.length() > Constants.PASSWORD_MAXIMUM_LENGTH) {
         isValid = false;
         errors.put("password", "Password must be 8-32 characters long.");
      } else if (!password.equals(confirmPassword)) {
         isValid = false;
         errors.put("confirmPassword", "Please confirm password");
      }
      
      return isValid;
   }   

   public HttpServletRequest getServletRequest() {
      return servletRequest;
   }

   @Override
   public void setServletRequest(HttpServletRequest servletRequest) {
      this.servletRequest = servletRequest;
   }

   @Override
   public UserDAO getUserDAO() {
      return userDAO;
   }

   @Override
   public void setUserDAO(UserDAO userDAO) {
      this.userDAO = userDAO;
   }

   public AdminDAO getAdminDAO() {
      return adminDAO;
   }

   public void setAdminDAO(AdminDAO adminDAO) {
      this.adminDAO = adminDAO;
   }

   public String getConfirmPassword() {
      return confirmPassword;
   }

   public void setConfirmPassword(String confirmPassword) {
      this.confirmPassword = confirmPassword;
   }

   public String getEmailUserName() {
      return emailUserName;
   }

   public void setEmailUserName(String emailUserName) {
      this.emailUserName = emailUserName;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * Loads the user from the session when the field is null or has id 0, and keeps it for later
    * calls.
    */
   public User getUser() {
      if(user == null || user.getId() == 0) {
         user = (User)sessionMap.get("user");
      }
      return user;
   }

   /**
    * Takes the editable fields from the posted model but copies id, user name, email and
    * applications from the current user, so those cannot change here. The session copy is replaced
    * only after the DAO update succeeds.
    */
   public String updateProfile() {
      U.p("UserAction.updateProfile");
      newUser.setId(user.getId());
      newUser.setUserName(user.getUserName());
      newUser.setEmail(user.getEmail());
      newUser.setApplications(user.getApplications());
      
      try {
         userDAO.updateProfile(newUser);
         sessionMap.put("user", newUser);
         servletRequest.setAttribute("message", "Your profile has been updated.");
      }
      catch(DAOException e) {
         servletRequest.setAttribute("message", "Error updating profile");
      }

      return "success";
   }
       
   /**
    * Passes the user name and code from the email link to the DAO; only an exception counts as
    * failure, and both outcomes return success with a message.
    */
   public String confirmRegistration() {

      U.p("confirm registraion. userName:" + newUser.getUserName());
      U.p("confirm registraion. c:" + c);
      
      try {
         userDAO.confirmRegistration(newUser.getUserName(), c);
      } catch (DAOException ex) {
         ex.printStackTrace();
         servletRequest.setAttribute("message", "Error confirming the registration.");
         return "success";
      }
      
      servletRequest.setAttribute("message", "Your registration has been confirmed."
              + " You can now login using your selected username and password.");
      return "success";
   }//END CONFIRM REGISTRATION
   
   /**
    * Each call method passes its fixed page name and the current user's id to
    * WebUtil.setUserLastPage and returns success; login later reads the user's last page to choose
    * where to forward.
    */
   public String callHome() {
      WebUtil.setUserLastPage(user.getId(), "Home", userDAO, executorService);
      return "success";
   }

   public String callDocuments() {
      WebUtil.setUserLastPage(user.getId(), "Documents", userDAO, executorService);
      return "success";
   }

   public String callGroups() {
      WebUtil.setUserLastPage(user.getId(), "Groups", userDAO, executorService);
      return "success";
   }
   
   public String callProfile() {
      WebUtil.setUserLastPage(user.getId(), "Profile", userDAO, executorService);
      return "success";
   }
   
   public String callMessages() {
      WebUtil.setUserLastPage(user.getId(), "Messages", userDAO, executorService);
      return "success";
   }
   
   public String callEditor() {
      WebUtil.setUserLastPage(user.getId(), "Editor", userDAO, executorService);
      return "success";
   }
   
   public String callCustomers() {
      WebUtil.setUserLastPage(user.getId(), "Customers", userDAO, executorService);
      return "success";
   }
   
   public String callEBookMaker() {
      WebUtil.setUserLastPage(user.getId(), "EBookMaker", userDAO, executorService);
      return "success";
   }

   public String sessionExists(){
      // if this method is reached, it means the session has not expired
      servletRequest.setAttribute("message", "OK");
      return "success";
   }

   /**
    * Returns fixed sample data as request attributes: success, a message and a two-entry data map.
    */
   public String test() {
      Map<String, String> data = new HashMap<String, String>();
      data.put("name", "alex");
      data.put("lastName", "Sample");
      servletRequest.setAttribute("success", true);
      servletRequest.setAttribute("message", "this is a message");
      servletRequest.setAttribute("data", data);
      return "success";
   }

}
