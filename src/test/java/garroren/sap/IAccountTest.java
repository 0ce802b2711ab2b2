package garroren.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import com.sun.net.httpserver.HttpsServer;

import aaaa.AaaaServer;

/**
 * 通过 IAccount 对本机 AAAA 服务器桩运行各项功能。
 */
public class IAccountTest {
	private static HttpsServer server;
	private static String aaaa;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private StringWriter out;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back to build the
		// address.
		server = AaaaServer.start(0);
		aaaa = "localhost:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void mockServlet() throws Exception {
		request = mock(HttpServletRequest.class);
		response = mock(HttpServletResponse.class);
		out = new StringWriter();
		when(request.getScheme()).thenReturn("http");
		when(request.getHeader("host")).thenReturn("app.test");
		when(request.getRequestURI()).thenReturn("/index");
		when(request.getQueryString()).thenReturn("a=1");
		// Autoflush is on, so each println reaches the StringWriter at once and can be compared
		// without flushing.
		when(response.getWriter()).thenReturn(new PrintWriter(out, true));
	}

	private IAccount account() {
		IAccount account = new IAccount(request, response);
		account.SetManager(aaaa, aaaa, "demo", "demokey", "/");
		return account;
	}

	private void signedIn(String user, String ticket) {
		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("TrusDataID", user), new Cookie("TrusDataTicket", ticket) });
	}

	/** 在桩的登录表单上登录，把跳回地址所带的票据放进 cookies，返回登录的连接。 */
	private HttpURLConnection signedIn(String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + aaaa + "/login.aaaauth?operation=basic_auth&appid=demo&url="
				+ Tools.getBASE64("http://app.test/index")).openConnection();
		// Redirects are not followed, so the 302 and its Location stay readable; following would
		// try to reach app.test.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		String password = user.equals("zhangsan") ? "123456" : "654321";
		c.getOutputStream().write(("user=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		signedIn(user, location.substring(location.indexOf("TrusDataTicket=") + 15));
		return c;
	}

	@Test
	public void entryWithoutCookiesRedirectsToLoginForm() throws Exception {
		String back = Tools.getBASE64("http://app.test/index?a=1");
		// With no cookies, both checks return false and redirect to the same return address (query
		// included); only the operation differs, basic_auth versus ic_auth.
		assertFalse(account().CheckUserLogin());
		verify(response).sendRedirect("https://" + aaaa + "/login.aaaauth?operation=basic_auth&appid=demo&url=" + back);
		assertFalse(account().CheckCertLogin());
		verify(response).sendRedirect("https://" + aaaa + "/login.aaaauth?operation=ic_auth&appid=demo&url=" + back);
	}

	@Test
	public void ticketInQueryBecomesCookies() throws Exception {
		// With the ID and ticket given as parameters, the check must store them as two cookies (ID
		// first, ticket second) and redirect to the page without its query, while still returning
		// false.
		when(request.getParameter("TrusDataID")).thenReturn("zhangsan");
		when(request.getParameter("TrusDataTicket")).thenReturn("t1");
		assertFalse(account().CheckUserLogin());
		ArgumentCaptor<Cookie> cookies = ArgumentCaptor.forClass(Cookie.class);
		verify(response, times(2)).addCookie(cookies.capture());
		assertEquals("zhangsan", cookies.getAllValues().get(0).getValue());
		assertEquals("t1", cookies.getAllValues().get(1).getValue());
		verify(response).sendRedirect("http://app.test/index");
	}

	@Test
	public void userLoginWithLiveTicketFillsUserBean() throws Exception {
		signedIn("zhangsan");
		IAccount account = account();
		assertTrue(account.CheckUserLogin());
		UserBean user = account.getUserBean();
		assertEquals("zhangsan", user.getUserID());
		assertEquals("Zhang San", user.getDefaultUserName());
		assertEquals("zhangsan@example.com", user.getMail());
		assertEquals("Head Office", user.getUnit());
		assertEquals("zs2026", user.getAppPassWord());
	}

	@Test
	public void certLoginWithLiveTicketFillsUserBean() throws Exception {
		signedIn("zhangsan");
		IAccount account = account();
		assertTrue(account.CheckCertLogin());
		assertEquals("IT", account.getUserBean().getOrganize());
	}

	@Test
	public void wrongTicketOrUngrantedUserIsRefused() throws Exception {
		signedIn("zhangsan");
		signedIn("zhangsan", "wrong");
		assertFalse(account().CheckUserLogin());
		signedIn("lisi");
		assertFalse(account().CheckUserLogin());
		// Removing \r makes the expected text independent of the platform line separator that
		// println writes.
		assertEquals("用户认证失败\n用户未授权\n", out.toString().replace("\r", ""));
	}

	@Test
	public void logoutEndsTheTicket() throws Exception {
		account().Logout();
		verify(response).sendRedirect("https://" + aaaa + "/login.aaaauth?operation=login&url=Lw==");
		HttpURLConnection login = signedIn("zhangsan");
		// Logout only redirects to loginout here; the ticket stays live until the browser visits
		// that page with its session cookie.
		account().Logout();
		String loginout = "https://" + aaaa + "/login.aaaauth?operation=loginout";
		verify(response).sendRedirect(loginout);
		HttpURLConnection browser = (HttpURLConnection) new URL(loginout).openConnection();
		// Only the name=value part before the first semicolon is sent, as a browser would send the
		// cookie back.
		browser.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
		assertEquals(200, browser.getResponseCode());
		assertFalse(account().CheckUserLogin());
		verify(response).sendRedirect("https://" + aaaa + "/login.aaaauth?operation=basic_auth&appid=demo&url="
				+ Tools.getBASE64("http://app.test/index?a=1"));
	}

	@Test
	public void authorizeGrantedFunctionsOnly() throws Exception {
		assertFalse(account().Authorize("query"));
		verify(response).sendRedirect("https://" + aaaa + "/");
		signedIn("zhangsan");
		assertTrue(account().Authorize("query"));
		assertFalse(account().Authorize("delete"));
	}

	@Test
	public void auditNeedsTicket() throws Exception {
		assertFalse(account().Audit("add", "doc1", "success", "UTF-8"));
		verify(response).sendRedirect("https://" + aaaa + "/");
		signedIn("zhangsan");
		assertTrue(account().Audit("add", "doc1", "success", "UTF-8"));
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			assertTrue(account().Audit("修改", "文档一&文档二 a=b", "成功", "UTF-8"));
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString("UTF-8").contains("type=修改 info=文档一&文档二 a=b status=成功 codetype=UTF-8"));
	}
}
