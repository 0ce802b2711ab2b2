package garroren.sap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class Tools {

	/**
	 * MD5摘要，返回32位小写十六进制字符串。
	 * 
	 * @param str 待摘要的字符串
	 * @return String 摘要
	 * @throws Exception
	 */
	public static String EncoderByMd5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			sb.append(String.format("%02x", digest[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * BASE64编码，不换行。
	 * 
	 * @param str 待编码的字符串
	 * @return String 编码结果
	 */
	public static String getBASE64(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}

}
