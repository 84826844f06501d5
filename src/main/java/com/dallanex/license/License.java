/*
 * Holds a license's fields, reads them from or writes them to an XML tree, and builds the byte
 * string that the signature covers. Instances come only from the two factories or loadFromXml,
 * because the constructor is private. The field defaults describe an evaluation license created
 * today and expiring 180 days later. Setters are package-private, so only code in this package can
 * change a license. The signature stored in the XML is checked against getFingerPrint after
 * reading, so both must use the same field values.
 */
package com.dallanex.license;

import com.dallanex.util.SAXmlDecoder;
import com.dallanex.util.TimeUtil;
import com.dallanex.util.XmlNode;
import com.dallanex.util.XmlTopNode;

/**
 * 许可对象 此对象包含了完整的许可证定义， 提供基本的许可证验证方法。
 *
 */
public class License {
	public final static String EVAL_EDITION = "Evaluation";
	public final static String COMM_EDITION = "Commercial";
	
    private String licenseIP;
    private String licenseID = "1";
    private String product = "dbrep";
    /**
     * Evaluation is the default type, and getExpires caps the expiry of evaluation licenses.
     */
    private String licenseType = EVAL_EDITION;
    private String company = null;
    private String version = "v2.2";
    private String url = null;
    private String macAddr = null;
	/**
	 * Dates are compared as strings with compareTo, so their ordering is lexical.
	 */
	private String createDate = TimeUtil.date8();
	private String expires = TimeUtil.calcDay(TimeUtil.date8(), 180);
	private String signature = null;
	private String encoding = "utf-8";
	private String sourceName;
	private String sourceVer;
	
	private License() {
	}
	
	public static License createEvaluateLicense() {
		License l = new License();
		return l;
	}
	public static License createCommercialLicense() {
		License l = new License();
		l.setLicenseType(COMM_EDITION);
		return l;
	}
	
	/**
	 * Each element that is absent leaves the field at its default. The mac element passes through
	 * setMacAddr, so it is normalized the same way as addresses set later.
	 */
	public static License loadFromXml(String xml) throws Exception {
		License l = new License();
		SAXmlDecoder xd = new SAXmlDecoder();
		XmlTopNode topNode = xd.decode(xml.getBytes("utf-8"));
		l.encoding = topNode.getEncoding();
		if (topNode.getChildNode("licenseID") != null)
			l.licenseID = topNode.getChildNode("licenseID").getString();
		if (topNode.getChildNode("product") != null)
			l.product = topNode.getChildNode("product").getString();
		if (topNode.getChildNode("licenseType") != null)
			l.licenseType = topNode.getChildNode("licenseType").getString();
		if (topNode.getChildNode("company") != null)
			l.company = topNode.getChildNode("company").getString();
		if (topNode.getChildNode("version") != null)
			l.version = topNode.getChildNode("version").getString();
		if (topNode.getChildNode("url") != null)
			l.url = topNode.getChildNode("url").getString();
		// The extra null check is needed because setMacAddr calls toUpperCase on its argument.
		if (topNode.getChildNode("mac") != null && topNode.getChildNode("mac").getString() != null )
			l.setMacAddr( topNode.getChildNode("mac").getString() );
		if (topNode.getChildNode("expiresDate") != null)
			l.expires = topNode.getChildNode("expiresDate").getString();
		if (topNode.getChildNode("creationDate") != null)
			l.createDate = topNode.getChildNode("creationDate").getString();
		if (topNode.getChildNode("signature") != null)
			l.signature = topNode.getChildNode("signature").getString();
		if (topNode.getChildNode("sourceDBMSName") != null)
			l.sourceName = topNode.getChildNode("sourceDBMSName").getString();
		if (topNode.getChildNode("sourceDBMSVersion") != null)
			l.sourceVer = topNode.getChildNode("sourceDBMSVersion").getString();
		return l;
	}

	/**
	 * Joins the fields with "/" in a fixed order, ending with a fixed suffix. A null field becomes
	 * the text "null" through string concatenation. Changing the order or the set of fields breaks
	 * every existing signature. createDate and licenseIP are not part of it, so they can change
	 * without affecting verification.
	 */
	public byte[] getFingerPrint() throws Exception {
		String fp = licenseID + "/" + product + "/" + licenseType + "/"
				+ company + "/" + getMacAddr() + "/" + version + "/"
				+ url + "/" + expires + "/" + sourceName + "/" + sourceVer + "/hehe...";
		return fp.getBytes("utf-8");
	}

	public String getSignature() {
		return signature;
	}
	
	/**
	 * creationDate is written as today's date, not from the createDate field, and no mac element
	 * is written.
	 */
	public String create2XMLString() {
		XmlTopNode topNode = new XmlTopNode("license", encoding);
		topNode.addChildNode(new XmlNode("licenseID", licenseID));
		topNode.addChildNode(new XmlNode("product", product));
		topNode.addChildNode(new XmlNode("licenseType", licenseType));
		topNode.addChildNode(new XmlNode("company", company));
		topNode.addChildNode(new XmlNode("version", version));
		topNode.addChildNode(new XmlNode("url", url));
		topNode.addChildNode(new XmlNode("expiresDate", expires));
		topNode.addChildNode(new XmlNode("sourceDBMSName", sourceName));
		topNode.addChildNode(new XmlNode("sourceDBMSVersion", sourceVer));
		topNode.addChildNode(new XmlNode("creationDate", TimeUtil.date8()));
		topNode.addChildNode(new XmlNode("signature", signature));
		
		return topNode.toString();
	}

	public String getLicenseID() {
		return licenseID;
	}

	void setLicenseID(String licenseID) {
		this.licenseID = licenseID;
	}

	public String getProduct() {
		return product;
	}

    void setProduct(String product) {
    	this.product = product;
	}

    public String getLicenseType() {
		return licenseType;
	}

    void setLicenseType(String licenseType) {
    	this.licenseType = licenseType;
	}

    public String getCompany() {
		return company;
	}

    void setCompany(String company) {
    	this.company = company;
	}

    public String getVersion() {
		return version;
	}

    void setVersion(String version) {
    	this.version = version;
	}

    public String getUrl() {
		return url;
	}

    void setUrl(String url) {
    	this.url = url;
	}

    /**
     * For an evaluation license the result is the earlier of expires and createDate plus 180 days.
     * A commercial license returns expires unchanged.
     */
    public String getExpires() {
		if (licenseType.equals(EVAL_EDITION)) {
			// 评估版的有效期最多到创建日期后180天
			String maxExp = TimeUtil.calcDay(createDate, 180);
			if (expires.compareTo(maxExp) > 0) {
				return maxExp;
			}
		}
		return expires;
	}

    void setExpires(String expires) {
    	this.expires = expires;
	}

    void setSignature(String signature) {
    	this.signature = signature;
	}

    public String getMacAddr() {
		return macAddr;
	}

    /**
     * For example, "0a-1b:2c" becomes "0A1B2C".
     */
    void setMacAddr(String macAddr) {
    	// 只保留十六进制字符
    	StringBuilder sb = new StringBuilder( macAddr.toUpperCase() );
    	int i = 0;
    	while (i < sb.length()) {
    		char ch = sb.charAt(i);
    		// i advances only when a character is kept, because deleteCharAt shifts the following
    		// characters left into position i.
    		if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F')
    			i++;
    		else 
    			sb.deleteCharAt(i);
    	}
    	this.macAddr = sb.toString();
    }

    public String getLicenseIP() {
		return licenseIP;
	}

    /**
     * The IP is set by the manager after validation. It is not written to the XML and not signed.
     */
    void setLicenseIP(String licenseIP) {
    	this.licenseIP = licenseIP;
	}
	
	public String getSourceName() {
		return sourceName;
	}
	
	public String getSourceVersion() {
		return sourceVer;
	}
}
