package com.calnenex.datacrypt;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Feistel-based format preserving encryption over digit arrays of a configurable radix
 * (between MIN_RADIX and MAX_RADIX), built on AES.
 */

public class NistFPE {
	
	// The AES ciphers are created once and reused, to avoid creating new objects on every call.
    private Cipher mAesEcbCipher;
    private Cipher mAesCbcCipher;     
    // The key mAesEcbCipher was initialized with.
    private SecretKey mAesEcbKey;
    
    /**
     * Must be set through setRadix before encrypt or decrypt. The default 0 makes logBase2 throw,
     * so both would return null.
     */
    private short radix;
    
    /** Initialize the AES ECB Cipher */
    public void initAesEcbCipher(SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException 
    {
    	// With NoPadding every input must be a whole number of 16-byte blocks, or doFinal throws
    	// IllegalBlockSizeException.
    	mAesEcbCipher = Cipher.getInstance("AES/ECB/NoPadding");
        mAesEcbCipher.init(Cipher.ENCRYPT_MODE, key);
        // Remembered so encrypt and decrypt re-initialize only when they are given a different
        // key.
        mAesEcbKey = key;
    }
    
    /** Initialize the AES CBC Cipher */
    public void initAesCbcCipher(SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException    
    {
    	mAesCbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
    	mAesCbcCipher.init(Cipher.ENCRYPT_MODE, key);
    }
 
    /** Encrypts X (1 to 10240 bytes) with the AES ECB cipher */
    public byte[] cipher(byte[] X) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException 
    {
        // Called only with single 16-byte blocks while S is expanded; lengths that aren't block
        // multiples fail in doFinal.
        if (X.length < 1 || X.length > 10*1024) {
            throw new IllegalArgumentException("The length of X is more than 10240");
        } else {
             return mAesEcbCipher.doFinal(X);
        }
    }

    /** getter setter for radix */
    short getRadix()    {
        return radix;
    }
    
	/**
	 * radix^2 must be at least 100, so the smallest accepted radix is 10. For example 9 gives 81
	 * and is rejected.
	 */
	void setRadix(short value) {
		if (value >= MIN_RADIX && value <= MAX_RADIX) {
			if (BigInteger.valueOf(value).pow(2).compareTo(BigInteger.valueOf(100))
					< 0)
				throw new IllegalArgumentException("Radix Power minlen should be > 100");
			else radix = value;
		}
        else throw new IllegalArgumentException("Radix should be between " + MIN_RADIX + " and " + MAX_RADIX + " ");
    }
       
	/**	
	 * Algorithm 1 : Apply INT function on array X with base value radix.
	 * 
     * @param X the number X encoded with radix which is the size of char set.
     * For eg., if char set has only digits radix = 10. 
     * The first digit is the most significant one.
     * @param radix 
     * @return value of the number.  
     * No Check for integer overflow or anything.
     */
	BigInteger intArrayRadixToNum(int[] X, short radix) {
       // Horner's rule: {1,2,3} in radix 10 gives ((0*10+1)*10+2)*10+3 = 123. An empty array gives
       // 0, and digits are not checked against radix.
       BigInteger out = BigInteger.ZERO;
       BigInteger br = BigInteger.valueOf(radix);
       for (int i = 0; i < X.length; i++)
           out = out.multiply(br).add(BigInteger.valueOf(X[i]));      
       return out;
   }
    
   /** Interprets the bytes of X as the digits of a base 256 number.
    * 
    * @param X
    * @return
    */
	BigInteger bitStringToNum(byte[] X) {
        BigInteger out = BigInteger.ZERO;
        BigInteger br = BigInteger.valueOf(256);
        // & 0xFF reads each byte as unsigned, so {0x01, (byte)0xFF} gives 1*256+255 = 511, not a
        // negative digit.
        for (int i = 0; i < X.length; i++)
            out = out.multiply(br).add(BigInteger.valueOf(X[i] & 0xFF));        
        return out;
    }

   /**
    * Algorithm 2 : converts in to an array of length digits in the given radix,
    * most significant digit first.
    * @param in
    * @param length
    * @param radix
    * @return
    */
	int[] numToIntArray(BigInteger in, int length, short radix) {
        // Fills from the least significant end, and any value of radix^length or more loses its
        // high digits. 559 in radix 12 with length 4 gives {0,3,10,7}.
        BigInteger br = BigInteger.valueOf(radix);
        int out[] = new int[length];
        for (int i = 0; i < length; i++) 
        {
            out[length-i-1] = mod(in, br).intValue();
            in = in.divide(br);            
        }  
        return out;
    }

    /** Algorithm 4 : rev(X) reverses the order of the characters in the string X; */
	String rev(String in) {
        return new StringBuffer(in).reverse().toString();
    }

    /** Algorithm 5 : revb(X) reverses the order of the 8 character groups of the binary string X. */
	String revb(String in) {        
        String out = "";
        // Characters past the last whole group of 8 are dropped, so "0000000111" gives "00000001".
        int byteLen = in.length() / 8;
        for (int i = byteLen; i > 0; i--) {
            out += in.substring((i - 1) * 8, i * 8);
        }
        return out;        
    }

	/** Returns a byte string of len / 8 bytes, each set to 1 if bit is true, else 0. */
	byte[] bitString(int len, boolean bit) throws InvalidParameterException {
		if (len < 1 || (len % 8) != 0) {
			throw new InvalidParameterException("bitString length needs to be a +ve integer which is a multiple of 8: " + len);
		}
		// len 32 gives 4 bytes; a true bit fills each byte with 0x01, not 0xFF.
		byte bitStr[] = new byte[len / 8];
		Arrays.fill(bitStr, (bit ? (byte)0x01 : (byte)0x00));
		return bitStr;
	}

	/** Algorithm 7: byteString(x,s)  
	 * A function that converts a nonnegative integer to a byte string. 
	 * 256^s must be greater than x. 
	 * Input: s, x
	 * Output: a string, X, of length s in the alphabet {0 ... 255} 
	*/
	byte[] byteString(BigInteger x, int s) throws InvalidParameterException {
		// byteString(0, 0) passes these checks and yields an empty array, which the Q padding
		// relies on when its length is 0.
		if (s < 0)
			throw new InvalidParameterException("Exponent must be positive " + s + " is invalid");

		if (x.compareTo(BigInteger.ZERO) < 0)
			throw new InvalidParameterException("Base must be nonnegative " + x + " is invalid");

		if (BigInteger.valueOf(256).pow(s).compareTo(x) <= 0)
			throw new InvalidParameterException("Base must be less than 256^exponent, s= " + s + " x=" + x);

		// toByteArray is minimal big-endian two's complement and may add a 0x00 sign byte (200
		// gives {0x00, (byte)0xC8}). The range check above ensures only such zero bytes are cut,
		// and short results are zero-filled on the left.
		byte[] temp = x.toByteArray();	
		byte[] out = null;
		if (temp.length < s)
			out = append(new byte[s - temp.length], temp);
		else if	(temp.length > s)
			// drop the leading sign byte(s), keeping the low order bytes
			out = Arrays.copyOfRange(temp, temp.length - s, temp.length);
		else
			out = temp;

		return out;

	}

	/** Algorithm 8: exclusiveOr(X, Y) 
     * Performs the bitwise exclusive-OR of the bit strings X and Y, b = LEN(X) = LEN(Y).
     * Input: X, Y
     * Output: bit string W = X xor Y */
	byte[] xor(byte[] s1, byte[] s2) {
		if (s1.length != s2.length)
			throw new InvalidParameterException("XOR failed, s1 and s2 are not the same length");
		byte s3[] = new byte[s1.length];
		for (int i = 0; i < s1.length; ++i)
			s3[i] = (byte) (0xff & (s1[i] ^ s2[i]));
		return s3;
	}

	/** PRF Pseudo Random Function */
	byte[] prf(byte[] in)
			throws IllegalBlockSizeException, BadPaddingException, InvalidParameterException {
		// CBC chaining from an all-zero start block over the ECB cipher. Bytes past the last whole
		// 16-byte block are ignored, so P || Q is built as a multiple of 16.
		int blockLength = 16;
		int m = in.length / blockLength;
		byte[] y = bitString(blockLength * 8, false);
		for (int j = 0; j < m; j++) {
			byte[] xj = Arrays.copyOfRange(in, j * blockLength,
					j * blockLength + blockLength);
			y = mAesEcbCipher.doFinal(xor(y, xj));
		}
		return y;
	}
	
	/** Returns log base 2 of x, without rounding. */
	double logBase2(int x) {
		// Radix 26 gives about 4.70.
		if (x <= 0) throw new IllegalArgumentException("x must be a positive integer");
		return Math.log(x) / Math.log(2);
	}

	/**
	 * c is cut to its low byte and decoded with the platform charset, as in padRight.
	 */
	String padLeft(String str, int len, char c) {
		if (len <= str.length())	return str;
		byte[] pad = new byte[len - str.length()];
		Arrays.fill(pad, (byte) c);
		return new String(pad) + str;
	}

	String padRight(String str, int len, char c) {
		if (len <= str.length()) return str;
		byte[] pad = new byte[len - str.length()];
		Arrays.fill(pad, (byte) c);
		return str + new String(pad);
	}
	
    static final int MIN_MSG_LEN = 2;
    /**
     * Message length is counted in digits, so 10240 digits at most; MIN_MSG_LEN 2 keeps u and v at
     * least 1.
     */
    static final int MAX_MSG_LEN = 4*2560;

    /**
     * Truncates toward zero, so it matches floor only for nonnegative x; -1.5 gives -1.
     */
    int floor(double x) {
        return (int) x;
    }

    /**
     * Exact for nonnegative x in int range: 527.001 gives 528, and 4.0 stays 4.
     */
    int ceiling(double x) {
        if ((x == (int) x))
            return (int) x;
        else
            return (int) (x + 1.0);
    }
    
    /**
     * Always in [0, m) for positive m, unlike %. The Q padding needs this: with t = 6 and b = 3,
     * (-6-3-1) mod 16 = 6, giving Q = 6+6+1+3 = 16 bytes.
     */
    int mod(long n, long m) {
    	return BigInteger.valueOf(n).mod(BigInteger.valueOf(m)).intValue();
    }
    
    BigInteger mod(BigInteger n, BigInteger m) {
    	return n.mod(m);
    }

    byte[] append(byte[] x, byte[] y) {
        byte[] z = new byte[x.length + y.length];
        System.arraycopy(x, 0, z, 0, x.length);
        System.arraycopy(y, 0, z, x.length, y.length);
        return z;
    }
    
    int[] append(int[] x, int[] y) {
        int[] z = new int[x.length + y.length];
        System.arraycopy(x, 0, z, 0, x.length);
        System.arraycopy(y, 0, z, x.length, y.length);
        return z;
    }

    static final int MAX_TWEAK_LEN = 64;  
    
    /** Encrypts the digit array X with a ten round Feistel network.
     * @param K  Key
     * @param T  Tweak
     * @param X  Input digits
     * @return an int array with the cipher digits, or null on error.
     */
    int[] encrypt(SecretKey K, byte[] T, int X[]) {
        try {
            // prf and cipher share the ECB cipher, so it must hold K before the rounds.
            if (!K.equals(mAesEcbKey)) initAesEcbCipher(K);
        	int msgLen = X.length;
            int tweakLen = T.length;            
            
            /*	Let u = floor(n/2);  v = n - u                                      */
            /*	Step 5. Let A = X[1..u]; B = X[u + 1..n]                            */    	
        	int u = X.length/2; 
        	// v is the larger half when n is odd: n = 5 gives u = 2, v = 3.
        	int v = X.length - u;

        	int[] A = new int[u];
            int[] B1 = new int[v];
            
            System.arraycopy(X, 0, A, 0, u);
            System.arraycopy(X, u, B1, 0,v);
        	
            // Step 3. Let b = ceil(ceil(v * log2(radix)) / 8).
            int b = ceiling(ceiling(v * logBase2(radix)) / 8.0);
            // Step 4. Let d = 4 * ceil(b / 4) + 4.
            int d = 4 * ceiling(((double) b) / 4) + 4;
            // Step 2. P = [1]1 || [2]1 || [1]1 || [radix]3 || [10]1 || [u mod 256]1 || [n]4 || [t]4.            
            byte[] p1 = byteString(BigInteger.valueOf(radix), 3);
			byte[] p2 = byteString(BigInteger.valueOf(msgLen), 4);
			byte[] p3 = byteString(BigInteger.valueOf(tweakLen), 4);

		    // P is always 16 bytes. Only the low byte of u is kept. For v = 4, radix 26: 4*4.70 =
		    // 18.8 becomes 19 bits, so b = 3 bytes and d = 4*1+4 = 8.
		    byte P[] = new byte[]{0x01, 0x02, 0x01, p1[0], p1[1],
		            p1[2], 0x0A, (byte) (u & 0xFF), p2[0], p2[1], p2[2], p2[3],
		            p3[0], p3[1], p3[2], p3[3]};
			
			// Step 6. for i from 0 to 9
			for (int i = 0; i < 10; i++) {
				// Step 6.i. Q = T || [0]^((−t−b−1) mod 16) || [i]^1 || [NUMradix(B)]^b.
				byte[] Q  = append(
								append(
										append(T, byteString(BigInteger.valueOf(0), mod(-tweakLen - b - 1, 16))), 
										byteString(BigInteger.valueOf(i), 1)
								),
								byteString(intArrayRadixToNum(B1, radix), b)
							);
				
				// Step 6. Let R = PRF(P || Q).
				byte[] R = prf(append(P, Q));

		        // Step 6.iv. Let S be the first d bytes of the following string of ceil(d / 16) blocks:
                byte[] S = R;
	            // When d <= 16 no block is added and S is cut from R alone. d = 20 adds one block,
	            // AES(R xor [1]^16).
	            for (int j = 1; j <= ceiling(((double) d) / 16) - 1; j++) {
	                S = append(S, cipher(xor(R, byteString(BigInteger.valueOf(j), 16))));
	            }                
	            // d is b+4 to b+7 bytes, so y is much wider than NUMradix(B) before reduction mod
	            // radix^m.
	            S = Arrays.copyOf(S, d);
			
				// Step 6.v. y = NUMradix(S)
		        BigInteger y = bitStringToNum(S);
                // Step 6.vi. Let m = u if i is even; m = v, if i is odd.
				int m = (i % 2 == 0)  ? u : v;
		        // Step 6.vii. RULE: Let c = (NUMradix(A) + y) mod radix^m and let C = STRradix(m, c).
		        BigInteger c = (intArrayRadixToNum(A, radix).add(y)).mod(BigInteger.valueOf(radix).pow(m));
		        // Step 6.viii. Let (A, B) = (B, C)
		        int C[] = numToIntArray(c, m , radix);
		        // m alternates between u and v, so after the ten rounds A again has u digits and B
		        // has v.
		        A = B1; B1 = C;                              
			}                        
            
            // Step 7. Return A || B.
            if (tweakLen > MAX_TWEAK_LEN) throw new InvalidParameterException("Invalid Tweak Length");
            
        	// These throws, like any failure above, land in the catch below, so the caller only
        	// sees null.
        	if (msgLen < MIN_MSG_LEN || msgLen > MAX_MSG_LEN)  throw new InvalidParameterException("Invalid message Length");

            // return A (U) || B (V)
            return append(A, B1);
            
        } catch (Exception e) {
            // Callers must check for null; the error itself is only printed.
            e.printStackTrace();
            return null;
        }
    }
    
    /** Inverse of encrypt: runs the rounds from 9 down to 0. */
    int[] decrypt(SecretKey K, byte[] T, int X[])  {
        try {
            if (!K.equals(mAesEcbKey)) initAesEcbCipher(K);
        	int msgLen = X.length;
            int tweakLen = T.length;            
            
            // Step 2. Let u = floor(n/2);  v = n - u                                      //
        	int u = X.length/2; int v = X.length - u;
        	int[] A = new int[u]; int[] B1 = new int[v];
            System.arraycopy(X, 0, A, 0, u); System.arraycopy(X, u, B1, 0,v);

            // Step 3. Let b = ceil(ceil(v * log2(radix)) / 8).
            int b = ceiling(ceiling(v * logBase2(radix)) / 8.0);

            // Step 4. Let d = 4 * ceil(b / 4) + 4.
            int d = 4 * ceiling(((double) b) / 4) + 4;
            
            // Step 2. P = [1]1 || [2]1 || [1]1 || [radix]3 || [10]1 || [u mod 256]1 || [n]4 || [t]4.
            byte[] p1 = byteString(BigInteger.valueOf(radix), 3);
			byte[] p2 = byteString(BigInteger.valueOf(msgLen), 4);
			byte[] p3 = byteString(BigInteger.valueOf(tweakLen), 4);					

		    // P and the descending round order must match encrypt. Each round hashes A, which
		    // holds encrypt's B for that round, so R and y repeat and subtracting y undoes the
		    // addition.
		    byte P[] = new byte[]{0x01, 0x02, 0x01
		    		, p1[0], p1[1], p1[2], 0x0A
		    		, (byte) (u & 0xFF)
		    		, p2[0], p2[1], p2[2], p2[3]
		   			, p3[0], p3[1], p3[2], p3[3]
		    		};

		    // Step 6. for i from 9 to 0
		    for (int i = 9 ; i >= 0; i--)
		    {
		          // Step 6.i. Q = T || [0]^((−t−b−1) mod 16) || [i]^1 || [NUMradix(A)]^b.
		    	  byte[] Q  = append(
		    			  			append(
							    				  append(
							    					  T, byteString(BigInteger.valueOf(0), mod(-tweakLen - b - 1, 16))), 
							    					  	byteString(BigInteger.valueOf(i), 1)
							    	              )
							    	         , byteString(intArrayRadixToNum(A, radix), b)
							    	   );		    	  
		                
                // Step 6. Let R = PRF(P || Q).
                byte[] R = prf(append(P, Q));

		        // Step 6.iv. Let S be the first d bytes of the following string of ceil(d / 16) blocks:
                byte[] S = R;
	            for (int j = 1; j <= ceiling(((double) d) / 16) - 1; j++) {
	                S = append(S, cipher(xor(R, byteString(BigInteger.valueOf(j), 16))));
	            }
                S = Arrays.copyOf(S, d);
                // Step 6.v. y = NUMradix(S);
		        BigInteger y = bitStringToNum(S);		        
		        
                // Step 6.vii. Let m = u if i is even; m = v, if i is odd.
				int m = (i % 2 == 0)  ? u : v;

                // Step 6.viii. RULE: Let c = (NUMradix(B) - y) mod radix^m  and let C = STRradix(m, c).
                BigInteger c = (intArrayRadixToNum(B1, radix).subtract(y)).mod(BigInteger.valueOf(radix).pow(m));

				// C restores encrypt's earlier A, and the current A becomes B, undoing encrypt's
				// swap.
				int C[] = numToIntArray(c, m, radix);
                // Step 6.ix. Let (A, B) = (C, A)
				B1 = A; A = C;
		    }		    

            // Step 7. Return A || B.
            if (tweakLen > MAX_TWEAK_LEN) throw new InvalidParameterException("Invalid Tweak Length");
            
        	if (msgLen < MIN_MSG_LEN || msgLen > MAX_MSG_LEN)  throw new InvalidParameterException("Invalid message Length");

            // return A (U) || B (V)
            return append(A, B1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only from the catch; every error gives null.
        return null;
    }

	// Minimum and maximum allowable radix.
	static final int MIN_RADIX = 2;
	static final int MAX_RADIX = 65536;

	/** Sample run of the helper functions */
	public static void main(String[] args)
	{
		try {
			// Radix 26 passes the radix^2 >= 100 check.
			NistFPE fpe = new NistFPE(); fpe.setRadix((short) 26);
			SecretKey key = new SecretKeySpec(KeyManagerDummy.getKey("1"), "AES");
			fpe.initAesEcbCipher(key);
			int temp[] = {1, 00, 5, 0, 0, 8, 0, 9 };
			int abc[] = fpe.encrypt(key, "Kalmen".getBytes(), temp);
			abc = fpe.decrypt(key, "Kalmen".getBytes(), abc);
			String s = fpe.padRight("12345", 10, 'a');
			System.out.println("|" + s + "|");
			System.out.println(fpe.ceiling(527.0010) + " " + fpe.floor(527.0001));
			int j = 624;

			System.out.println(new BigInteger("" + j).toString() + " " + fpe.mod(j, 20));
			// 559 in radix 12 is {0,3,10,7}, so this prints 0 and the next line prints 559.
			System.out.println(fpe.numToIntArray(BigInteger.valueOf(559L), 4, (short) 12)[0]);
			System.out.println(fpe.intArrayRadixToNum(fpe.numToIntArray(BigInteger.valueOf(559L), 4, (short) 12), (short) 12));
			int[] X1 = {0, 0, 0, 1, 1, 0, 1, 0};
			// Weights 625, 125 and 5 give 755.
			System.out.println("Algorithm 1 : " + fpe.intArrayRadixToNum(X1, (short) 5));
			int[] X = {1, 0, 0, 0, 0, 0, 0, 0};
			// Only the top bit of eight is set, giving 128.
			System.out.println("Algorithm 2 : " + fpe.intArrayRadixToNum(X, (short) 2));
			byte[] X2 = {0x31, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};
			System.out.println("Algorithm 2 : " + fpe.bitStringToNum(X2));
			System.out.println("Algorithm 4 : "  + fpe.rev("13579"));
			System.out.println("Algorithm 5 : "  + fpe.revb("00010001        11100011        11100011"));
			byte[] X3 = {0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38};
			System.out.println(new String(Arrays.copyOfRange(X3, 0, 4)));
			System.out.println("Bit String |" + new String(fpe.bitString(32, Boolean.TRUE)) + "|");
			// byteString(1024, 10240) yields 10240 bytes.
			System.out.println("Byte String Length|" + new String(fpe.byteString(BigInteger.valueOf(1024), 10*1024)).length() + "|");
			fpe.byteString(BigInteger.valueOf(100), 2);			
			// Math.pow overflows to Infinity here; only the BigInteger digit count is finite.
			System.out.println("Result |" + Math.pow(65000, 10240) + "|" + BigInteger.valueOf(65000).pow(10240).toString().length() + "|");
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
