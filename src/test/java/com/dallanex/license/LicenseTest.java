/*
 * Checks License's XML round trip and expiry rules, the signing of its fingerprint with Signaturer
 * and SignProvider, and LicenseManager's refusal of licence files that are missing or signed with
 * another key. Key pairs are generated fresh for each call, so they differ from any key kept for
 * LicenseManager.
 */
package com.dallanex.license;

import static org.junit.Assert.*;

import com.dallanex.util.Base64;
import com.dallanex.util.TimeUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class LicenseTest {

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	@Test
	public void xmlFormKeepsEveryFieldAndTheFingerprint() throws Exception {
		License lic = License.createEvaluateLicense();
		// Markup characters and quotes check that the XML form escapes them and restores them on
		// load.
		lic.setCompany("demo <&> \"corp\"");
		lic.setExpires(TimeUtil.calcDay(TimeUtil.date8(), 30));
		lic.setSignature("c2lnbmF0dXJl");
		License back = License.loadFromXml(lic.create2XMLString());

		assertEquals(lic.getLicenseID(), back.getLicenseID());
		assertEquals(lic.getProduct(), back.getProduct());
		assertEquals(License.EVAL_EDITION, back.getLicenseType());
		assertEquals("demo <&> \"corp\"", back.getCompany());
		assertEquals(lic.getVersion(), back.getVersion());
		// Fields that were never set must come back as null rather than as empty strings.
		assertNull(back.getUrl());
		assertNull(back.getSourceName());
		assertEquals(lic.getExpires(), back.getExpires());
		assertEquals("c2lnbmF0dXJl", back.getSignature());
		assertArrayEquals(lic.getFingerPrint(), back.getFingerPrint());
	}

	@Test
	public void onlyAnEvaluationLicenceIsCappedAt180Days() throws Exception {
		License eval = License.createEvaluateLicense();
		eval.setExpires("20991231");
		// A far-off expiry on an evaluation licence is replaced by today plus 180 days.
		assertEquals(TimeUtil.calcDay(TimeUtil.date8(), 180), eval.getExpires());

		License comm = License.createCommercialLicense();
		comm.setExpires("20991231");
		assertEquals("20991231", comm.getExpires());
	}

	@Test
	public void signedFingerprintVerifiesOnlyUnchanged() throws Exception {
		KeyPair kp = keyPair();
		byte[] plain = License.createEvaluateLicense().getFingerPrint();
		byte[] sign = Signaturer.sign(kp.getPrivate(), plain);
		assertTrue(SignProvider.verify(kp.getPublic(), plain, sign));
		// The same signature over other bytes must fail.
		assertFalse(SignProvider.verify(kp.getPublic(), "other".getBytes(), sign));
	}

	@Test
	public void validateLicenseWithoutAFileSaysNotFound() throws Exception {
		try {
			LicenseManager.validateLicense("nolicence", "v1");
			fail("validated without a licence");
		} catch (LicenseException e) {
			assertEquals("license not found!", e.getMessage());
		}
	}

	@Test
	public void validateLicenseRefusesALicenceSignedWithAnotherKey() throws Exception {
		License lic = License.createCommercialLicense();
		lic.setCompany("democorp");
		lic.setSignature(new String(Signaturer.sign(keyPair().getPrivate(), lic.getFingerPrint())));
		// The file name pairs the two arguments passed to validateLicense below, and the content
		// is the Base64 of the UTF-8 XML. The refusal therefore has to come from the signature,
		// not from a missing file.
		FileOutputStream fos = new FileOutputStream("forged-v1.lic");
		fos.write(Base64.encode(lic.create2XMLString().getBytes("utf-8")).getBytes());
		fos.close();
		try {
			LicenseManager.validateLicense("forged", "v1");
			fail("a licence signed with another key was taken");
		} catch (LicenseException e) {
			assertEquals("license illegal.", e.getMessage());
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void mainStopsWithoutTheMakersPrivateKey() throws Exception {
		// Without the maker's private key file in the working directory, creating a licence stops
		// at opening that file.
		LicenseManager.main(new String[] { "--createEvaluateLicense" });
	}
}
