/*
 * 示例：一个最小的 servlet 应用（嵌入式 Jetty，http://localhost:8080），逐项调用本库对 AAAA 服务器桩的功能。
 * 服务器地址、应用ID与密钥可用系统属性 aaaa.server、aaaa.login、aaaa.appid、aaaa.appkey 设置。
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import garroren.sap.IAccount;
import garroren.sap.UserBean;

public class Example extends HttpServlet {

	/**
	 * Binds Jetty to localhost:8080 only and maps this servlet to every path; join blocks the main
	 * thread until the server stops.
	 */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Example.class, "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The charset is set before getWriter is called, so the writer encodes the Chinese replies
		// as UTF-8.
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String path = request.getRequestURI();
		try {
			// A new IAccount wraps each request and response and is configured before any branch
			// uses it; with no system properties set, both addresses fall back to localhost:8443
			// and the demo app id and key are used.
			IAccount account = new IAccount(request, response);
			account.SetManager(System.getProperty("aaaa.server", "localhost:8443"), System.getProperty("aaaa.login", "localhost:8443"),
					System.getProperty("aaaa.appid", "demo"), System.getProperty("aaaa.appkey", "demokey"), "/");
			// Paths are compared exactly with getRequestURI, which leaves out the query string, so
			// /authorize?function=query still matches.
			if (path.equals("/logout")) {
				account.Logout();
			} else if (path.equals("/authorize")) {
				String function = request.getParameter("function");
				out.println(function + (account.Authorize(function) ? " 已授权" : " 未授权"));
			} else if (path.equals("/audit")) {
				boolean recorded = account.Audit(request.getParameter("type"), request.getParameter("info"), request.getParameter("status"),
						request.getParameter("codetype"));
				out.println(recorded ? "审计已记录" : "审计未记录");
			} else if (path.equals("/card") ? account.CheckCertLogin() : account.CheckUserLogin()) {
				UserBean user = account.getUserBean();
				out.println(new StringBuffer("UserID: ").append(user.getUserID())
						.append("\nDefaultUserName: ").append(user.getDefaultUserName())
						.append("\nMail: ").append(user.getMail())
						.append("\nTelephone: ").append(user.getTelephone())
						.append("\nUnit: ").append(user.getUnit())
						.append("\nOrganize: ").append(user.getOrganize())
						.append("\nAppUserName: ").append(user.getAppUserName())
						.append("\nAppPassWord: ").append(user.getAppPassWord()));
			}
		} catch (Exception e) {
			// Any exception thrown while handling the request is wrapped, so the container reports
			// it as a servlet failure.
			throw new ServletException(e);
		}
	}
}
