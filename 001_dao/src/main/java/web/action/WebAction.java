/*
 * Serves a file-storage web interface as a Struts action. It lists personal or group directories,
 * lists a group's versioned files, lists and deletes history versions, and deletes a file along
 * with its metadata, history versions and search-index entries. It also reports personal index
 * counts and changes the password. Request parameters arrive through the setters before an action
 * method runs, and the logged-in user is read from the session under "user". A groupId of 0 or an
 * empty groupName selects personal storage. Directories built from the path parameter are checked
 * with isInside before they are listed or deleted, and results return through children or the
 * request attribute "message".
 */
package web.action;

import action.BaseAction;

import dao.DAOException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletResponse;

import model.DiskObject;
import model.Group;
import model.User;

import org.apache.struts2.interceptor.ServletResponseAware;

import util.Constants;
import util.FileLockMap;
import util.LuceneUtil;
import util.SecurityUtil;
import util.Util;
import util.WebUtil;

public class WebAction extends BaseAction 
			implements ServletResponseAware
{
	private static final long serialVersionUID = 372819L;

	private String path; // relative file/dir path
	private List<DiskObject> children;
	private String groupName;
	/**
	 * Zero means personal space in listChildren; set directly or through setSiteId, and
	 * overwritten from the looked-up group by deleteFile, deleteHistory and getHistory.
	 */
	private long groupId;
    public void setGroupId(long groupId)
    {
		this.groupId = groupId;
	}
	/**
	 * Read by getHistory as the base name whose versions are listed; deleteFile overwrites it with
	 * the last component of the history path.
	 */
	private String fileName;
	/**
	 * Selects which history version deleteHistory removes.
	 */
	private long version;
	/**
	 * Supplies the per-path lock that deleteFile holds while it removes a file and its history.
	 */
	private FileLockMap fileLockMap;
	private String oldPassword;
	private String password;
	private String confirmPassword;
	
	public String getConfirmPassword()
	{
		return confirmPassword;
	}
	public void setConfirmPassword(String confirmPassword)
	{
		this.confirmPassword = confirmPassword;
	}
	
	public String getOldPassword()
	{
		return oldPassword;
	}
	public void setOldPassword(String oldPassword)
	{
		this.oldPassword = oldPassword;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public FileLockMap getFileLockMap()
	{
		return fileLockMap;
	}
	public void setFileLockMap(FileLockMap fileLockMap)
	{
		this.fileLockMap = fileLockMap;
	}
	public long getVersion(){
		return version;
	}
	public void setVersion(long version){
		this.version = version;
	}
	public String getFileName(){
		return fileName;
	}
	public void setFileName(String fileName){
		this.fileName = fileName;
	}
	// Keep the browser from caching the responses of this action.
	@Override
	public void setServletResponse(HttpServletResponse servletResponse) {
		servletResponse.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public List<DiskObject> getChildren() {
		return children;
	}

	/**
	 * Builds children from the directory named by path under the personal or group base and sorts
	 * it by name, ignoring case. It returns "success" in every case: for a non-member children
	 * stays unset, and for a path outside the base or a non-directory it stays empty.
	 */
	public String listChildren()
	{
		User user = (User) sessionMap.get("user");
		long userId = user.getId();
		
		Group group = null;
		boolean personal = groupId == 0L;
		if(!personal)
		{		
			try {
				// A lookup error is only printed, so it ends the action the same way as
				// non-membership.
				group = groupDAO.getGroupAndVerifyMember(groupId, userId); 
			} catch (DAOException e1) {
				e1.printStackTrace();
			}
			if(group == null)
				return "success";
		}
	
		children = new ArrayList<DiskObject>();
		
		String baseDir = null;
		if(groupId == 0L)
			baseDir = WebUtil.getPersonalFullBaseDir(userId);
		else
			baseDir = WebUtil.getGroupFullBaseDir(groupId);
		
		File parent = null;
		if (path != null)
			parent = new File(baseDir, path);
		else
			parent = new File(baseDir);
		
		if(!isInside(baseDir, parent))
			return "success";
		
		// listFiles returns null when parent is not a readable directory.
		File[] files = parent.listFiles();
		if(files == null)
			return "success";

		for (File file : files) {
			DiskObject child = new DiskObject();
			
			String fileName = file.getName();
			child.setGroupId(groupId);
			
			String truncatedName = null;
			String truncatedParent = null;
			String truncatedPath = null;
			
			if(groupId == 0L)
				truncatedPath = WebUtil.getTruncatedPath(userId, file);
			else
			{
				truncatedPath = WebUtil.getTruncatedGroupPath(groupId, file);
				child.setGroupName(group.getName());
			}
			
			// Splits at the last slash, so "docs/a.txt" gives "docs/" and "a.txt", which are
			// rejoined as "docs/a.txt". With no slash, index is -1 and substring(0) keeps the
			// whole path as the name.
			int index = truncatedPath.lastIndexOf('/');
			if (index != -1) {
				truncatedParent = truncatedPath.substring(0, index + 1);
				truncatedName = truncatedPath.substring(index + 1);
			}
			else
				truncatedName = truncatedPath.substring(index + 1);

			if (truncatedParent != null)
				child.setPath(truncatedParent + truncatedName);
			else
				child.setPath(truncatedName);
	
			if (file.isFile()) {
				child.setType(3); // file
				child.setName(fileName);
				String metadataPath = null;
				// The metadata file mirrors the file's truncated path under the metadata
				// directory. Owner and version are filled only when the read returns non-null, so
				// files without metadata show neither.
				if(personal)
					metadataPath = WebUtil.getPersonalMetadataDir(userId) + "/" + truncatedPath;
				else
					metadataPath = WebUtil.getGroupMetadataDir(groupId) + "/" + truncatedPath;
				
				DiskObject metadata = WebUtil.readFileMetadata(metadataPath);
				if(metadata != null)
				{
					child.setOwner(metadata.getOwner());
					child.setVersion(metadata.getVersion());
				}
				
				child.setSize(file.length());
				child.setLastModified(file.lastModified());
			} else {
				child.setName(fileName);
				child.setType(2); // folder
			}
			children.add(child);
		}
		
		Collections.sort(children, new Comparator<DiskObject>(){
			@Override
			public int compare(DiskObject o1, DiskObject o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
				}
			});

		return "success";
	}

	public String listSiteChildren() {
		getSiteChildren();
		return "success";
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	/**
	 * Lists a group directory whose file names carry a version and an owner that Util extracts;
	 * the displayed name and path have the version stripped. Membership is checked with the user's
	 * name and stored password. When the check fails or the group is missing, whatever children
	 * already held is returned, possibly null. Unlike listChildren, the result is not sorted.
	 */
	public List<DiskObject> getSiteChildren() {
		User user = (User) sessionMap.get("user");
		
		boolean hasPermission = false;
		try
		{
			hasPermission = groupDAO.isMember(groupId, user.getUserName(), user.getPassword());
		} 
		catch (DAOException de)
		{
			de.printStackTrace();
		}

		
		if(hasPermission)
		{
			Group group = null;
			try
			{
				group = groupDAO.getGroup(groupId);
			} catch (DAOException e1)
			{
				e1.printStackTrace();
			}
			if(group == null)
				return children;
			
			String baseDir = WebUtil.getGroupFullBaseDir(groupId);
			
			File parent = null;
			if (path != null)
				parent = new File(baseDir, path);
			else
				parent = new File(baseDir);
			
			children = new ArrayList<DiskObject>();				
			
			if(!isInside(baseDir, parent))
				return children;
			
			File files[] = parent.listFiles();
			if(files == null)
				return children;

			for(File file : files)
			{
				DiskObject child = new DiskObject();
				
				String fileName = file.getName();
				// Set for folders too; for files it is set again below with the same value.
				child.setVersion(Util.getVersion(fileName));
				
				String truncatedPath = WebUtil.getTruncatedGroupPath(groupId, file);
				int index = truncatedPath.lastIndexOf('/');
				String truncatedParent = null;
				String truncatedName = null;
				
				if (index != -1) // the object is inside a folder
				{
					truncatedParent = truncatedPath.substring(0, index + 1);
					truncatedName = Util.getFileNameWithoutVersion(truncatedPath.substring(index + 1));
					
				}
				else
					truncatedName = Util.getFileNameWithoutVersion(truncatedPath);
				
				if(truncatedParent != null)
					child.setPath(truncatedParent + truncatedName);
				else
					child.setPath(truncatedName);
				
				child.setGroupId(groupId);
				
				if(file.isFile())
				{
					child.setType(3); // file
					child.setVersion(Util.getVersion(fileName));
					child.setName(Util.getFileNameWithoutVersion(truncatedName));
					child.setOwner(Util.getOwner(fileName));
					
					child.setSize(file.length());
					child.setLastModified(file.lastModified());
				}
				else // folder
				{
					child.setName(fileName);
					child.setType(2); // folder
				}
				
				child.setGroupName(group.getName());
				children.add(child);
			}
		}
		
		return children;
	}
	public long getGroupId()
	{
		return groupId;
	}
	/**
	 * Writes groupId, so a siteId parameter selects the group.
	 */
	public void setSiteId(long siteId)
	{
		groupId = siteId;
	}
	public String deleteFile()
	{
		// The rectified path is appended to the base directory strings below by plain
		// concatenation, not by new File(parent, child).
		path = WebUtil.rectifyPath(path);
		
		User user = (User) sessionMap.get("user");
		Group group = null;
		long groupOwner = 0L;
		
		boolean personal = groupName == null || groupName.length() == 0;
		
		if(!personal)
		{		
			try
			{
				// Lookup errors are swallowed, so they produce the same "Invalid group" message as
				// non-membership.
				group = groupDAO.getGroupAndVerifyMember(groupName, user.getId());
			} catch (DAOException e) {
			}
			
			if(group == null)
			{
				httpServletRequest.setAttribute("message", "Invalid group");
				return "success";
			}
			groupId = group.getId();
			groupOwner = group.getOwnerId();
		}
		
		String fullBaseDir = null, fullHBaseDir = null, 
			fullMetadataDir = null, indexDir = null, hIndexDir = null;
		
		long userId = user.getId();
		if(personal)
		{
			fullBaseDir = WebUtil.getPersonalFullBaseDir(userId);
			fullMetadataDir = WebUtil.getPersonalMetadataDir(userId);
			fullHBaseDir = WebUtil.getPersonalFullHBaseDir(userId);
			indexDir = WebUtil.getPersonalIndexDir(userId);
			hIndexDir = WebUtil.getPersonalHIndexDir(userId);
		}
		else
		{
			fullBaseDir = WebUtil.getGroupFullBaseDir(groupId);
			fullMetadataDir = WebUtil.getGroupMetadataDir(groupId);
			fullHBaseDir = WebUtil.getGroupFullHBaseDir(groupId);
			indexDir = WebUtil.getGroupIndexDir(groupId);
			hIndexDir = WebUtil.getGroupHIndexDir(groupId);
		}
				
		String fullPath = fullBaseDir + path;
		String fullHPath = fullHBaseDir + path;
		String fullMetadataPath = fullMetadataDir + path;
		
		// All three derived paths must stay inside their own base, and any failure stops the
		// action before anything is deleted.
		if(!isInside(fullBaseDir, new File(fullPath)) 
				|| !isInside(fullHBaseDir, new File(fullHPath))
				|| !isInside(fullMetadataDir, new File(fullMetadataPath)))
		{
			httpServletRequest.setAttribute("message", "Invalid path");
			return "success";
		}
		
		// Group owner has the permission to delete all documents, including those with history files created 
		// by a second user.
		boolean permissionOK = personal || groupOwner == userId;
		// The finally block unlocks this lock and removes its entry for fullPath, so every return
		// inside the try, including the refusal below, releases it.
		ReentrantLock lock = fileLockMap.putIfAbsent(fullPath, new ReentrantLock());
		lock.lock();
		try
		{
			// A group member who is not the owner is refused if any history version of the file
			// names another owner. For example, if a.txt has versions by alice and bob, bob cannot
			// delete it.
			if (!permissionOK)
			{
				// Abort if there is at least one history version that is not created by the same user.
				
				File fullHPathFile = new File(fullHPath);
				fileName = fullHPathFile.getName();
				
				File parent = fullHPathFile.getParentFile();
				if(parent != null && parent.exists())
				{
					for (File file : parent.listFiles())
					{
						String name = file.getName();
						// endsWith is only a quick filter; the exact comparison of the
						// version-stripped name keeps "ba.txt" from counting as a version of
						// "a.txt".
						if (name.endsWith(fileName))
						{
							String nameWithoutVersion = Util.getFileNameWithoutVersion(name);
							if (nameWithoutVersion.equals(fileName))
							{
								String owner = Util.getOwner(name);
								if (!owner.equals(user.getUserName()))
								{
									httpServletRequest.setAttribute("message", "You cannot delete this file because "
											+ "one of the history files was created by another user.");
									return "success";
								}
							}
						}
					}
				}
			}
			
			// Deletion runs in order: the current file and its index entry, then its metadata,
			// then every history version with its history-index entry.
			File toBeDeleted = new File(fullPath);
			if(toBeDeleted.exists())
			{
				LuceneUtil.deleteDocument(indexDir, toBeDeleted);
				toBeDeleted.delete();
			}
			
			File metadata = new File(fullMetadataPath);
			if(metadata.exists())
				metadata.delete();
			
			File fullHPathFile = new File(fullHPath);
			fileName = fullHPathFile.getName();
			
			File parent = fullHPathFile.getParentFile();
			if(parent != null && parent.exists())
			{
				for (File file : parent.listFiles())
				{
					String name = file.getName();
					if (name.endsWith(fileName))
					{
						String nameWithoutVersion = Util.getFileNameWithoutVersion(name);
						if (nameWithoutVersion.equals(fileName))
						{
							LuceneUtil.deleteDocument(hIndexDir, file);
							file.delete();
						}
					}
				}
			}
		}
		finally
		{
			lock.unlock();
			fileLockMap.remove(fullPath, lock);
		}
		
		httpServletRequest.setAttribute("message", "OK");
		return "success";	
	}
	/**
	 * Removes one history version located by path and version. In personal space, only the
	 * isInside check applies. In a group, only the group owner or the owner encoded in the history
	 * file's name may delete it.
	 */
	public String deleteHistory()
	{
		User user = (User) sessionMap.get("user");
		boolean personal = (groupName == null || groupName.length() == 0);
		long userId = user.getId();
		String indexDir = null;
		if(personal)
		{
			File historyFile = WebUtil.getPersonalHistoryFile(userId, path, version);
			if(!isInside(WebUtil.getPersonalFullHBaseDir(userId), historyFile))
			{
				httpServletRequest.setAttribute("message", "Invalid path");
				return "success";
			}
			indexDir = WebUtil.getPersonalHIndexDir(userId);
			
			LuceneUtil.deleteDocument(indexDir, historyFile);
			historyFile.delete();
			httpServletRequest.setAttribute("message", "OK");
		}
		else
		{
			Group group = null;
			try {
				// A lookup error is swallowed and reported as an invalid group name.
				group = groupDAO.getGroup(groupName);
			} catch (DAOException e1) {}
			
			if(group == null)
			{
				httpServletRequest.setAttribute("message", "Invalid group name");
				return "success";
			}
			
			groupId = group.getId();
			File historyFile = WebUtil.getGroupHistoryFile(groupId, path, version);
			if(!isInside(WebUtil.getGroupFullHBaseDir(groupId), historyFile))
			{
				httpServletRequest.setAttribute("message", "Invalid path");
				return "success";
			}
			String documentOwner = Util.getOwner(historyFile.getName());
			long groupOwner = group.getOwnerId();
			if(groupOwner != userId && !documentOwner.equals(user.getUserName()))
			{
				httpServletRequest.setAttribute("message", 
						"Only the group owner or the document owner can delete a history file");
				
				return "success";
			}
				
			
			indexDir = WebUtil.getGroupHIndexDir(groupId);
			LuceneUtil.deleteDocument(indexDir, historyFile);
			historyFile.delete();

			httpServletRequest.setAttribute("message", "OK");
		}
		
		return "success";
	}
	
	/**
	 * Lists every history version of fileName in the history directory named by path, giving
	 * version, owner, size and modification time. It returns "error" only when permission fails. A
	 * group must be one the user belongs to, and userId must be non-zero.
	 */
	public String getHistory()
	{
		User user = (User) sessionMap.get("user");
		long userId = user.getId();
		
		boolean personal = (groupName == null || groupName.trim().length() == 0);

		boolean permissionOK = false;
		if (personal)
		{
			if (userId != 0L)
				permissionOK = true;
		} 
		else
		{
			Group group = null;
			try
			{
				group = groupDAO.getGroupAndVerifyMember(groupName, userId);
			} 
			catch (DAOException e1)
			{
			}

			if (group != null)
			{
				groupId = group.getId();

				if (userId != 0L && groupId != 0L)
					permissionOK = true;
			}
		}
		
		if(!permissionOK)
			return "error";
		
		path = WebUtil.rectifyPath(path);

		String fullBaseDir = null;
		if(personal)
			fullBaseDir = WebUtil.getPersonalFullHBaseDir(userId);
		else
			fullBaseDir = WebUtil.getGroupFullHBaseDir(groupId);
		
		File parent = null;
		if (path != null)
			parent = new File(fullBaseDir, path);
		else
			parent = new File(fullBaseDir);
		
		children = new ArrayList<DiskObject>();
		// An escaping path or a non-directory yields an empty list rather than an error.
		if(!isInside(fullBaseDir, parent) || parent.listFiles() == null)
			return "success";
		// Collect every history version of fileName in the directory
		for (File file : parent.listFiles()) {
			String name = file.getName();
			if (name.endsWith(fileName)) {
				String nameWithoutVersion = Util.getFileNameWithoutVersion(name);
				if (nameWithoutVersion.equals(fileName)) {
					long version = Util.getVersion(name);
					DiskObject diskObject = new DiskObject();
					diskObject.setType(3); // file
					diskObject.setVersion(version);
					diskObject.setName(fileName);
					diskObject.setOwner(Util.getOwner(name));
					diskObject.setSize(file.length());
					diskObject.setLastModified(file.lastModified());
					children.add(diskObject);
				}
			}
		}
		
		return "success";
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * An IOException counts as outside.
	 */
	private static boolean isInside(String baseDir, File file)
	{
		try
		{
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops a sibling that shares a prefix from passing: with base
			// "/data/u1", "/data/u10/x" is rejected because it does not start with "/data/u1/".
			// The base itself is accepted by equals.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Publishes the document counts of the user's personal current-file index and history index as
	 * the "profile" map. Group indexes are not counted.
	 */
	public String getProfile()
	{
		Map<String, String> profile = new HashMap<String, String>();

		User user = (User) sessionMap.get("user");
		long userId = user.getId();
		
		String indexDir = WebUtil.getPersonalIndexDir(userId);
		long documentIndexed = LuceneUtil.getDocumentCount(indexDir);
		
		String hIndexDir = WebUtil.getPersonalHIndexDir(userId);
		long hDocumentIndexed = LuceneUtil.getDocumentCount(hIndexDir);

		profile.put("Documents indexed", Long.toString(documentIndexed));
		profile.put("History documents indexed", Long.toString(hDocumentIndexed));
		
		httpServletRequest.setAttribute("profile", profile);
			
		return "success";
	}

	/**
	 * Checks run in order: the digest of oldPassword must equal the session user's stored
	 * password, then the new length must lie within the Constants bounds, then the confirmation
	 * must match. The first failure sets its message and stops.
	 */
	public String updatePassword()
	{
		User user = (User) sessionMap.get("user");
		if (!user.getPassword().equals(SecurityUtil.digestPassword(oldPassword)))
		{
			httpServletRequest.setAttribute("message", "Incorrect current password.");
			return "success";
		}

		if (password.length() < Constants.PASSWORD_MINIMUM_LENGTH || password.length() > Constants.PASSWORD_MAXIMUM_LENGTH)
		{
			httpServletRequest.setAttribute("message", "Password must contain 8 - 32 characters.");
			return "success";
		}
		
		if (!password.equals(confirmPassword))
		{
			httpServletRequest.setAttribute("message", "Please confirm the new password.");
			return "success";
		}

		// The session copy is updated only after the DAO update succeeds, so a failed update
		// leaves the session password unchanged.
		String digestedPassword = SecurityUtil.digestPassword(password);
		try
		{
			userDAO.updatePassword(user.getId(), digestedPassword);
			user.setPassword(digestedPassword);
			httpServletRequest.setAttribute("message", "Your password has been changed.");
		} catch (DAOException e)
		{
			httpServletRequest.setAttribute("message", "Error updating password.");
		}

		return "success";
	}
}
