/*
 * Carries a log query's outcome back to the caller. Which fields are set depends on code:
 * ESLogQuery fills url and postData only on failure.
 */
package kd.bos.monitor.log;

import java.util.List;

/**
 * 查询结果: code 0 为数据, -1 为错误信息, 其他为数据太大时的下载链接(message)
 */
public class QueryResult {

	private int code;
	private List<LogObject> data;
	private String message;
	/**
	 * The search URL that was tried, returned together with the request body so the failure can be
	 * inspected.
	 */
	private String url;
	private String postData;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public List<LogObject> getData() {
		return data;
	}

	public void setData(List<LogObject> data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}
}
