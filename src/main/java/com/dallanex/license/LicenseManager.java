/*
 * Loads, verifies and caches product licenses, and its main method issues a signed license file.
 * validateLicense reads a one-line Base64 file named product-version.lic from the working
 * directory or the classpath, and parses it with License.loadFromXml. It then loads the public key
 * from a classpath .pub resource or from the built-in PEM, and tries each network interface's
 * hardware address as the license mac until a signature verifies. A verified, unexpired license is
 * cached per file name, so later calls skip the file and signature work until the cached expiry
 * has passed.
 */
package com.dallanex.license;

import com.dallanex.util.Base64;
import com.dallanex.util.Log4j;
import com.dallanex.util.TimeUtil;
import com.dallanex.util.ToolBox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * 许可证管理器 载入并验证许可证文件，验证通过的许可证在有效期内被缓存。
 * 创建许可证文件需要 JCE support by bouncycastle
 *
 */
public class LicenseManager {
	private static final Log4j log = new Log4j();
	/**
	 * Cache keyed by license file name. It is only touched inside the synchronized
	 * validateLicense, so the class lock guards it.
	 */
	private static Map<String, License> licenses = new HashMap<String, License>();
	private static final String PUBKEY = "-----BEGIN PUBLIC KEY-----\n" +
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDH7Z999UlHv21RUULpyQtZYqyw\n" +
			"MzFzw8YwbmURstTpEXixR6ePG+qTncx7npfSB9FRfKsXfUn34EAOl5lvwXT8btuO\n" +
			"ccwTB2vswRcuWBVjb3Hqp5Zp0AR00MzcXsnht0z5XweqzZ4Valx3kfuaWq/2IOLr\n" +
			"lY1JTxnQY5cNsds3EQIDAQAB\n" +
			"-----END PUBLIC KEY-----\n";
	static {
		// 加载bouncycastle库的JCE支持
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * 验证产品的许可
	 * @return 验证后的许可证
	 * @throws Exception 许可证不合法、过期或者无法读取时
	 */
	public synchronized static License validateLicense(String product, String version) throws Exception {
		String filename = product + "-" + version + ".lic";
		License license = licenses.get(filename);
		// 如果今天还是在有效期内，ok
		if (license != null) {
			String exp = license.getExpires();
			// An expiry equal to today still counts as valid.
			if (exp.compareTo(TimeUtil.date8()) >= 0) {
				return license;
			}
		}
		
		InputStream fis;
		try {
			fis = new FileInputStream(filename);
		} catch (FileNotFoundException e) {
			// The classpath is used only when no file of that name exists in the working
			// directory.
			fis = LicenseManager.class.getClassLoader().getResourceAsStream(filename);
			if (fis == null) {
				throw new LicenseException("license not found!");
			}
		}
		BufferedReader in = new BufferedReader( new InputStreamReader(fis) );
		// Only the first line is read. main writes the whole Base64 text with no line break, so
		// that line is the full license.
		String xml = in.readLine();
		fis.close();
		in.close();
		
		byte[] bs = Base64.decode( xml );
		String xxx = new String( bs, "utf-8" );
		
		license = License.loadFromXml( xxx );
		String pubfilename = product + "-" + version + ".pub";
		InputStream is = LicenseManager.class.getClassLoader().getResourceAsStream(pubfilename);
		// A classpath .pub resource overrides the built-in key.
		if (is != null)
			in = new BufferedReader( new InputStreamReader(is) );
		else
			in = new BufferedReader( new StringReader(PUBKEY));
		
		PublicKey pubKey = (PublicKey) new PEMReader(in).readObject();
		Enumeration<NetworkInterface> el = NetworkInterface.getNetworkInterfaces();
		// Each interface with a hardware address is tried in turn, with its hex MAC set as the
		// license mac before the fingerprint is recomputed. The first interface that verifies
		// decides the result.
		while (el.hasMoreElements()) {
			NetworkInterface ni = el.nextElement();
			byte[] bmac = ni.getHardwareAddress();
			if (bmac == null || bmac.length == 0)
				continue;
			
			String mac = ToolBox.b2HEX( bmac );
			
			license.setMacAddr( mac );
			// The signature is Base64 text, and SignProvider decodes it before checking.
			boolean ok = SignProvider.verify( pubKey, license.getFingerPrint(), license.getSignature().getBytes() );
			if (ok) {
				String exp = license.getExpires();
				// 日期合法性检测
				if (exp.compareTo(TimeUtil.date8()) >= 0) {
					// Only the IPv4 address of the interface that verified is used. If that
					// interface has none, validation fails.
					String ip = getInet4Address(ni);
					if (ip == null)
						throw new LicenseException("can not get IPv4 address on MAC: " + mac);
					license.setLicenseIP(ip);
					
					log.info("load ", license.getLicenseType(), " license on ", ip, "... expire date: "+exp);
					
					licenses.put(filename, license);
					return license;
				} else {
					throw new LicenseException("license expired: " + exp);
				}
			}
			// 尝试下一个MAC，只要有一个MAC地址验证通过即可
		}
		// Reached when no interface verifies, including when no interface reports a hardware
		// address.
		throw new LicenseException("license illegal.");
	}
	
	/**
	 * Returns the first non-empty hardware address as hex, or null. main prints it when validation
	 * fails.
	 */
	private static String getMac() throws SocketException {
		Enumeration<NetworkInterface> el = NetworkInterface.getNetworkInterfaces();
		while (el.hasMoreElements()) {
			byte[] mac = el.nextElement().getHardwareAddress();
			if (mac != null && mac.length > 0)
				return ToolBox.b2HEX(mac);
		}
		return null;
	}
	private static List<byte[]> getMacs() throws SocketException {
		List<byte[]> list = new ArrayList<byte[]>();
		Enumeration<NetworkInterface> el = NetworkInterface.getNetworkInterfaces();
		while (el.hasMoreElements()) {
			byte[] mac = el.nextElement().getHardwareAddress();
			if (mac == null || mac.length == 0)
				continue;
			list.add(mac);
		}
		return list;
	}
	/**
	 * Returns the first IPv4 address in enumeration order, or null if the interface has none.
	 */
	private static String getInet4Address(NetworkInterface ni) {
		Enumeration<InetAddress> ia = ni.getInetAddresses();
		while (ia.hasMoreElements()) {
			InetAddress addr = ia.nextElement();
			if (addr instanceof Inet4Address) {
				return addr.getHostAddress();
			}
		}
		return null;
	}
	/**
	 * args[0] selects the mode and must be present; --licenseFile also needs args[1], the path of
	 * an XML license. Any other first argument does nothing.
	 */
	public static void main(String[] args) throws Exception {
		String product = "dbrep";
		String version = "v2.2";
		
		License lic = null;
		if (args[0].equals("--createEvaluateLicense")) {
			String company = "democorp";
			lic = License.createEvaluateLicense();
			lic.setCompany(company);
		} else if (args[0].equals("--licenseFile")) {
			String xmlfile = args[1];
			RandomAccessFile raf = new RandomAccessFile(xmlfile, "r");
			// The whole file is read into one array, with its length cast to int.
			byte[] bs = new byte[(int)raf.length()];
			raf.readFully(bs);
			String xml = new String( bs );
			lic = License.loadFromXml(xml);
			raf.close();
		} else {
			return ;
		}
		
		// 私钥从pem文件读取，对应的公钥在.pub文件或PUBKEY中
		String key = product + "-" + version + ".pem";
		// The private key PEM is read from the working directory and must parse as a KeyPair.
		BufferedReader in = new BufferedReader( new FileReader(key) );
		KeyPair kp = (KeyPair) new PEMReader(in).readObject() ;
		PrivateKey priKey = kp.getPrivate();
		in.close();
		
		// Signaturer returns Base64 text bytes, which are stored as the signature string.
		lic.setSignature(new String(Signaturer.sign(priKey, lic.getFingerPrint())));
		String s = lic.create2XMLString();

		String filename = product + "-" + version + ".lic";
		FileOutputStream fos = new FileOutputStream( filename );
		// The Base64 text of the UTF-8 XML is written with no line break, matching the single
		// readLine in validateLicense.
		fos.write( Base64.encode( s.getBytes("utf-8") ).getBytes() );
		fos.close();
		
		// Validation recomputes the fingerprint with each local hardware address, so it passes
		// only when the license mac matches one of them. On failure the first local MAC is
		// printed.
		try {
			License l = validateLicense( product, version );
			System.out.println( new String( l.getFingerPrint() ) );
			System.out.println( l.getSignature() );
		} catch (Exception e) {
			System.out.println("mac=" + getMac());
			e.printStackTrace();
		}
	}
}
