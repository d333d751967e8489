/*
 * Encrypts an address by splitting off its leading digits, encrypting them with CipherNumeric and
 * the rest with CipherAlpha under the same tweak, then appending a space and a randomly drawn
 * street suffix. Decryption drops everything from the last space, splits the remainder at its
 * leading digits again and decrypts each part. The chosen suffix therefore never affects the
 * result, and encrypting the same input twice can end in different words.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.util.Random;

public class StreetAddressNice {
	/**
	 * Pool of suffixes appended after encryption; the index is drawn over the whole array. Several
	 * words appear twice, such as Bend, Bluff, Circle, Lane, Row and Ft, which makes them likelier
	 * picks.
	 */
	String[] strExts = {"Alley","Annex","Arcade","Avenue","Bayou","Beach","Bend","Bluff","Bottom","Boulevard","Branch","Bridge","Brook","Burg","Bypass",
			"Camp","Canyon","Cape","Causeway","Center","Circle","Cliff","Club","Common","Corner","Course","Court","Cove","Creek","Crescent","Crest","Crossing",
			"Crossroad","Curve","Dale","Dam","Divide","Drive","Estate","Expressway","Extension","Fall","Ferry","Field","Flat","Ford","Forest","Forge","Fork",
			"Fort","Freeway","Garden","Gateway","Glen","Green","Grove","Harbor","Haven","Heights","Highway","Hill","Hollow","Inlet","Island","Isle","Junction",
			"Key","Knoll","Lake","Land","Landing","Lane","Light","Loaf","Lock","Lodge","Loop","Mall","Manor","Meadow","Mews","Mill","Mission","Motorway",
			"Mount","Mountain","Neck","Orchard","Oval","Overpass","Park","Parkway","Pass","Passage","Path","Pike","Pine","Place","Plain","Plaza","Point",
			"Port","Prairie","Radial","Ramp","Ranch","Rapid","Rest","Ridge","River","Road","Route","Row","Rue","Run","Shoal","Shore","Skyway","Spring","Spur",
			"Square","Station","Stravenue","Stream","Street","Summit","Terrace","Throughway","Trace","Track","Trafficway","Trail","Trailer","Tunnel","Turnpike",
			"Underpass","Union","Valley","Viaduct","View","Village","Ville","Vista","Walk","Wall","Way","Well","Wells","Anx","Ave","Bch","Bend","Bluff","Btm",
			"Blvd","Br","Cway","Ctr","Circle","Cmn","Cnr","Crse","Crt","Crsng","CrsRd","Cve","Dr","Est","Expwy","Ext","Fry","Fld","Ft","Frst","Fge","Ft","Fway",
			"Grdn","Gway","Hbr","Hvn","Hhs","Hway","Isld","Jnct","Lndg","Lane","Mnr","Mdw","Mway","Mt","Mtn","Orch","Opass","Pk","Pkway","Psge","Pth","Pl",
			"Plz","Pt","Prt","Rmp","Rnch","Rvr","Rd","Rte","Row","Skway","Sprg","Sq","Stn","Strt","Smt","Trce","Tway","Trk","Trfway","Trl","Trlr","Tnl","Tpk",
			"Upass","Unn","Vly","Vw","Vlg","Vst","Wlk"};
	CipherAlpha alphaCipher;
	CipherNumeric numericCipher;
	Random strExtRand;
	byte[] tweak;
	
	public StreetAddressNice(KeyContext kc) {
		alphaCipher = new CipherAlpha(kc);
		numericCipher = new CipherNumeric(kc);
		// Built without a seed, so the suffix varies from run to run; it plays no part in
		// recovering the plaintext.
		strExtRand = new Random();
	}
	
	public String encrypt(String plainText, String tweak) throws InvalidKeyException{
		String strNum = "";
		String strName = "";
		int i = 0;
		// Counts the leading digits. For "123 Main" the loop stops at the space with i = 3, so
		// "123" goes to the numeric cipher and " Main", leading space included, goes to the alpha
		// cipher.
		for (i = 0;i < plainText.length(); i++) {
			if(Character.isDigit(plainText.charAt(i))) {
				continue;
			}else {
				break;
			}
		}
		if (i > 0) {
			strNum  = plainText.substring(0, i);
			strName  = plainText.substring(i);
			return numericCipher.encrypt(strNum, tweak.getBytes()) + alphaCipher.encrypt(strName, tweak.getBytes()) + " " + strExts[strExtRand.nextInt(strExts.length)];
		}else {
			return alphaCipher.encrypt(plainText, tweak.getBytes()) + " " + strExts[strExtRand.nextInt(strExts.length)];	
		}
		
	}
	
	public String decrypt(String cipherText, String tweak) throws InvalidKeyException{
		// Cuts at the last space to remove the suffix. A ciphertext with no space makes
		// lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		String str = cipherText.substring(0, cipherText.lastIndexOf(' '));
		String strNum = "";
		String strName = "";
		int i = 0;
		// Redoes the digit split, which recovers the same two halves only while the encrypted
		// number keeps its length and the encrypted name does not begin with a digit.
		for (i = 0;i < str.length(); i++) {
			if(Character.isDigit(str.charAt(i))) {
				continue;
			}else {
				break;
			}
		}
		if (i > 0) {
			strNum  = str.substring(0, i);
			strName  = str.substring(i);
			return numericCipher.decrypt(strNum, tweak.getBytes()) + alphaCipher.decrypt(strName, tweak.getBytes());
		}else {
			return alphaCipher.decrypt(str, tweak.getBytes());	
		}		
	}
}
