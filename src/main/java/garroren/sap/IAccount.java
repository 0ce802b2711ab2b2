/*
 * Acts as the servlet-side client for a single sign-on service. Each public method reads the
 * TrusDataID and TrusDataTicket pair from request parameters or cookies, sends an HTTPS GET to the
 * configured AAAAServer, or redirects to it or to the LoginServer, and then returns a result,
 * redirects the browser or writes a message. An instance wraps one request/response pair, so it is
 * built per request. SetManager must be called first, because the other methods build their URLs
 * from its fields. A successful login check parses the server reply into a UserBean that
 * getUserBean returns.
 */
package garroren.sap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IAccount {
	/**
	 * Set only by setUserBean after a login check gets HTTP 200; null until then.
	 */
	private UserBean userbean;
	private String AAAAServer;
	private String LoginServer;
	private String ApplyID;
	private String ApplyKey;
	private String WorkPath;
	private HttpServletRequest request;
	private HttpServletResponse response;

	public IAccount(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	/**
	 * Stores the server hosts and application credentials. It must run before any login, logout,
	 * authorize or audit call, since those build their URLs from these fields.
	 */
	public void SetManager(String AAAAServer, String LoginServer, String ApplyID, String ApplyKey, String WorkPath) {
		this.AAAAServer = AAAAServer;
		this.ApplyID = ApplyID;
		this.ApplyKey = ApplyKey;
		this.LoginServer = LoginServer;
		this.WorkPath = WorkPath;

	}

	/**
	 * 采用基本登录模式登录系统，使用身份网IC卡认证模式。
	 * 
	 * @return boolean 登录验证
	 * @throws Exception
	 */
	public boolean CheckCertLogin() throws Exception {
		// Ticket parameters arrive when the login server sends the browser back. They are saved as
		// cookies and the browser is redirected to the same URL without its query, so the method
		// ends with false. The caller should stop there and let the next request validate from the
		// cookies.
		String TrusDataID = request.getParameter("TrusDataID");
		String TrusDataTicket = request.getParameter("TrusDataTicket");

		
		
		if (TrusDataID != null && TrusDataTicket != null) {

			Cookie cTrusDataID = new Cookie("TrusDataID", TrusDataID);
			Cookie cTrusDataTicket = new Cookie("TrusDataTicket", TrusDataTicket);
			response.addCookie(cTrusDataID);
			response.addCookie(cTrusDataTicket);
			response.sendRedirect(this.getUrlNow(false));
		} else {
		
			// Without parameters, the pair comes from cookies. A request with no cookies at all
			// skips the check and is sent to the IC-card login page at the end of this branch.
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					Cookie c = cookies[i];
					if ("TrusDataID".equals(c.getName())) {
						TrusDataID = c.getValue();
					} else if ("TrusDataTicket".equals(c.getName())) {
						TrusDataTicket = c.getValue();
					}
				}
				// The summary is Tools.EncoderByMd5 applied to the ticket followed by ApplyKey, so
				// the ticket itself is never put in the URL. If a cookie is absent, String.valueOf
				// and encodeParam turn the null into the text null.
				String urltemp = new StringBuffer("https://").append(this.AAAAServer)
						.append("/login.aaaauth?operation=sso&trusdataid=").append(encodeParam(TrusDataID)).append("&appid=").append(this.ApplyID)
						.append("&summary=")
						.append(Tools.EncoderByMd5(new StringBuffer(String.valueOf(TrusDataTicket)).append(this.ApplyKey).toString()))
						.toString();

				URL url = new URL(urltemp);

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				int statusCode = connection.getResponseCode();

				// Only the first line of the body is read; it carries the ampersand-separated user
				// fields that setUserBean parses.
				if (statusCode == HttpURLConnection.HTTP_OK) {
					BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String rs = input.readLine();
					input.close();
					
					setUserBean(rs);
					return true;
				}
				// A 401 sends the browser to the IC-card login page. The current URL, query
				// included, is passed through Tools.getBASE64 so that the login server can send
				// the user back here.
				if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					String urls = new StringBuffer("https://").append(this.LoginServer)
							.append("/login.aaaauth?operation=ic_auth&appid=").append(this.ApplyID).append("&url=")
							.append(Tools.getBASE64(getUrlNow(true)))
							.toString();
				
					response.sendRedirect(urls);
					return false;
				}
				// A 403 or 404 writes a message to the response and returns false without
				// redirecting. Any other status falls through to the generic failure message.
				if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
					response.getWriter().println("用户认证失败");
					System.out.println("用户认证失败");
					return false;
				}
				if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					response.getWriter().println("用户未授权");
					System.out.println("用户未授权");
					return false;
				}

				response.getWriter().println("登陆失败");
				return false;
			}
			String url = new StringBuffer("https://").append(this.LoginServer).append("/login.aaaauth?operation=ic_auth&appid=").append(this.ApplyID)
					.append("&url=").append(Tools.getBASE64(getUrlNow(true))).toString();
		

			response.sendRedirect(url);
		}
		return false;
	}

	/**
	 * 采用基本登录模式登录系统，使用用户名和密码认证模式。
	 * 
	 * @return boolean 登录验证
	 * @throws Exception
	 */
	public boolean CheckUserLogin() throws Exception {
		// Follows the same flow as CheckCertLogin; only the login redirects use
		// operation=basic_auth instead of ic_auth.
		String TrusDataID = request.getParameter("TrusDataID");
		String TrusDataTicket = request.getParameter("TrusDataTicket");
		if (TrusDataID != null && TrusDataTicket != null) {
		
			Cookie cTrusDataID = new Cookie("TrusDataID", TrusDataID);
			Cookie cTrusDataTicket = new Cookie("TrusDataTicket", TrusDataTicket);
			response.addCookie(cTrusDataID);
			response.addCookie(cTrusDataTicket);
			response.sendRedirect(getUrlNow(false));
		} else { 
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					Cookie c = cookies[i];
					if ("TrusDataID".equals(c.getName())) {
						TrusDataID = c.getValue();
					} else if ("TrusDataTicket".equals(c.getName())) {
						TrusDataTicket = c.getValue();
					}
				}
		
				String urltemp = new StringBuffer("https://").append(this.AAAAServer)
						.append("/login.aaaauth?operation=sso&trusdataid=").append(encodeParam(TrusDataID)).append("&appid=").append(this.ApplyID)
						.append("&summary=")
						.append(Tools.EncoderByMd5(new StringBuffer(String.valueOf(TrusDataTicket)).append(this.ApplyKey).toString()))
						.toString();

				URL url = new URL(urltemp);

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				int statusCode = connection.getResponseCode();

				if (statusCode == HttpURLConnection.HTTP_OK) {
					BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String rs = input.readLine();
					input.close();
			
					setUserBean(rs);
					return true;
				}

				// A 401 here leads to the username-and-password login page rather than the IC-card
				// one.
				if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

					String urls = new StringBuffer("https://").append(this.LoginServer)
							.append("/login.aaaauth?operation=basic_auth&appid=").append(this.ApplyID).append("&url=")
							.append(Tools.getBASE64(getUrlNow(true)))
							.toString();
				
					response.sendRedirect(urls);
					return false;
				}
				if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
					response.getWriter().println("用户认证失败");
					System.out.println("用户认证失败");
					return false;
				}
				if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					response.getWriter().println("用户未授权");
					System.out.println("用户未授权");
					return false;
				}

				response.getWriter().println("登陆失败");
				return false;
			}
			// Reached only when the request carried no cookies at all.
			String url = new StringBuffer("https://").append(this.LoginServer)
					.append("/login.aaaauth?operation=basic_auth&appid=").append(this.ApplyID).append("&url=")
					.append(Tools.getBASE64(getUrlNow(true)))
					.toString();
		
			response.sendRedirect(url);
		}
		return false;
	}

	/**
	 * 获取当前的URL地址 boolean isQuery 是否返回参数
	 * 
	 * @return String 当前的URL地址
	 * 
	 */
	private String getUrlNow(boolean isQuery) {
		String url = new StringBuffer(String.valueOf(request.getScheme())).append("://").toString();
		url = new StringBuffer(url).append(request.getHeader("host")).toString();
		url = new StringBuffer(url).append(request.getRequestURI()).toString();
		if ((isQuery) && (request.getQueryString() != null)) {
			url = new StringBuffer(url).append("?").append(request.getQueryString()).toString();
		}
		
		return url;
	}

	/**
	 * String.valueOf turns null into the text null before UTF-8 form encoding, so a null argument
	 * does not throw here.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}


	/**
	 * 采用退出系统流程。
	 * 
	 * @throws Exception
	 */
	public void Logout() throws Exception {
		// Both values start empty rather than null, so the length checks below need no null test
		// when a cookie is missing.
		String TrusDataID = "";
		String TrusDataTicket = "";
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie c = cookies[i];
				if ("TrusDataID".equals(c.getName())) {
					TrusDataID = c.getValue();
				} else if ("TrusDataTicket".equals(c.getName())) {
					TrusDataTicket = c.getValue();
				}
			}
		}

		// With both cookies present, the browser goes to the login server's logout operation.
		// Otherwise it is sent to the login operation with a fixed encoded return URL.
		if ((TrusDataID.length() > 0) && (TrusDataTicket.length() > 0)) {
			String urltemp = new StringBuffer("https://").append(this.LoginServer).append("/login.aaaauth?operation=loginout").toString();
			response.sendRedirect(urltemp);
		} else {
			response.sendRedirect(new StringBuffer("https://").append(this.LoginServer).append("/login.aaaauth?operation=login&url=Lw==").toString());
		}
	}


	/**
	 * 判断用户权限。
	 * 
	 * @param FunctionID 为在应用程序中取名应用程序功能的英文简称。
	 * @return boolean 权限验证
	 * @throws Exception
	 */
	public boolean Authorize(String FunctionID) throws Exception {
		String TrusDataID = "";
		String TrusDataTicket = "";
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie c = cookies[i];
				if ("TrusDataID".equals(c.getName())) {
					TrusDataID = c.getValue();
				} else if ("TrusDataTicket".equals(c.getName())) {
					TrusDataTicket = c.getValue();
				}
			}
		}
		// FunctionID goes through Tools.getBASE64 rather than URL encoding. Only the status code
		// matters, so the connection is closed without reading the body.
		if ((TrusDataID.length() > 0) && (TrusDataTicket.length() > 0)) {
			String urltemp = new StringBuffer("https://").append(this.AAAAServer).append("/login.aaaauth?").append("operation=myauthorize&")
					.append("trusdataid=").append(encodeParam(TrusDataID)).append("&")
					.append("appid=").append(this.ApplyID).append("&")
					.append("functionid=").append(Tools.getBASE64(FunctionID))
					.toString();
			


			URL url = new URL(urltemp);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			int statusCode = connection.getResponseCode();
			connection.disconnect();

			// Any status other than 200 returns false. Missing cookies instead redirect to the
			// AAAAServer root and also end with false.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
		} else {
			response.sendRedirect(new StringBuffer("https://").append(this.AAAAServer).append("/").toString());
		}

		return false;
	}



	/**
	 * 登录用户访问系统主要数据变化的审计。
	 * 
	 * @param OperateType 操作类型：添加、删除、修改或查询。
	 * 
	 * @param OperateInfo 操作内容：如修改文档一，文档二，文档三等。
	 * @param OperateStatus 操作结果：成功或失败。
	 * @return boolean
	 * @throws Exception
	 */
	public boolean Audit(String OperateType, String OperateInfo, String OperateStatus, String codeType) throws Exception {
		String TrusDataID = "";
		String TrusDataTicket = "";
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie c = cookies[i];
				if ("TrusDataID".equals(c.getName())) {
					TrusDataID = c.getValue();
				} else if ("TrusDataTicket".equals(c.getName())) {
					TrusDataTicket = c.getValue();
				}
			}
		}
		if ((TrusDataID.length() > 0) && (TrusDataTicket.length() > 0)) {
			
			// Each caller-supplied value and the cookie ID are URL-encoded, while ApplyID is
			// appended as configured. The result is true only on HTTP 200.
			String urltemp = new StringBuffer("https://").append(this.AAAAServer).append("/login.aaaauth?")
					.append("operation=myaudit&")
					.append("trusdataid=").append(encodeParam(TrusDataID)).append("&")
					.append("operatetype=").append(encodeParam(OperateType)).append("&")
					.append("operateinfo=").append(encodeParam(OperateInfo)).append("&")
					.append("operatestaus=").append(encodeParam(OperateStatus)).append("&")
					.append("appid=").append(this.ApplyID).append("&")
					.append("codetype=").append(encodeParam(codeType)).toString();
			URL url = new URL(urltemp);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			int statusCode = connection.getResponseCode();
			connection.disconnect();

			if (statusCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
		} else {
			// Missing cookies redirect to the LoginServer root, whereas Authorize redirects to the
			// AAAAServer root.
			response.sendRedirect(new StringBuffer("https://").append(this.LoginServer).append("/").toString());
		}
		return false;
	}

	/**
	 * 给属性赋值
	 * 
	 * @param rs
	 */
	private void setUserBean(String rs) {
		// A new bean replaces any earlier one, so fields absent from rs stay null. Each pair is
		// split at its first = only: UserID=42&Mail=a=b gives userID 42 and mail a=b. A pair
		// without = gets an empty value, and unknown names are ignored.
		userbean = new UserBean();
		String[] sArray = rs.split("&");
		for (int i = 0; i < sArray.length; i++) {
			String[] pair = sArray[i].split("=", 2);
			String oname = pair[0];
			String ovalue = pair.length > 1 ? pair[1] : "";
			if (oname.equals("UserID")) {
				userbean.setUserID(ovalue);
			} else if (oname.equals("DefaultUserName")) {
				userbean.setDefaultUserName(ovalue);
			} else if (oname.equals("Mail")) {
				userbean.setMail(ovalue);
			} else if (oname.equals("Telephone")) {
				userbean.setTelephone(ovalue);
			} else if (oname.equals("Unit")) {
				userbean.setUnit(ovalue);
			} else if (oname.equals("Organize")) {
				userbean.setOrganize(ovalue);
			} else if (oname.equals("AppUserName")) {
				userbean.setAppUserName(ovalue);
			} else if (oname.equals("AppPassWord")) {
				userbean.setAppPassWord(ovalue);
			}
		}
	}

	/**
	 * 返回UserBean
	 * @return
	 */
	public UserBean getUserBean() {
		// Returns null unless a login check on this instance got HTTP 200.
		return this.userbean;
	}

}
