/*
 * Carries the temporary-cache address of an uploaded file, which uploadBase reads.
 */
package kd.fi.pa.export.excel;

/**
 * 上传的导入文件：文件在临时文件缓存中的地址
 */
public class ImportFile {

	// 临时文件缓存中的文件地址
	private final String url;

	public ImportFile(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
