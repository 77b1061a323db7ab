/*
 * Serves the chapter navigation of an ebook to a logged-in user. openEBook first checks access:
 * any non-zero user may open a personal file, and a verified member may open a group file. It then
 * rewrites the requested path to the ebook's navigation file, checks the user's download bandwidth
 * quota, and puts the JSON found between the chapter start and end marker lines into the request
 * attribute 'message'. Struts supplies the request, response, session and request parameters
 * through the setters before openEBook runs. Every refusal returns "error" with a message for the
 * view.
 */
package action;

import com.opensymphony.xwork2.ActionSupport;

import dao.DAOException;
import dao.GroupDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import model.Group;
import model.User;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;

import util.U;
import util.WebUtil;

public class EBookAction extends ActionSupport implements ServletRequestAware, ServletResponseAware, SessionAware
{
    private HttpServletRequest servletRequest;
    private Map sessionMap;
    private HttpServletResponse servletResponse;
    private User user;
    private String siteName;
    private String path; //path to the ebook
    private GroupDAO siteDAO;
    private long siteId;

    public long getSiteId()
    {
        return siteId;
    }
    public void setSiteId(long siteId)
    {
        this.siteId = siteId;
    }
    public GroupDAO getSiteDAO()
    {
        return siteDAO;
    }
    public void setSiteDAO(GroupDAO siteDAO)
    {
        this.siteDAO = siteDAO;
    }
    public String getPath()
    {
        return path;
    }
    public void setPath(String path)
    {
        this.path = path;
    }
    public String getSiteName()
    {
        return siteName;
    }
    public void setSiteName(String siteName)
    {
        this.siteName = siteName;
    }
    public void setServletRequest(HttpServletRequest httpServletRequest)
    {
        this.servletRequest = httpServletRequest;
    }
    public void setServletResponse(HttpServletResponse httpServletResponse)
    {
        this.servletResponse = httpServletResponse;
        // The header is added as soon as the response is handed over, so every response this
        // action produces is marked not cacheable.
        this.servletResponse.addHeader("Cache-Control","no-store, no-cache, must-revalidate");
    }
    public void setSession(Map map)
    {
        // The user is captured once, here; openEBook reads this field rather than the session map.
        user = (User) map.get("user");
        this.sessionMap = map;
    }
    public Map getSession()
    {
        return sessionMap;
    }
    public String openEBook()
    {
        if (user == null) return "error";
        long userId = user.getId();
        // An absent or empty site name means the path lies in the user's personal area; any other
        // value names a group.
        boolean personal = siteName == null || siteName.length() == 0;
        //first verify rights to access file
        boolean permissionOK = false;
        if (personal)
        {
            // For personal files any non-zero user id is enough, because the path is later
            // resolved under that user's own area.
            if (userId != 0) permissionOK = true;
        }
        else //when open a file in a group
        {
            Group site = null;
            try
            {
                // A DAOException is swallowed, which leaves site null, so the permission check
                // below refuses the request.
                site = siteDAO.getGroupAndVerifyMember(siteName, userId);
            }
            catch(DAOException e){}
            if (site != null)
            {
                // siteId is kept on the action so the group branch further down resolves the file
                // under this group.
                siteId = site.getId();
                if (userId != 0 && siteId != 0)
                {
                    permissionOK = true;
                }
            }
        }
        if (!permissionOK)
        {
            servletRequest.setAttribute("message", "You don't have permission to view/download this file");
            return "error";
        }
        // The path is normalised first so the '..' check and the extension split both work on the
        // form that will be resolved.
        path = WebUtil.rectifyPath(path);
        U.p("EBookAction.openEBook. patH:" + path);
        // Rejecting any '..' segment keeps the request inside the user's or group's directory.
        if (hasParentSegment(path))
        {
            servletRequest.setAttribute("message", "Error. Invalid file.");
            return "error";
        }
        //the navigation file is the ebook file with "Nav" inserted before the extension
        int index = path == null ? -1 : path.lastIndexOf(".");
        if (index == -1)
        {
            servletRequest.setAttribute("message", "Error. Invalid file.");
            return "error";
        }
        String fileExtension = path.substring(index + 1);
        String pathWithoutExtension = path.substring(0, index);
        // Example: 'books/novel.txt' splits at the last dot into 'books/novel' and 'txt' and
        // becomes 'books/novelNav.txt'.
        path = pathWithoutExtension + "Nav." + fileExtension;
        U.p("EBookAction.openEBook. patH:" + path);
        U.p("personal:" + personal);
        File file = null;
        try
        {
            if (personal)
            {
                file = WebUtil.getCurrentFile(userId, path);
            }
            else
            {
                file = WebUtil.getCurrentGroupFile(siteId, path);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if (file == null || !file.exists())
        {
            servletRequest.setAttribute("message", "Error. Invalid file.");
            U.p("File to open null. ERROR:");
            return "error";
        }
        long fileSize = 0;
        fileSize = file.length();
        //check bw permission
        long maximumDownBandwidth = user.getMaximumDownBandwidth();
        long downBandwidthUsed = user.getDownBandwidthUsed();
        // A maximum of -1 means unlimited. Example: 900 used plus a 200-byte file gives 1100,
        // which is over a maximum of 1000, so the request is refused. The size counted is the
        // navigation file's.
        if (maximumDownBandwidth != -1 && downBandwidthUsed + fileSize > maximumDownBandwidth)
        {
            StringBuilder buffer = new StringBuilder();
            buffer.append("status=ERROR");
            buffer.append("\n");
            buffer.append("errorCode=DOWNBWEXCEEDED");
            buffer.append("\n");
            buffer.append("DOWNBWUSED=").append(downBandwidthUsed);
            buffer.append("\n");
            buffer.append("MAXDOWNBW").append("=").append(maximumDownBandwidth);
            String error = buffer.toString();
            // The machine-readable error goes into a response header as newline-separated
            // key=value pairs, next to the readable message for the page.
            servletResponse.addHeader("error", error);
            servletRequest.setAttribute("message", "You have used up your down bandwidth for this billing cycle.");
            return "error";
        }
        StringBuilder buffer = new StringBuilder(10000); //use for storing ebook file lines
        BufferedReader br = null;
        try
        {
            FileReader fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line = br.readLine();           
            boolean start = false;
            boolean end = false;
            // Lines are copied only after the start marker and up to, but not including, the end
            // marker, and a marker must match a whole line exactly. Lines are joined with no
            // separator, so the result is one string.
            while (line != null)
            {
                if (!start)
                {
                    if (line.equals(WebUtil.EBOOK_CHAPTERS_START_INDICATOR))
                    {
                        start = true;
                    }
                }
                else
                {
                    if (line.equals(WebUtil.EBOOK_CHAPTERS_END_INDICATOR))
                    {
                        end = true;
                        break;
                    }
                    else
                    {
                        buffer.append(line);
                    }                              
                }
                line = br.readLine();
            }
            // An empty buffer is refused, and this covers a file that has no start marker.
            if (buffer.length() == 0 || !start && !end)
            {
                servletRequest.setAttribute("message", "Invalid file");
                return "error";
            }
            String json = buffer.toString();

            // The JSON is cut from the first '{' to the last '}'. If either brace is missing, no
            // message is set and the action still returns success.
            int index1 = json.indexOf("{");
            int index2 = json.lastIndexOf("}");
            if (index1 != -1 && index2 != -1)
            {
                json = json.substring(index1, index2 + 1);
                servletRequest.setAttribute("message", json);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            servletRequest.setAttribute("message", "Invalid file");
            return "error";
        }
        finally
        {
            // The reader is closed on every path out of the try block, including the early error
            // return.
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch(IOException e){}
            }
        }
        return "success";
    }
    private static boolean hasParentSegment(String p)
    {
        if (p == null) return false;
        for (String segment : p.split("[/\\\\]"))
        {
            if (segment.trim().equals("..")) return true;
        }
        return false;
    }
}
