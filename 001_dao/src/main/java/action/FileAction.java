/*
 * Implements a Struts2 action over two kinds of file space on disk: a user's personal space and
 * the shared space of a group. It lists, searches, downloads and views files and their history
 * versions, creates, renames, copies and deletes files and folders, and answers a sync query from
 * a client. Request parameters arrive through the setters. Each action method finds the user,
 * either from the session or from userName/password, and treats the request as personal or group
 * from groupName/groupId. It then joins the client path onto a base directory from WebUtil and
 * uses isWithin to reject any result that leaves that base. Methods that change files hold
 * per-path ReentrantLocks from the shared FileLockMap while they update the file tree, the history
 * tree, the Lucene indexes and the metadata tree together. Results reach the client through the
 * request attributes "message", "success" and "data", or as bytes streamed to the response.
 */
package action;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.Result;

import dao.DAOException;
import dao.DAOFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletResponse;

import model.DiskObject;
import model.Group;
import model.User;

import org.apache.struts2.dispatcher.StreamResult;
import org.apache.struts2.interceptor.ServletResponseAware;

import util.EmailUtil;
import util.FileLockMap;
import util.LuceneUtil;
import util.U;
import util.Util;
import util.WebUtil;

/**
 * Fields are both inputs filled by the framework's setters and outputs read by results, and
 * several methods overwrite inputs such as path, groupId and fileName in place, so the order of
 * steps within a method matters.
 */
public class FileAction extends BaseAction implements ServletResponseAware {
	
	private static final long serialVersionUID = 2349202L;
	
	private String email;
	
	private String password;
	
	private String path;
	
	private String keyword;
	
	private String groupName;

	private String newGroupName;
	
	private String userName;
	
	private String folderName;
	
	/**
	 * When true, download, getInputStream and search work on the history tree and history index
	 * instead of the current files.
	 */
	private boolean history;
	
	private HttpServletResponse httpServletResponse;
	
	/**
	 * Filled by list and search; it stays null when the user or directory cannot be resolved.
	 */
	private List<DiskObject> children;
	
	/**
	 * Filled by synchronize and listAllPersonalFiles, and reset to an empty list at the start of
	 * each, so a failed check returns an empty list, not a stale one.
	 */
	private List<String> fileVersions;
	
	/**
	 * The client's last known access time in milliseconds; synchronize returns versions only when
	 * the server's time is newer than this.
	 */
	private long remoteLastFileAccess;
	
	/**
	 * Zero means no group id was sent; download, renameFile, copyFile and getInputStream() fill it
	 * in from the group they resolve by name.
	 */
	private long groupId;
	
	/**
	 * Set by download and getInputStream() before getInputStream(long, boolean) reads it to open
	 * and lock the file.
	 */
	private String fullPath;
	
	/**
	 * Only used to pick a history file through WebUtil when history is true.
	 */
	private long version;
	
	/**
	 * Set by view only for html/htm and jpg/jpeg/gif/png; for any other extension it keeps
	 * whatever value it already had.
	 */
	private String contentType;
	
	private String newName;
	
	/* for renaming and copying files */
	private String parentDir;

	private String fileName;
	
	/**
	 * Shared map from full path to lock. Each changing method locks the value putIfAbsent returns
	 * for a path, and afterwards calls remove(path, lock) with that same lock.
	 */
	private FileLockMap fileLockMap;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getParentDir() {
		return parentDir;
	}

	public void setParentDir(String parentDir) {
		this.parentDir = parentDir;
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getNewGroupName() {
		return newGroupName;
	}

	public void setNewGroupName(String newGroupName) {
		this.newGroupName = newGroupName;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setFileLockMap(FileLockMap fileLockMap) {
		this.fileLockMap = fileLockMap;
	}

	@Override
	public void setServletResponse(HttpServletResponse servletResponse) {
		this.httpServletResponse = servletResponse;
		// The no-cache header is added as soon as the response is injected, so it covers every
		// answer of this action, including streamed files.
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

	public String email() {
		// A userId of 0 means the credentials did not match a user, and then nothing is sent.
		long userId = WebUtil.getUserId(userDAO, userName, password);
		if (userId != 0) {
			String base = WebUtil.getPersonalFullBaseDir(userId);
			// A path that resolves outside the user's base directory stops the mail, but the
			// method still returns SUCCESS, so the caller cannot tell the two cases apart.
			if (!isWithin(base, new File(base + path)))
				return SUCCESS;
			EmailUtil.emailFile("files@mail.example", base + path);
		}
		return SUCCESS;
	}

	public String synchronize() throws Exception {
		boolean personal = false;
		// An empty or missing groupName selects the caller's personal space.
		if (groupName == null || groupName.length() == 0) {
			personal = true;
		}
		fileVersions = new ArrayList<String>();
		
		User user = WebUtil.getUser(userDAO, userName, password);
		boolean permissionOK = false;
		long userId = 0;
		if (user != null)
			userId = user.getId();
		Group group = null;
		if (personal) {
			if (userId != 0) {
				permissionOK = true;
			}
		}
		else {
			// Looks up the group by name and checks membership with the same credentials; the
			// result is null when the caller is not a member.
			group = groupDAO.getGroupAndVerifyMember(groupName, userName, password);
			if (userId != 0 && group != null) {
				permissionOK = true;
			}
		}
		if (permissionOK) {
			long serverLastFileAccess = 0;
			long groupId = 0;
			if (personal) {
				// A user with no recorded access keeps serverLastFileAccess at 0, so no client
				// time above 0 gets any versions.
				Date lastAccess = user.getLastFileAccess();
				if (lastAccess != null)
					serverLastFileAccess = user.getLastFileAccess().getTime();
			}
			else {
				groupId = group.getId();
				serverLastFileAccess = group.getLastFileAccess().getTime();
			}

			System.out.println("remoteLastFileAccess:" + remoteLastFileAccess);
			System.out.println("serverLastFileAccess:" + serverLastFileAccess);

			// Versions are gathered only when the server is strictly newer; equal times leave
			// fileVersions empty.
			if (serverLastFileAccess > remoteLastFileAccess) {
				U.p("serverLastFileAccess > remoteLastFileAccess");
				String indexDir = null;
				int offset = 0;
				if (personal) {
					indexDir = WebUtil.getPersonalIndexDir(userId);
					// The offset is the length of the base directory path plus one for the
					// separator after it. For example, a base of "/data/u/7" gives 10, the
					// position just past "/data/u/7/" in a full file path.
					offset = 1 + new File(WebUtil.getPersonalFullBaseDir(userId)).getPath().length();
				}
				else {
					indexDir = WebUtil.getGroupIndexDir(groupId);
					offset = 1 + new File(WebUtil.getGroupFullBaseDir(groupId)).getPath().length();
				}
				fileVersions = LuceneUtil.getFileVersions(indexDir, remoteLastFileAccess, offset);
			}
			
			// The server time is sent whenever permission was granted, even when fileVersions
			// stays empty.
			this.httpServletResponse.addHeader(Util.HEADER_SERVER_LAST_FILE_ACCESS_TIME, Long.toString(serverLastFileAccess));
		}
		
		return SUCCESS;
	}
	
	public String listAllPersonalFiles() throws Exception {
		fileVersions = new ArrayList<String>();
		long userId = WebUtil.getUserId(this.userDAO, userName, password);
		if (userId != 0) {
			// This local shadows the field, so every call asks the personal index for versions
			// since time 0, whatever the client sent.
			long remoteLastFileAccess = 0;
			String indexDir = null;
			int offset = 0;
			indexDir = WebUtil.getPersonalIndexDir(userId);
			offset = 1 + new File(WebUtil.getPersonalFullBaseDir(userId)).getPath().length();
			fileVersions = LuceneUtil.getFileVersions(indexDir, remoteLastFileAccess, offset);
		}
		return SUCCESS;
	}
	
	public String list() {
		if (path == null)
			path = "";
		U.p("list. path:" + path);
		long userId = WebUtil.getUserId(this.userDAO, userName, password);
		if (userId != 0) {
			String baseDir = WebUtil.getPersonalFullBaseDir(userId);
			File parent = new File(baseDir, path);
			// listFiles returns null for a path that is not a directory, and a path outside the
			// base is also mapped to null. In both cases children stays null and the method still
			// returns SUCCESS.
			File[] childFiles = isWithin(baseDir, parent) ? parent.listFiles() : null;
			if (childFiles != null) {
				children = new ArrayList<DiskObject>();
				for (File child : childFiles) {
					DiskObject diskObject = new DiskObject();
					diskObject.setName(child.getName());
					U.p("name:" + child.getName());
					diskObject.setLastModified(child.lastModified());
					// Type 2 marks a directory and type 3 a regular file; only files get a size.
					if (child.isDirectory()) {
						// directory
						diskObject.setType(2);
						// hasChildren is set only for a directory with at least one entry, so an
						// empty or unreadable directory leaves it at its default.
						if (child.listFiles() != null && child.listFiles().length > 0) {
							diskObject.setHasChildren(true);
						}
					}
					else {
						// regular file
						diskObject.setType(3);
						diskObject.setSize(child.length());
					}
					children.add(diskObject);
				}
				return SUCCESS;
			}
			
			
		}
		return SUCCESS;
	}
	
	
	public String search() {
		// A missing keyword returns "failed" and runs no search.
		if (keyword == null)
			return "failed";
		// Relies on user already being set on this action; the method does not look it up.
		long userId = this.user.getId();
		String baseDir;
		// A groupId of 0 searches the personal index, and a userId of 0 then leaves children
		// unchanged.
		if (groupId == 0) {
			if (userId != 0) {
				baseDir = WebUtil.getPersonalFullBaseDir(userId);
				children = LuceneUtil.searchFiles(WebUtil.getPersonalIndexDir(userId), keyword, baseDir);
				if (history) {
					baseDir = WebUtil.getPersonalFullHBaseDir(userId);
					List<DiskObject> historyList = LuceneUtil.searchFiles(WebUtil.getPersonalHIndexDir(userId), keyword, baseDir);
					for (DiskObject diskObject : historyList) {
						diskObject.setHistory(true);
					}
					// History hits are flagged and appended after the current-file hits, so
					// current files come first in the list.
					children.addAll(historyList);
					return SUCCESS;
				}
			}
		}
		else {
			baseDir = WebUtil.getGroupFullBaseDir(groupId);
			children = LuceneUtil.searchFiles(WebUtil.getGroupIndexDir(groupId), keyword, baseDir);
			if (history) {
				baseDir = WebUtil.getGroupFullHBaseDir(groupId);
				List<DiskObject> historyList = LuceneUtil.searchFiles(WebUtil.getGroupHIndexDir(groupId), keyword, baseDir);
				for (DiskObject diskObject : historyList) {
					diskObject.setHistory(true);
				}
				children.addAll(historyList);
				return SUCCESS;
			}
		}
		return SUCCESS;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}


	public String getKeyword() {
		return keyword;
	}


	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}


	public boolean isHistory() {
		return history;
	}


	public void setHistory(boolean history) {
		this.history = history;
	}


	public List<String> getFileVersions() {
		return fileVersions;
	}


	public void setFileVersions(List<String> fileVersions) {
		this.fileVersions = fileVersions;
	}


	public long getRemoteLastFileAccess() {
		return remoteLastFileAccess;
	}


	public void setRemoteLastFileAccess(long remoteLastFileAccess) {
		this.remoteLastFileAccess = remoteLastFileAccess;
	}
	
	
	/**
	 * Set only by view; it makes download return SUCCESS before writing any body.
	 */
	private boolean isView = false;
	
	public String download() {
		U.p("FileAction.download");
		if (this.sessionMap != null) {
			// A session user takes precedence, and credentials are tried only when there is none.
			user = (User) sessionMap.get("user");
		}
		if (user == null) {
			user = WebUtil.getUser(this.userDAO, userName, password);
		}
		if (user == null)
			return ERROR;
		long userId = user.getId();
		
		boolean personal = (groupName == null || groupName.length() == 0);
		
		boolean permissionOK = false;
		if (personal) {
			if (userId != 0) {
				permissionOK = true;
			}
		}
		else {
			Group group = null;
			try {
				// A DAOException is swallowed and treated like "not a member", which leads to the
				// permission error.
				group = this.groupDAO.getGroupAndVerifyMember(groupName, userId);
			} catch (DAOException e) {
			}
			if (group != null) {
				// groupId is stored on the action so that later stream getters in the same request
				// use the resolved group.
				groupId = group.getId();
				if (userId != 0 && groupId != 0) {
					permissionOK = true;
				}
			}
		}
		if (!permissionOK) {
			this.httpServletRequest.setAttribute("message", "You don't have permission to view/download this file");
			return ERROR;
		}
		
		// The path is normalised before it is joined to a base directory and checked by isWithin.
		path = WebUtil.rectifyPath(path);
		
		String fullBaseDir = null;
		if (personal) {
			if (history)
				fullBaseDir = WebUtil.getPersonalFullHBaseDir(userId);
			else
				fullBaseDir = WebUtil.getPersonalFullBaseDir(userId);
		}
		else {
			if (history)
				fullBaseDir = WebUtil.getGroupFullHBaseDir(groupId);
			else
				fullBaseDir = WebUtil.getGroupFullBaseDir(groupId);
		}
		fullPath = fullBaseDir + path;
		U.p("fullpath:" + fullPath);
		// The containment check uses fullPath even in history mode, where the file opened below
		// comes from WebUtil using path and version.
		if (!isWithin(fullBaseDir, new File(fullPath)))
			return ERROR;
		
		File file = null;
		if (personal) {
			if (history)
				file = WebUtil.getPersonalHistoryFile(userId, path, version);
			else
				file = new File(fullPath);
		}
		else {
			if (history)
				file = WebUtil.getGroupHistoryFile(groupId, path, version);
			else
				file = new File(fullPath);
		}
		if (file == null)
			return ERROR;
		long fileSize = 0;
		fileSize = file.length();
		long maxDownBw = user.getMaximumDownBandwidth();
		long downBwUsed = user.getDownBandwidthUsed();
			
		// In view mode the extension picks the content type; for example "photo.PNG" gives "png"
		// and then "image/png". Returning SUCCESS hands streaming to the configured result.
		if (isView) {
			String ext = Util.getFileExtension(path).toLowerCase();
			if (ext.equals("html") || ext.equals("htm")) {
				this.contentType = "text/html";
			}
			else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("png")) {
				this.contentType = "image/" + ext;
			}
			return SUCCESS;
		}
		else {
			// In download mode the body is written here directly as an attachment named after the
			// file on disk.
			this.httpServletResponse.setContentType("application/octet-stream");
			this.httpServletResponse.addHeader("Content-Disposition",
			     "attachment; filename=" + file.getName());
		}


		// Copies in 1024-byte chunks until read returns -1 at end of stream.
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		
	    try {
	    	fis = new FileInputStream(file);
		    bis = new BufferedInputStream(fis);
	    	OutputStream os = this.httpServletResponse.getOutputStream();
	    	int i = bis.read(buffer);
	        while (i != -1) {
	        	os.write(buffer, 0, i);
	        	i = bis.read(buffer);
	        }
		}
	    catch (IOException ex) {
			System.out.println(ex.toString());
		}
	    finally {
	    	if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
				}
	    	if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
	    }
		// Returning null tells Struts not to render a result, because the response body has
		// already been written.
		return null;
	}
	
	public String view() {
		// isView must be set before download runs, since download checks it to choose between the
		// view branch and the attachment branch.
		isView = true;
		return download();
	}

	public String createFolder() throws Exception {
		// Forbidden characters are rejected first. Messages starting with "ERROR" are how the
		// client tells failures apart from success.
		if (WebUtil.containsForbiddenCharacters(folderName)) {
			String errorMessage = "ERRORFolder name must not contain the following characters: &%*:\\/<>|\"?";
			this.httpServletRequest.setAttribute("message", errorMessage);
			U.p("ERROR. contains forbidden characters");
			return INPUT;
		}
		String message = "success";
		if (path == null) {
			this.httpServletRequest.setAttribute("message", "ERRORpath null");
			return INPUT;
		}
		// Appends the new folder name; for example "/" with "docs" gives "/docs", and "/a" with
		// "docs" gives "/a/docs".
		if (path.equals("/"))
			path = "/" + folderName;
		else
			path = path + "/" + folderName;
		// Requires a session user; unlike download, there is no fallback to credentials here.
		user = (User) this.sessionMap.get("user");

		if (path.charAt(0) != '/')
			path = "/" + path;

		boolean personal = false;
		// The request is personal only when neither groupId nor groupName is given.
		if (groupId == 0 && (groupName == null || groupName.length() == 0)) {
			personal = true;
		}

		boolean permissionOK = false;
		long userId = user.getId();
		if (personal) {
			if (userId != 0) {
				permissionOK = true;
			}
		}
		else {
			// Group membership is checked by id with the session user's stored name and password.
			permissionOK = this.groupDAO.isMember(groupId, user.getUserName(), user.getPassword());
		}
		
		if (permissionOK) {
			String fullBaseDir = null;
			if (personal)
				fullBaseDir = WebUtil.getPersonalFullBaseDir(userId);
			else
				fullBaseDir = WebUtil.getGroupFullBaseDir(groupId);

			String fullPath = fullBaseDir + path;

			File dir = new File(fullPath);
			if (!isWithin(fullBaseDir, dir)) {
				message = "ERRORInvalid path";
			}
			else if (!dir.exists()) {
				try{
			        // mkdirs also creates missing parent folders. Only an exception sets the error
			        // message here.
			        dir.mkdirs();
			     } catch(Exception e){
			     	message = "ERRORFailed in creating a folder";
			        e.printStackTrace();
			     }
			}
			else {
				message = "ERRORFolder already exists";
			}
		}
		else {
			message = "ERRORYou do not have permission";
		}
		// On success the message carries the folder's new relative path, such as "/a/docs". The
		// method returns SUCCESS whether or not an error occurred, so the outcome is only in the
		// message.
		if (message.equals("success"))
			message = path;
		this.httpServletRequest.setAttribute("message", message);
		
		return SUCCESS;
	}
	
	public String renameFile() {
		if (WebUtil.containsForbiddenCharacters(newName)) {
			String message = "File name must not contain the following characters: &%*:\\/<>|\"?";
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			this.httpServletRequest.setAttribute("message", message);
			return ERROR;
		}
		boolean personal = isPersonal();
		String newPath = null;
		// Builds old and new paths from the parent folder; for example parentDir "/a", fileName
		// "x.txt" and newName "y.txt" give "/a/x.txt" and "/a/y.txt".
		parentDir = WebUtil.rectifyPath(parentDir);
		if (parentDir.equals("/")) {
			path = "/" + fileName;
			newPath = "/" + newName;
		}
		else {
			path = parentDir + "/" + fileName;
			newPath = parentDir + "/" + newName;
		}
		U.p("path:" + path);
		U.p("newPath:" + newPath);
		if (path == null) {
			this.httpServletRequest.setAttribute("message", "path null");
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			return INPUT;
		}
		path = WebUtil.rectifyPath(path);
		newPath = WebUtil.rectifyPath(newPath); 
		User user = (User) this.sessionMap.get("user");
		
		Group group = null;
		if (!personal) {
			try {
				// Without an id the group is resolved by name and groupId is filled in; with an
				// id, membership is checked by id. DAO errors leave group null.
				if (groupId == 0) {
					group = this.groupDAO.getGroupAndVerifyMember(groupName, user.getId());
					groupId = group != null ? group.getId() : 0;
				}
				else
					group = this.groupDAO.getGroupAndVerifyMember(groupId, user.getId());
			} catch (DAOException e) {
			}
			// An unknown group or a non-member returns SUCCESS with success=false, not ERROR.
			if (group == null) {
				this.httpServletRequest.setAttribute("success", Boolean.FALSE);
				this.httpServletRequest.setAttribute("message", "Invalid group");
				return SUCCESS;
			}
		}

		File newFileCandidate = null;
		if (personal) {
			newFileCandidate = new File(WebUtil.getPersonalFullBaseDir(user.getId()), newPath);
		}
		else {
			newFileCandidate = new File(WebUtil.getGroupFullBaseDir(group.getId()), newPath);
		}
		// The name check runs before any lock is taken, so a file created at newPath after this
		// check is not caught here.
		boolean nameUsed = newFileCandidate.exists();
		
		if (nameUsed) {
			String message = "Error! File name has been used";
			this.httpServletRequest.setAttribute("message", message);
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			return ERROR;
		}

		String fullBaseDir = null, fullHBaseDir = null, indexDir = null, hIndexDir = null;
		long userId = user.getId();
		if (personal) {
			fullBaseDir = WebUtil.getPersonalFullBaseDir(userId);
			fullHBaseDir = WebUtil.getPersonalFullHBaseDir(userId);
			indexDir = WebUtil.getPersonalIndexDir(userId);
			hIndexDir = WebUtil.getPersonalHIndexDir(userId);
		}
		else {
			fullBaseDir = WebUtil.getGroupFullBaseDir(groupId);
			fullHBaseDir = WebUtil.getGroupFullHBaseDir(groupId);
			indexDir = WebUtil.getGroupIndexDir(groupId);
			hIndexDir = WebUtil.getGroupHIndexDir(groupId);
		}

		String fullPath = fullBaseDir + path;
		String fullHPath = fullHBaseDir + path;
		String newFullPath = fullBaseDir + newPath;
		U.p("Fullpath:" + fullPath);
		U.p("new Fullpath:" + newFullPath);
		// Both the old and the new path must stay inside the same base directory.
		if (!isWithin(fullBaseDir, new File(fullPath)) || !isWithin(fullBaseDir, new File(newFullPath))) {
			this.httpServletRequest.setAttribute("message", "Invalid path");
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			return ERROR;
		}
		
		// Locks the old path and then the new path; the finally block releases them in the same
		// order and drops their map entries.
		ReentrantLock lock = this.fileLockMap.putIfAbsent(fullPath, new ReentrantLock());
		lock.lock();		
		ReentrantLock lockForNewFile = this.fileLockMap.putIfAbsent(newFullPath, new ReentrantLock());
		lockForNewFile.lock();

		try {
			File fileToBeRenamed = new File(fullPath);
			File newFile = new File(newFullPath);
			LuceneUtil.getTag(indexDir, fileToBeRenamed);

			// If the rename fails, ERROR is returned, and the finally block still releases both
			// locks.
			if (!fileToBeRenamed.renameTo(newFile)) {
				this.httpServletRequest.setAttribute("message", "Error! File could not be renamed");
				this.httpServletRequest.setAttribute("success", Boolean.FALSE);
				return ERROR;
			}
			
			//lucene: rename, hence delete the old name and add the new name
			try {
				// Index errors are only printed, so the renamed file stays renamed even if its
				// index entry was not moved.
				LuceneUtil.updatePath(indexDir, fileToBeRenamed, newFile);
			} catch (Exception e) {
				e.printStackTrace();
			}

			/* update the names of all versions of the filename */
			File fullHPathFile = new File(fullHPath);
			// fileName is reset to the last segment of the history path, which is the old file
			// name; it is later returned as oldFileName.
			fileName = fullHPathFile.getName();
			File parent = fullHPathFile.getParentFile();
			U.p("parent of history path file:" + parent.getAbsolutePath());
			if (parent != null && parent.exists()) {
				for (File file : parent.listFiles()) {
					String name = file.getName();
					U.p("childName:" + name);
					// endsWith is a quick filter; a file is renamed only when stripping its
					// version gives exactly the old name.
					if (name.endsWith(fileName)) {   // prevent from checking unrelated files
						String nameWithoutVersion = Util.getFileNameWithoutVersion(name);
						if (nameWithoutVersion.equals(fileName)) {
							U.p("delete history file " + file.getAbsolutePath());
							String absolutePath = file.getAbsolutePath();
							// Because name ends with fileName, cutting that length off the
							// absolute path keeps the folder and any version part before the name.
							// Appending the new name then gives the matching versioned name for
							// the renamed file.
							String absolutePathWithoutFileName = absolutePath.substring(0, absolutePath.length()
									- nameWithoutVersion.length());
							System.out.println("absolutePath W/o filename:" + absolutePathWithoutFileName);
							File newHistoryFile = new File(absolutePathWithoutFileName + newFile.getName());
							System.out.println("newHistoryFile:" + newHistoryFile.getAbsolutePath());
							file.renameTo(newHistoryFile);
							
							/* lucene */
							try {
								LuceneUtil.updatePath(hIndexDir, file, newHistoryFile);
							} catch (Exception e) {
								System.out.println("error:" + e.getMessage());
							}
						}
					}
				}
			}
			
			/* rename metadata */
			File metadataFile = null, newMetadataFile = null;
			// The metadata file is moved along the same relative paths; when none exists this step
			// is skipped.
			if (personal) {
				metadataFile = new File(WebUtil.getPersonalMetadataDir(userId), path);
				newMetadataFile = new File(WebUtil.getPersonalMetadataDir(userId), newPath);
			}
			else {
				metadataFile = new File(WebUtil.getGroupMetadataDir(groupId), path);
				newMetadataFile = new File(WebUtil.getGroupMetadataDir(groupId), newPath);
			}
			U.p("metadataFile:" + metadataFile.getAbsolutePath());
			U.p("newMetadataFile:" + newMetadataFile.getAbsolutePath());
			if (metadataFile != null && metadataFile.exists()) {
				metadataFile.renameTo(newMetadataFile);
			}
		}
		finally {
			lock.unlock();
			this.fileLockMap.remove(fullPath, lock);
			lockForNewFile.unlock();
			this.fileLockMap.remove(newFullPath, lockForNewFile);
		}
		
		this.httpServletRequest.setAttribute("message", "OK");
		this.httpServletRequest.setAttribute("success", Boolean.TRUE);
		// oldFileName and newFileName let the client update its listing without reloading it.
		Map<String, String> data = new HashMap<String, String>();
		data.put("oldFileName", fileName);
		data.put("newFileName", newName);
		this.httpServletRequest.setAttribute("data", data);
		return SUCCESS;
	}
	
	public String copyFile() {
		if (WebUtil.containsForbiddenCharacters(newName)) {
			String message = "File name must not contain the following characters: &%*:\\/<>|\"?";
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			this.httpServletRequest.setAttribute("message", message);
			return ERROR;
		}
		
		Group newGroup = null;
		// A target group named in newGroupName must have the session's user as a member, or ERROR
		// is returned. A DAOException is only printed and leaves newGroup null.
		if (this.newGroupName != null && this.newGroupName.length() > 0) {
			try {
				this.groupDAO = DAOFactory.getGroupDAO();
				// Uses the user already set on the action, while the source check below uses the
				// session user.
				newGroup = this.groupDAO.getGroupAndVerifyMember(newGroupName, this.user.getId());
				if (newGroup == null) {
					String message = "You don't have permission to copy files to the target group";
					this.httpServletRequest.setAttribute("success", Boolean.FALSE);
					this.httpServletRequest.setAttribute("message", message);
					return ERROR;
				}
			} catch (DAOException e) {
				e.printStackTrace();
			}
		}
		
		boolean personal = isPersonal();
		String newPath = null;
		parentDir = WebUtil.rectifyPath(parentDir);
		if (parentDir.equals("/")) {
			path = "/" + fileName;
			newPath = "/" + newName;
		}
		else {
			path = parentDir + "/" + fileName;
			newPath = parentDir + "/" + newName;
		}
		
		if (path == null) {
			this.httpServletRequest.setAttribute("message", "path null");
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			return INPUT;
		}
		path = WebUtil.rectifyPath(path);
		newPath = WebUtil.rectifyPath(newPath); 
		User user = (User) this.sessionMap.get("user");
		
		Group group = null;
		if (!personal) {
			try {
				if (groupId == 0) {
					group = this.groupDAO.getGroupAndVerifyMember(groupName, user.getId());
					groupId = group != null ? group.getId() : 0;
				}
				else
					group = this.groupDAO.getGroupAndVerifyMember(groupId, user.getId());
			} catch (DAOException e) {
			}
			if (group == null) {
				this.httpServletRequest.setAttribute("success", Boolean.FALSE);
				this.httpServletRequest.setAttribute("message", "Invalid group");
				return SUCCESS;
			}
		}

		String targetIndexDir = null, fullBaseDir = null, fullTargetDir = null;
		long userId = user.getId();
		if (personal) {
			fullBaseDir = WebUtil.getPersonalFullBaseDir(userId);
		}
		else {
			fullBaseDir = WebUtil.getGroupFullBaseDir(groupId);
		}

		String fullPath = fullBaseDir + path;
		if (this.newGroupName != null && this.newGroupName.length() != 0) {
			// The target is the source group when newGroupName matches its name, otherwise the
			// verified newGroup. With no newGroupName the copy stays in the source space.
			if (group != null && this.newGroupName.equals(group.getName())) {
				targetIndexDir = WebUtil.getGroupIndexDir(group.getId());
				fullTargetDir = WebUtil.getGroupFullBaseDir(group.getId());
			}
			else {
				targetIndexDir = WebUtil.getGroupIndexDir(newGroup.getId());
				fullTargetDir = WebUtil.getGroupFullBaseDir(newGroup.getId());
			}
		}
		else {
			targetIndexDir = personal ? WebUtil.getPersonalIndexDir(userId) : WebUtil.getGroupIndexDir(groupId);
			fullTargetDir = fullBaseDir;
		}
		String newFullPath = fullTargetDir + newPath;
		// The source is checked against its own base and the target against the target base,
		// because a copy may cross spaces.
		if (!isWithin(fullBaseDir, new File(fullPath)) || !isWithin(fullTargetDir, new File(newFullPath))) {
			this.httpServletRequest.setAttribute("message", "Invalid path");
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			return ERROR;
		}
		// The copy is refused if anything already exists at the target path.
		boolean nameUsed = new File(newFullPath).exists();
		
		if (nameUsed) {
			String message = "Error! File name has been used";
			this.httpServletRequest.setAttribute("message", message);
			this.httpServletRequest.setAttribute("success", Boolean.FALSE);
			return ERROR;
		}
		
		// Same lock order as renameFile: source path first, then target path.
		ReentrantLock lock = this.fileLockMap.putIfAbsent(fullPath, new ReentrantLock());
		lock.lock();		
		ReentrantLock lockForNewFile = this.fileLockMap.putIfAbsent(newFullPath, new ReentrantLock());
		lockForNewFile.lock();

		try {
			File newFile = new File(newFullPath);
			
			try {
				// A failed copy returns ERROR; the finally block still releases both locks.
				Util.copyFile(fullPath, newFullPath);
			} catch (IOException e) {
				e.printStackTrace();
				this.httpServletRequest.setAttribute("message", "Error! File could not be copied");
				this.httpServletRequest.setAttribute("success", Boolean.FALSE);
				return ERROR;
			}
			DiskObject diskObject = new DiskObject();
			// The copy is indexed into the target space's index with an empty tag; indexing errors
			// are only printed.
			diskObject.setTag("");
			try {
				LuceneUtil.indexDocument(targetIndexDir, newFile, diskObject, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// insert metadata
			String newMetadataPath = null;
			// Metadata for the copy goes under the target space's metadata tree and is recorded as
			// version 1 by the session user.
			if (newGroupName != null && newGroupName.length() > 0) {
				newMetadataPath = WebUtil.getGroupMetadataDir(newGroup.getId()) + newPath;
			}
			else if (personal) {
				newMetadataPath = WebUtil.getPersonalMetadataDir(user.getId()) + newPath;
			}
			else {
				newMetadataPath = WebUtil.getGroupMetadataDir(groupId) + newPath;
			}
			long version = 1;
			WebUtil.saveFileMetadata(newMetadataPath, user.getUserName(), version, "a");

		} finally {
			lock.unlock();
			this.fileLockMap.remove(fullPath, lock);
			lockForNewFile.unlock();
			this.fileLockMap.remove(newFullPath, lockForNewFile);
		}
		
		this.httpServletRequest.setAttribute("message", "OK");
		this.httpServletRequest.setAttribute("success", Boolean.TRUE);
		Map<String, String> data = new HashMap<String, String>();
		data.put("oldFileName", fileName);
		data.put("newFileName", newName);
		this.httpServletRequest.setAttribute("data", data);
		return SUCCESS;
	}

	public String renameFolder() throws Exception {
		if (WebUtil.containsForbiddenCharacters(newName)) {
			this.httpServletRequest.setAttribute("message", "ERRORFolder name must not contain the following characters: &%*:\\/<>|\"?");
			return INPUT;
		}
		if (path == null || newName == null || newName.length() == 0) {
			this.httpServletRequest.setAttribute("message", "ERRORpath null");
			return INPUT;
		}
		// The path is normalised first so that a root given in any form is caught by the check
		// below.
		path = WebUtil.rectifyPath(path);
		if (path.equals("/")) {
			this.httpServletRequest.setAttribute("message", "ERRORCannot rename a root");
			return INPUT;
		}
		// Replaces only the last segment; for example "/a/b" with newName "c" gives "/a/c".
		String newPath = path.substring(0, path.lastIndexOf('/') + 1) + newName;
		user = (User) this.sessionMap.get("user");
		long userId = user.getId();
		boolean personal = isPersonal();
		// Personal requests need no further check; group requests require membership by id.
		boolean permissionOK = personal || this.groupDAO.isMember(groupId, user.getUserName(), user.getPassword());
		String message;
		if (permissionOK) {
			String fullBaseDir = personal ? WebUtil.getPersonalFullBaseDir(userId) : WebUtil.getGroupFullBaseDir(groupId);
			String fullPath = fullBaseDir + path;
			File dir = new File(fullPath);
			File newDir = new File(fullBaseDir + newPath);
			// The source must exist as a directory, and both the old and new paths must stay
			// inside the base.
			if (!isWithin(fullBaseDir, dir) || !isWithin(fullBaseDir, newDir) || !dir.isDirectory()) {
				message = "ERRORInvalid path";
			}
			else if (newDir.exists()) {
				message = "ERRORFolder already exists";
			}
			else {
				// Only the source folder's path is locked while the three trees are renamed.
				ReentrantLock lock = this.fileLockMap.putIfAbsent(fullPath, new ReentrantLock());
				lock.lock();
				try {
					// The current tree is renamed with its index, the history tree with the
					// history index, and the metadata tree with no index.
					if (personal) {
						renameFolderTree(fullBaseDir, path, newPath, WebUtil.getPersonalIndexDir(userId));
						renameFolderTree(WebUtil.getPersonalFullHBaseDir(userId), path, newPath, WebUtil.getPersonalHIndexDir(userId));
						renameFolderTree(WebUtil.getPersonalMetadataDir(userId), path, newPath, null);
					}
					else {
						renameFolderTree(fullBaseDir, path, newPath, WebUtil.getGroupIndexDir(groupId));
						renameFolderTree(WebUtil.getGroupFullHBaseDir(groupId), path, newPath, WebUtil.getGroupHIndexDir(groupId));
						renameFolderTree(WebUtil.getGroupMetadataDir(groupId), path, newPath, null);
					}
				}
				finally {
					lock.unlock();
					this.fileLockMap.remove(fullPath, lock);
				}
				message = newPath;
			}
		}
		else {
			message = "ERRORYou do not have permission";
		}
		this.httpServletRequest.setAttribute("message", message);
		return SUCCESS;
	}

	/**
	 * Renames the folder path to newPath under baseDir, where it exists, and moves the index
	 * entries of the files under it to their new paths.
	 */
	private static void renameFolderTree(String baseDir, String path, String newPath, String indexDir) {
		File dir = new File(baseDir + path);
		File newDir = new File(baseDir + newPath);
		// A tree that does not exist is skipped. Index paths are updated only after a successful
		// rename and only when an index is given.
		if (dir.exists() && dir.renameTo(newDir) && indexDir != null) {
			updateIndexPaths(indexDir, dir, newDir);
		}
	}

	private static void updateIndexPaths(String indexDir, File dir, File newDir) {
		// Walks the renamed tree, because the old one no longer exists. Each entry's old
		// counterpart is rebuilt by name under the old folder; for example new /b/c/x.txt maps to
		// old /b/a/x.txt.
		for (File child : newDir.listFiles()) {
			File oldChild = new File(dir, child.getName());
			if (child.isDirectory())
				updateIndexPaths(indexDir, oldChild, child);
			else
				LuceneUtil.updatePath(indexDir, oldChild, child);
		}
	}
	
	public String deleteFolder() throws Exception {
		String message = "success";
		if (path == null) {
			this.httpServletRequest.setAttribute("message", "path null");
			return INPUT;
		}
		// Both "" and "/" mean the base directory, which may not be deleted.
		if (path.equals("") || path.equals("/")) {
			this.httpServletRequest.setAttribute("message", "Cannot delete a root");
			return INPUT;
		}
		user = (User) this.sessionMap.get("user");

		if (path.charAt(0) != '/')
			path = "/" + path;

		boolean personal = false;
		if (groupId == 0 && (groupName == null || groupName.length() == 0)) {
			personal = true;
		}

		boolean permissionOK = false;
		long userId = user.getId();
		if (personal) {
			if (userId != 0) {
				permissionOK = true;
			}
		}
		else {
			permissionOK = this.groupDAO.isMember(groupId, user.getUserName(), user.getPassword());
		}
		
		if (permissionOK) {
			String fullBaseDir = null;
			if (personal)
				fullBaseDir = WebUtil.getPersonalFullBaseDir(userId);
			else
				fullBaseDir = WebUtil.getGroupFullBaseDir(groupId);

			String fullPath = fullBaseDir + path;
			U.p("FileAction. fullPath to delete: " + fullPath);
			File dir = new File(fullPath);
			// A path outside the base is refused before the folder is touched.
			if (!isWithin(fullBaseDir, dir)) {
				message = "Invalid path";
			}
			else if (dir.exists()) {
				// Only empty folders are deleted. A folder that does not exist leaves the message
				// "success", which is then reported as "OK".
				if(dir.list().length > 0) {
					message = "Folder not empty";
				}
				else {
					U.p("Deleting " + fullPath);
					dir.delete();
				}
			}
		}
		else {
			message = "You do not have permission";
		}
		if (message.equals("success"))
			message = "OK";
		this.httpServletRequest.setAttribute("message", message);
		
		return SUCCESS;
	}


	public InputStream getInputStream(long userId, boolean isWeb) throws Exception {
		U.p("FileAction.getInputStream()");
		boolean personal = (groupName == null || groupName.length() == 0);

		// The caller must have set fullPath and path already. The lock is held only while the file
		// is opened; reading the returned stream happens after it is released.
		ReentrantLock lock = this.fileLockMap.putIfAbsent(fullPath, new ReentrantLock());
		lock.lock();
		
		FileInputStream stream;
		try {
			File file = null;
			if (personal) {
				if (history)
					file = WebUtil.getPersonalHistoryFile(userId, path, version);
				else
					file = new File(fullPath);
			}
			else {
				if (history)
					file = WebUtil.getGroupHistoryFile(groupId, path, version);
				else
					file = new File(fullPath);
			}
			long fileSize = 0;
			if (file == null) {
				return null;
			}
			fileSize = file.length();

            // Content length is set only when the pending result is a StreamResult, and the size
            // is cast to int.
            Result result = ActionContext.getContext().getActionInvocation().getResult();
            if (result != null && result instanceof StreamResult) {
                httpServletResponse.setContentLength((int) fileSize);
            }
            
            
            // Web downloads get an attachment name with the version removed, except in view mode.
            // Client downloads get the stored name in a "fileName" header.
            if (isWeb) {
				if (!isView) {
                    httpServletResponse.setContentType("application/octet-stream");
					/* download a version of file */
                    this.httpServletResponse.addHeader("Content-Disposition",
		    		     "attachment; filename=\"" + Util.getFileNameWithoutVersion(file.getName()) + "\"");
				}
            }
            else  {
            	this.httpServletResponse.addHeader("fileName", file.getName());
		    }

			
			// Download bandwidth is charged by file size before the stream is opened, so a failed
			// open still counts. DAO errors are ignored.
			user.setDownBandwidthUsed(user.getDownBandwidthUsed() + fileSize);
			try{
				U.p("increment down bw by " + fileSize);
				userDAO.incrementDownBandwidthUsage(user.getId(), fileSize);
			}
			catch (DAOException e) {
			}
			try {
				stream = new FileInputStream(file);
			} catch (IOException e) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			U.p("Unlocking (when downloading) for " + fullPath + " at " + new Date());
			lock.unlock();
			this.fileLockMap.remove(fullPath, lock);
		}
		return stream;
	}
	
	public InputStream getInputStream() throws Exception {
		// Client path: authenticates by credentials and updates the billing date before resolving
		// any file.
		user = WebUtil.getUser(userDAO, userName, password);
		long userId = 0;
		if (user != null) { 
			userId = user.getId();
			WebUtil.updateBillingDate(user, userDAO);
			path = WebUtil.rectifyPath(path);
			String fullBaseDir = WebUtil.getPersonalFullBaseDir(userId);
			// A groupName switches the base to that group's directory, and a non-member gets null.
			if (groupName != null && groupName.length() != 0) {
				Group group = this.groupDAO.getGroupAndVerifyMember(groupName, userId);
				if (group == null)
					return null;
				groupId = group.getId();
				fullBaseDir = WebUtil.getGroupFullBaseDir(groupId);
			}
			fullPath = fullBaseDir + path;
			// Returns null for a path outside the chosen base, before anything is locked or
			// opened.
			if (!isWithin(fullBaseDir, new File(fullPath)))
				return null;
			boolean isWeb = false;
			return getInputStream(userId, isWeb);
		}
		return null;
	}
	
	public InputStream getWebInputStream() throws Exception {
		U.p("getWebInputStream");
		// user and fullPath must already be set on this action; download sets both before its view
		// branch returns.
		long userId = user.getId();
		boolean isWeb = true;
		return getInputStream(userId, isWeb);
	}
	
	public String downloadPersonalMappings() {
	
		return SUCCESS;
	}
	
	public String downloadLatestClient() {
		
		return SUCCESS;
	}
	
	/**
	 * The settings file is picked by the id resolved from credentials. Content length is set only
	 * for a StreamResult, and null is returned when there is no file or it cannot be opened.
	 */
	public InputStream getPersonalMappingsInputStream() throws Exception {
        long userId = WebUtil.getUserId(userDAO, userName, password);
        File file = WebUtil.getSettingsFile(userId);
        if (file != null) { 
            // set content length
            Result result = ActionContext.getContext().getActionInvocation().getResult();
            if (result != null && result instanceof StreamResult) {
                httpServletResponse.setContentLength((int) file.length());
            }
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
	
	/**
	 * Same stream pattern as the settings file, using the client file that WebUtil returns.
	 */
	public InputStream getLatestClientInputStream() throws Exception {
        long userId = WebUtil.getUserId(userDAO, userName, password);
        File file = WebUtil.getCollatooClient();
        if (file != null) { 
            // set content length
            Result result = ActionContext.getContext().getActionInvocation().getResult();
            if (result != null && result instanceof StreamResult) {
                httpServletResponse.setContentLength((int) file.length());
            }
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	
	public String viewHistory() {
		// Sets history before delegating, so version selects which stored copy is shown.
		history = true;
		return view();
	}

	public String downloadHistory() {
		// Same as viewHistory, but the file is sent as an attachment.
		history = true;
		return download();
	}
	
	private static boolean isWithin(String baseDir, File file) {
		try {
			// Both paths are made absolute and normalised, and Path.startsWith compares whole name
			// elements. So "/data/u/7" does not contain "/data/u/70/x", and "/data/u/7/../8/x"
			// becomes "/data/u/8/x" and is rejected. A path the platform cannot parse is treated
			// as outside.
			Path base = new File(baseDir).toPath().toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	private boolean isPersonal() {
		// A request is personal only when neither a groupId nor a groupName was sent; a nonzero
		// groupId with an empty name counts as a group request.
		if (groupId == 0 && (groupName == null || groupName.length() == 0)) {
			return true;
		}
		else
			return false;
	}

}
