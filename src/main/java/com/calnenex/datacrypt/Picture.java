package com.calnenex.datacrypt;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;

import javax.imageio.ImageIO;

public class Picture {
	
	private CipherIntArray cipher;
	
	/**
	 * Buffers and fields persist between calls and are shared by encrypt and decrypt, so one
	 * instance must not run two images at once.
	 */
	private BufferedImage image = null;
	private int[] rgbBuffer = null;
	int[][] oldPixelBuffer = null;
	int[][] newPixelBuffer = null;
	int[] rgb = null;
	int numberOfPixels, width, height;
	String imageFormat;
	int scanSize;
	
	int imageType;
	ColorModel colorModel;

	boolean isAlphaPremultiplied;
	
	BufferedImage waterMarkImage = null;
	int waterMarkImageWidth, waterMarkImageHeight, waterMarkScansize;
	int numberOfWaterMarkImagePixels;

	int[] waterMarkRgbBuffer = null;
	int[][] waterMarkPixelBuffer = null;	
	int xWaterMarkOffset = 0 ;
	int yWaterMarkOffset = 0 ;
	
	/**
	 * Off by default. encrypt applies the mask when packing and decrypt when unpacking, so both
	 * sides need the same value.
	 */
	boolean enableWaterMark = false;
	int startX, startY, endX, endY;

	/** Basic construction. Please note that the watermark stuff is set only for experiment.
	 * 
	 * @param kc
	 * @throws IOException 
	 */
	public Picture(KeyContext kc) throws IOException {
		initializeWaterMark();
		cipher = new CipherIntArray(kc);
	}
	
	private void initializeWaterMark() throws IOException	{
		//Reading a Image file from file system
		// The file named by datacrypt.watermark, else the placeholder shipped in the resources.
		String waterMarkImagePath = System.getProperty("datacrypt.watermark");
		// Without the datacrypt.watermark property, /WaterMark.jpg must be on the classpath.
		// Either way the constructor fails if the image can't be read.
		waterMarkImage = waterMarkImagePath == null ? ImageIO.read(Picture.class.getResource("/WaterMark.jpg")) : ImageIO.read(new File(waterMarkImagePath));
		waterMarkImageWidth = waterMarkImage.getWidth();
		waterMarkImageHeight = waterMarkImage.getHeight();			
		waterMarkScansize = waterMarkImageWidth;		
		
		// Area of the image covered by the watermark, placed at the watermark offset.
		startX = xWaterMarkOffset; startY = yWaterMarkOffset;
		endX = startX + waterMarkImageWidth; endY = startY + waterMarkImageHeight;
		numberOfWaterMarkImagePixels = waterMarkImageWidth * waterMarkImageHeight;
			
		// initializing the rgb buffer only once.
		if(waterMarkRgbBuffer == null || waterMarkRgbBuffer.length < numberOfWaterMarkImagePixels)	{
			waterMarkRgbBuffer = new int[numberOfWaterMarkImagePixels];
			waterMarkPixelBuffer = new int[numberOfWaterMarkImagePixels][3];
		}
		
		waterMarkImage.getRGB(0, 0, waterMarkImageWidth, waterMarkImageHeight, waterMarkRgbBuffer, 0, waterMarkImageWidth);
		for(int i = 0; i < numberOfWaterMarkImagePixels; i++)	{
			// new Color(int) keeps only the 8-bit red, green and blue and ignores alpha.
			Color color = new Color(waterMarkRgbBuffer[i]);
			waterMarkPixelBuffer[i][0] = color.getRed(); 
			waterMarkPixelBuffer[i][1] = color.getGreen();
			waterMarkPixelBuffer[i][2] = color.getBlue();
		}
	}
	
	/**
	 * XOR is its own inverse, so masking twice with the same watermark pixel restores the value;
	 * 0..255 inputs stay in 0..255.
	 */
	private int maskValue(int val1, int val2) {
		return (val1^val2);
	}
	
	/** Unpack the color data to the double axis array*/
	private void unpackImage(boolean isWaterMarkPresent) {
		width = image.getWidth();
		height = image.getHeight();
		imageType = image.getType();
	    colorModel = image.getColorModel();
	    isAlphaPremultiplied = image.isAlphaPremultiplied();

		numberOfPixels = width * height;	
		// Regrown only for a larger image. A smaller one reuses the old buffers, and the loops
		// stop at numberOfPixels, not the buffer length.
		if (rgbBuffer == null || rgbBuffer.length < numberOfPixels)	{
			rgbBuffer = new int[numberOfPixels];
			oldPixelBuffer = new int[numberOfPixels][3];
			newPixelBuffer = new int[numberOfPixels][3];
		}
		
		// The whole image is read; encrypting only a part of it would need to be handled here.
		image.getRGB(0, 0, width, height, rgbBuffer, 0, width);
		for(int i = 0; i < numberOfPixels; i++)	{
			// scanSize equals width here. Width 100 and i = 250 give y = 2, x = 50.
			int y = i/scanSize;
			int x = i - (y*scanSize);
			// The bounds are strict, so the watermark's first row and column are never masked, in
			// packImage as well.
			if (isWaterMarkPresent && (x > startX && x < endX && y > startY && y < endY))	{
				int j = (y - yWaterMarkOffset)*waterMarkImageWidth + (x - xWaterMarkOffset);
				Color color = new Color(rgbBuffer[i]);
				oldPixelBuffer[i][0] = maskValue(color.getRed(), waterMarkPixelBuffer[j][0]);
				oldPixelBuffer[i][1] = maskValue(color.getGreen(), waterMarkPixelBuffer[j][1]);
				oldPixelBuffer[i][2] = maskValue(color.getBlue(), waterMarkPixelBuffer[j][2]);
			}
			else	{
				Color color = new Color(rgbBuffer[i]);
				oldPixelBuffer[i][0] = color.getRed();
				oldPixelBuffer[i][1] = color.getGreen();
				oldPixelBuffer[i][2] = color.getBlue();
			}
		}
	}
	 
	/** packs the color data in x axis to one single value */
	private BufferedImage packImage(boolean isWaterMarkPresent)	{
		for(int i = 0; i < numberOfPixels; i++)	{
			int y = i/scanSize;
			int x = i - (y*scanSize);
			if (isWaterMarkPresent && (x > startX && x < endX && y > startY && y < endY))	{
				int j = (y - yWaterMarkOffset)*waterMarkImageWidth + (x - xWaterMarkOffset);
				rgbBuffer[i] = new Color(maskValue(newPixelBuffer[i][0], waterMarkPixelBuffer[j][0]), 
						maskValue(newPixelBuffer[i][1], waterMarkPixelBuffer[j][1]), 
						maskValue(newPixelBuffer[i][2], waterMarkPixelBuffer[j][2]), 0).getRGB();		
			}	
			else	{
				rgbBuffer[i] = new Color(newPixelBuffer[i][0], newPixelBuffer[i][1], newPixelBuffer[i][2], 0xFF).getRGB();		
			}			
		 }
		// Creating an in memory buffered image; a custom type can't be created and an indexed, grey
		// or 15/16 bit one can't hold the encrypted colours, so those become INT_RGB
		BufferedImage convertedImage = new BufferedImage(width, height, 
				imageType == BufferedImage.TYPE_CUSTOM || colorModel.getPixelSize() < 24 ? BufferedImage.TYPE_INT_RGB : imageType);		 
		//set image RGB values to new image
	    convertedImage.setRGB(0, 0, width, height, rgbBuffer, 0, width);	
	    return convertedImage;
	}
	
	
	 /**
	  * Encrypt unpacks unmasked and masks when packing, and decrypt unmasks first. With the same
	  * enableWaterMark the XOR cancels before the pixel cipher is undone.
	  */
	 public BufferedImage encrypt(BufferedImage inputImage, String tweak) throws InvalidKeyException {
		 image = inputImage;
		 width = image.getWidth();
		 height = image.getHeight();
		 // Must be set before unpackImage, which uses it to split i into x and y.
		 scanSize = width;
		 //-----------------Unpacking ----------------//
		 unpackImage(false);
		 //-------- Encrypt each pixel, tweaked by the tweak and its index --------------//
		 for (int i = 0; i < numberOfPixels; i++)	{
			rgb = oldPixelBuffer[i]; 
			// The tweak includes the pixel index, so equal colours at different positions encrypt
			// differently. Decrypt needs the same tweak and pixel order.
			rgb = cipher.encrypt(rgb, (tweak + ":" + i).getBytes());
			newPixelBuffer[i] = rgb;
		 }
		 // -------- Packing ------------------- //
		 return packImage(enableWaterMark);
	 }
	 
	public BufferedImage decrypt(BufferedImage inputImage, String tweak) throws InvalidKeyException {
		 image = inputImage; 
		 width = image.getWidth();
		 height = image.getHeight();
		 scanSize = width;
		 //-----------------Unpacking ----------------//
		 unpackImage(enableWaterMark);
		 //-------- Decrypt each pixel, tweaked by the tweak and its index --------------//
		 for (int i = 0; i < numberOfPixels; i++)	{
			rgb = oldPixelBuffer[i]; 
			rgb = cipher.decrypt(rgb, (tweak + ":" + i).getBytes());
			newPixelBuffer[i] = rgb;
		 }
		 // -------- Packing ------------------- //
		 return packImage(false);
	 }
	 	 
}
