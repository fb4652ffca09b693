/*
 * Sends POST requests through HttpRequestor. Parameters are encoded by a FormatData scheme using
 * the client's key and IV, and the response body is decoded with the same key and IV. The host
 * loses one trailing slash and the api gains a leading one, so the URL joins with exactly one
 * slash. A status of 300 or more becomes an InterceptorClientException whose message is the
 * URL-decoded body.
 */
package cn.dradaria.upgrade.util.encode;

import cn.dradaria.upgrade.util.encode.format.FormatData;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求参数在客户端加解密
 */
public class ClientHttpRequestor {

	private final String host; // http://www.baidu.com/
	/**
	 * Each instance has one requestor. Parameters and headers are set on it before every doPost,
	 * replacing the previous request's values.
	 */
	private final HttpRequestor requestor = new HttpRequestor();
	private final FormatData formatData;
	// 客户端的授权码id
	private final String authId;
	// 客户端的授权码key
	private final String authKey;
	// 客户端的授权码向量
	private final String authIv;

	public ClientHttpRequestor(String host, FormatData formatData,
			String authId, String authKey) {
		// The four-argument form uses authId as the IV as well.
		this(host, formatData, authId, authKey, authId);
	}

	/**
	 * 
	 * @param host
	 *            请求的服务端的主机ip或则域名
	 * @param formatData
	 *            加解密的方案
	 * @param authId
	 *            服务端返回的授权码token_id
	 * @param authKey
	 *            服务端返回的授权码key
	 * @param authIv
	 *            服务端返回的授权码向量
	 */
	public ClientHttpRequestor(String host, FormatData formatData,
			String authId, String authKey, String authIv) {
		if (host.endsWith("/")) {
			host = host.substring(0, host.length() - 1);
		}
		this.host = host;
		this.authId = authId;
		this.authKey = authKey;
		this.authIv = authIv;
		this.formatData = formatData;
	}

	public String doPost(String api) throws IOException,
			InterceptorClientException {
		return doPost(api, null);
	}

	public String doPost(String api, final Map<String, Object> parameterMap)
			throws IOException, InterceptorClientException {
		return doPost(api, parameterMap, null);
	}

	public String doPost(String api, Map<String, Object> parameterMap,
			Map<String, String> headerMap) throws IOException,
			InterceptorClientException {
		// The caller's map is copied, so adding auth_token_id and encoding never alter it. A null
		// map becomes an empty one.
		if (null == parameterMap)
			parameterMap = new HashMap<String, Object>();
		else
			parameterMap = new HashMap<String, Object>(parameterMap);
		// Added before encoding, so it is encoded along with the rest, and it overwrites any
		// caller value under that key.
		parameterMap.put("auth_token_id", authId);
		formatData.encodeParms(parameterMap, authKey, authIv);
		requestor.setParmsMap(parameterMap);
		requestor.setHeaderMap(headerMap);
		HttpRequestor.HttpRequestorResult requestorResult = requestor.doPost(genApiUrl(api));
		// Every status from 300 up, redirects included, is raised as EXCEPTION_REQUEST_ERROR, and
		// the raw reply is not decoded.
		if (requestorResult.getStatusCode() >= 300) { // 请求的状态码有异常
			throw new InterceptorClientException(
					InterceptorClientException.EXCEPTION_REQUEST_ERROR,
					URLDecoder.decode(requestorResult.getResult(), "UTF-8"));
		}
		return formatData.decodeOuput(requestorResult.getResult(), authKey,
				authIv);
	}

	private String genApiUrl(String api) {
		if (!api.startsWith("/")) {
			api = "/" + api;
		}
		return host + api;
	}

	public String getAuthId() {
		return authId;
	}

	public String getAuthKey() {
		return authKey;
	}

	public String getHost() {
		return host;
	}

	public String getAuthIv() {
		return authIv;
	}
}
