/*
 * Struts action behind a per-user or per-group database tool that manages tables, their fields,
 * rows and forms. The framework injects the request, response, session and the DAO and executor
 * setters before an action method runs, and the session supplies the signed-in user. Every handler
 * except submitForm picks a database directory from siteId: 0 means the caller's personal
 * directory, anything else means the group directory, which is only used if the caller has
 * permission. The handler then calls DatabaseDAO and returns results through getters or the
 * request attribute "message". Every handler returns SUCCESS, so outcomes are told apart by the
 * message, not by the result name. submitForm finds the group from the host name instead and never
 * reads the session user.
 */
package action;

import com.opensymphony.xwork2.ActionSupport;

import dao.DAOException;
import dao.DatabaseDAO;
import dao.GroupDAO;
import dao.UserDAO;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import model.Form;
import model.FormField;
import model.Group;
import model.Table;
import model.TableField;
import model.TableStructure;
import model.User;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.apache.struts2.interceptor.SessionAware;

import util.U;
import util.WebUtil;

public class DatabaseAction extends ActionSupport implements
		ServletRequestAware, ServletResponseAware, SessionAware {

	private static final long serialVersionUID = 223999202L;

	private UserDAO userDAO;

	/**
	 * Group lookups, used both for permission checks and, in submitForm, for resolving a group by
	 * name.
	 */
	private GroupDAO siteDAO;

	private HttpServletRequest servletRequest;

	private HttpServletResponse servletResponse;

	/**
	 * Session attributes as handed over by the framework; the user is read from it once in
	 * setSession.
	 */
	private Map sessionMap;

	/**
	 * Signed-in user taken from the session key "user"; every handler except submitForm
	 * dereferences it, so they need a logged-in session.
	 */
	private User user;

	/**
	 * Request text whose meaning depends on the handler: a cell's new content in updateCell, a
	 * newline- and tab-separated field list in createTable.
	 */
	private String value;

	/**
	 * 0 selects the caller's personal database; any other value is a group id whose database
	 * requires membership permission.
	 */
	private long siteId;

	private DatabaseDAO databaseDAO;

	/**
	 * Runs background work such as database initialisation and recording the user's last page, so
	 * init can return before that work ends.
	 */
	private ExecutorService executorService;

	private List<Table> tables;

	private List<TableField> tableFields;

	/**
	 * Row data filled by retrieveRows, one string array per row.
	 */
	private List<String[]> rows;

	private String tableName;

	private int tableId;

	private String fieldName;

	private int rowId;

	private int fieldId;

	private List<Form> forms;

	private List<FormField> formFields;

	private String formName;

	private String fileName;

	private String path;

	/**
	 * Form definition text passed through unchanged to createForm and updateForm, and filled by
	 * retrieveFormProperties.
	 */
	private String properties;

	private TableStructure tableStructure;

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public List<FormField> getFormFields() {
		return formFields;
	}

	public void setFormFields(List<FormField> formFields) {
		this.formFields = formFields;
	}

	public List<Form> getForms() {
		return forms;
	}

	public void setForms(List<Form> forms) {
		this.forms = forms;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getRowId() {
		return rowId;
	}

	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

	public List<String[]> getRows() {
		return rows;
	}

	public void setRows(List<String[]> rows) {
		this.rows = rows;
	}

	public GroupDAO getSiteDAO() {
		return siteDAO;
	}

	public void setSiteDAO(GroupDAO siteDAO) {
		this.siteDAO = siteDAO;
	}

	public TableStructure getTableStructure() {
		return tableStructure;
	}

	public void setTableStructure(TableStructure tableStructure) {
		this.tableStructure = tableStructure;
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public void setTableFields(List<TableField> tableFields) {
		this.tableFields = tableFields;
	}

	public UserDAO getUserDAO() {
		return userDAO;
	}

	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	public int getTableId() {
		return tableId;
	}

	public void setTableId(int tableId) {
		this.tableId = tableId;
	}

	public List<Table> getTables() {
		return tables;
	}

	public void setTables(List<Table> tables) {
		this.tables = tables;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public DatabaseDAO getDatabaseDAO() {
		return databaseDAO;
	}

	public void setDatabaseDAO(DatabaseDAO databaseDAO) {
		this.databaseDAO = databaseDAO;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setServletRequest(HttpServletRequest servletRequest) {
		this.servletRequest = servletRequest;
	}

	/**
	 * Besides storing the response, adds a no-store/no-cache header so browsers refetch every
	 * database view instead of showing stale data.
	 */
	public void setServletResponse(HttpServletResponse servletResponse) {
		this.servletResponse = servletResponse;
		this.servletResponse.addHeader("Cache-Control",
				"no-store, no-cache, must-revalidate");
	}

	public void setSession(Map map) {
		this.sessionMap = map;
		// Caches the user here because the handlers read user directly rather than going back to
		// the session.
		this.user = (User) map.get("user");
	}

	public Map getSession() {
		return sessionMap;
	}

	/**
	 * Queues initialisation of the selected database on the executor and returns SUCCESS at once,
	 * without waiting for it. No permission check is made for a group siteId here.
	 */
	public String init() {
		U.p("databaseAction init. userId:" + user.getId());
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(user.getId());
		} else {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		}
		// The DAO call runs on the executor thread, so a DAOException is only printed there and
		// never reaches the caller.
		Runnable runnable = new Runnable() {
			public void run() {
				U.p("runnable.dbpath:" + dbPath);
				try {
					databaseDAO.init(dbPath);
				} catch (DAOException e) {
					e.printStackTrace();
				}
			}
		};
		executorService.submit(runnable);
		// Records "Database" as the user's last visited page, also handed to the executor.
		WebUtil.setUserLastPage(user.getId(), "Database", userDAO,
				executorService);
		return SUCCESS;
	}

	/**
	 * Builds a table from value, where each line is "name<TAB>type<TAB>description". For example,
	 * "age\t2\tYears" becomes a field named age with type 2. Lines without exactly three
	 * tab-separated tokens are dropped. A type that is 0 or not a number is also dropped.
	 */
	public String createTable() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			// No permission to the group: returns with no message, the same silent exit used by
			// the other handlers.
			return SUCCESS;
		}
		// The name is checked only after the permission branch, so a refused caller never sees
		// this message.
		if (!WebUtil.isAllowableString(tableName)) {
			servletRequest.setAttribute("message",
					"Table name may only contain letters and numbers.");
			return SUCCESS;
		}
		StringTokenizer tokenizer = new StringTokenizer(value, "\n");

		List<TableField> fields = new ArrayList<TableField>();
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			if (line.length() <= 0) {
				continue;
			}
			StringTokenizer tokenizer2 = new StringTokenizer(line, "\t");
			int tokenCount = tokenizer2.countTokens();
			if (tokenCount == 3) {
				TableField field = new TableField();
				field.setName(tokenizer2.nextToken());
				// Stays 0 when parsing fails, which folds non-numeric types into the skip below.
				int fieldType = 0;
				try {
					fieldType = Integer.parseInt(tokenizer2.nextToken());
				} catch (Exception e) {

				}
				if (fieldType == 0) {
					continue;
				} else {
					field.setType(fieldType);
				}
				field.setDescription(tokenizer2.nextToken());
				fields.add(field);
			}
		}
		try {
			// Fields are passed in input order; an empty list still reaches the DAO if no line was
			// valid.
			databaseDAO.createTable(dbPath, tableName, userId, fields);
			servletRequest.setAttribute("message", "OK");
		} catch (DAOException e) {
			e.printStackTrace();
			servletRequest.setAttribute("message", "Error creating the table.");
		}
		return SUCCESS;
	}

	public String retrieveTables() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		try {
			// On failure tables keeps its earlier value, normally null, and SUCCESS is still
			// returned.
			tables = databaseDAO.getTables(dbPath);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	public String retrieveForms() {
		U.p("retrieveForms. siteId:" + siteId);
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			U.p("no permisssion");
			return SUCCESS;
		}
		U.p("dbPath:" + dbPath);
		try {
			forms = databaseDAO.getForms(dbPath);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	public String retrieveTableFields() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		try {
			tableFields = databaseDAO.getTableFields(dbPath, tableName);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Loads every row of tableName for display; the lookup is by name, not by tableId.
	 */
	public String retrieveRows() {
		U.p("tab structure and cotnent. tableName:" + tableName);
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(user.getId());
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, user.getId())) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		try {
			rows = databaseDAO.getRows(dbPath, tableName);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	public String updateCell() {
		U.p("updateCell");
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(user.getId());
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, user.getId())) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		try {
			// Writes value into the column fieldName of the row rowId. No message is set either
			// way, so the caller gets the same response on success and on failure.
			databaseDAO.updateCell(dbPath, tableName, rowId, fieldName, value);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Deletes a table only if the caller owns it, even inside a group they may access. The DAO
	 * gets both tableId for the owner lookup and tableName for the delete.
	 */
	public String deleteTable() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		// A failed owner lookup leaves 0, which sends any non-zero user id into the refusal
		// branch.
		long tableOwnerId = 0;
		try {
			tableOwnerId = databaseDAO.getTableOwnerId(dbPath, tableId);
		} catch (DAOException e) {

		}
		if (tableOwnerId == userId) {
			try {
				databaseDAO.deleteTable(dbPath, tableId, tableName);

				servletRequest.setAttribute("message", "OK");
			} catch (DAOException e) {
				e.printStackTrace();
			}
		} else {
			servletRequest.setAttribute("message",
					"You are not allowed to delete this table.");
		}
		return SUCCESS;
	}

	public String deleteForm() {
		U.p("deleteForm. siteId:" + siteId + ", formName:" + formName);
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		// Same ownership rule as deleteTable, but keyed on formName.
		long formOwnerId = 0;
		try {
			formOwnerId = databaseDAO.getFormOwnerId(dbPath, formName);
		} catch (DAOException e) {

		}
		if (formOwnerId == userId) {
			try {
				databaseDAO.deleteForm(dbPath, formName);
				servletRequest.setAttribute("message", "OK");
			} catch (DAOException e) {
				e.printStackTrace();
			}
		} else {
			servletRequest.setAttribute("message",
					"You don't have permission to delete this form.");
		}
		return SUCCESS;
	}

	public String addRow() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		try {
			// The new row's id is returned to the page as the message, an Integer rather than
			// "OK". A DAO failure sets no message at all.
			int rowId = databaseDAO.addRow(dbPath, tableName);
			servletRequest.setAttribute("message", rowId);
		} catch (DAOException e) {

		}
		return SUCCESS;
	}

	public String deleteRow() {
		U.p("deleteRow. userId:");
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		try {
			U.p("deleteRow. tableName:" + tableName + ", rowId:" + rowId + ", site:" + siteId);
			databaseDAO.deleteRow(dbPath, tableName, rowId);
			servletRequest.setAttribute("message", "OK");
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return SUCCESS;
	}

	/**
	 * Creates a form bound to tableId, in three steps: check permission, check the name is
	 * allowed, reject a duplicate name.
	 */
	public String createForm() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		if (!WebUtil.isAllowableString(formName)) {
			servletRequest.setAttribute("message",
					"Form name may only contain letters and numbers.");
			return SUCCESS;
		}
		boolean formExists = false;
		try {
			// If the existence check throws, formExists stays false and creation is still
			// attempted.
			formExists = databaseDAO.formExists(dbPath, formName);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		if (formExists) {
			servletRequest
					.setAttribute("message",
							"Form name has been used. Please select a different name");
		} else {
			try {
				databaseDAO.createForm(dbPath, formName, userId, tableId,
						properties);
				servletRequest.setAttribute("message", "OK");
			} catch (DAOException e) {
				e.printStackTrace();
			}
		}
		return SUCCESS;
	}

	/**
	 * Mirror of createForm: the form must already exist, and only its properties are replaced.
	 */
	public String updateForm() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}

		if (!WebUtil.isAllowableString(formName)) {
			servletRequest.setAttribute("message",
					"Invalid form name.");
			return SUCCESS;
		}
		boolean formExists = false;
		try {
			formExists = databaseDAO.formExists(dbPath, formName);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		if (!formExists) {
			servletRequest
					.setAttribute("message",
							"Form does not exist. It may have been deleted.");
		} else {
			try {
				databaseDAO.updateForm(dbPath, formName, properties);
				servletRequest.setAttribute("message", "OK");
			} catch (DAOException e) {
				e.printStackTrace();
			}
		}
		return SUCCESS;
	}

	/**
	 * Public entry for submitted forms, keyed by host name, with no session user. For host "club."
	 * + DOMAIN the group name is "club". A request such as "...?12&a=x" targets table 12 and
	 * stores {a=x} as a new row. The host must end with "." + DOMAIN, the group must exist and the
	 * table id must be non-zero.
	 */
	public String submitForm() {
		U.p("submit form ================================");
		// has DOMAIN
		String serverName = servletRequest.getServerName();
		if (serverName.endsWith("." + WebUtil.DOMAIN)) {
			// get site name
			String siteName = serverName.substring(0, serverName.length()
					- WebUtil.DOMAIN.length() - 1);
			U.p("sitename:" + siteName);

			Map<String, String> map = new HashMap<String, String>();
			@SuppressWarnings("rawtypes")
			Enumeration enumeration = servletRequest.getParameterNames();
			// get table id
			String tableIdString = servletRequest.getQueryString();
			int targetTableId = 0;
			try {
				// The whole raw query string must be a number; anything else leaves 0, and then no
				// row is added.
				targetTableId = Integer.parseInt(tableIdString);
			} catch (Exception e) {
			}
			while (enumeration.hasMoreElements()) {
				String name = (String) enumeration.nextElement();
				// A bare query token such as "12" also appears as a parameter name with an empty
				// value, so it is skipped to keep it out of the row data.
				if (name.equals(tableIdString)) {
					continue;
				}
				String value = servletRequest.getParameter(name);
				map.put(name, value);
			}

			Group site = null;
			try {
				site = siteDAO.getGroup(siteName);
			} catch (DAOException e) {

			}
			if (site != null && targetTableId != 0) {
				// Overwrites the bound siteId with the group found from the host name, so any
				// siteId sent with the request is ignored.
				this.siteId = site.getId();
				U.p("siteId:" + siteId);
				String dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
				try {
					databaseDAO.addRow(dbPath, targetTableId, map);
				} catch (DAOException e) {
					e.printStackTrace();
				}
			}

		}

		// Always the same message, whether or not a row was stored.
		servletRequest.setAttribute("message", "submit form");
		return SUCCESS;
	}

	public String retrieveFormProperties() {
		long userId = user.getId();
		String dbPath;
		if (siteId == 0) {
			dbPath = WebUtil.getPersonalDatabaseDbDir(userId);
		} else if (WebUtil.hasPermissionToGroup(siteDAO, siteId, userId)) {
			dbPath = WebUtil.getGroupDatabaseDbDir(siteId);
		} else {
			return SUCCESS;
		}
		try {
			// On failure properties keeps whatever value was bound from the request, and that
			// value is echoed as the message.
			properties = databaseDAO.getFormProperties(dbPath, formName);
		} catch (DAOException e) {

		}
		servletRequest.setAttribute("message", properties);
		return SUCCESS;
	}

}
