/*
 * Guesses an image file extension from a file's first bytes by comparing them against per-format
 * header signatures in a fixed order, and throws IOException when none matches.
 */
package com.tds.moment.image;

import java.io.IOException;

public class ImageSuffix {

	 private static boolean isBMP(byte[] data){
         if(compare(data, "".getBytes())) {
             return true;
         }
         return false;
    }

    private static boolean isICON(byte[] data){

        byte[] bytes = new byte[]{};

        if(compare(data, bytes)){
            return true;
        }
        return false;
    }

	private static boolean isWEBP(byte[] data){
		if(compare(data, "RIFF".getBytes())) {
			return true;
		}
		return false;
	}
	
	private static boolean isGIF(byte[] data){
		if(compare(data, "".getBytes())) {
			return true;
		}
		if(compare(data, "".getBytes())) {
			return true;
		}
		return false;
	}

	private static boolean isPNG(byte[] data){

		byte[] bytes = {};

		if(compare(data, bytes)) {
			return true;
		}
		return false;
	}

    private static boolean isJPEGHeader(byte[] data){
		
		byte[] bytes = {};
		if(compare(data, bytes)) {
			return true;
		}
		return false;
	}

    /**
     * Prefix check: true when each byte of byte2 equals the byte at the same index in bytes. bytes
     * must be at least as long as byte2, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static boolean compare(byte[] bytes, byte[] byte2){
    	boolean flag = true;

    	for(int i = 0; i < byte2.length; i++){
    		if(bytes[i] != byte2[i]){
    			flag = false;
    			break;
    		}
    	}

    	return flag;
    }

	/**
	 * The first match in this order wins, JPEG before PNG, GIF, WEBP, BMP and ICO;
	 * NetSaveImageHelper passes the first 10 bytes of the saved file.
	 */
	public static String readType(byte[] bytes) throws IOException {
		if(isJPEGHeader(bytes))
			return ".jpg";
		else if(isPNG(bytes))
			return ".png";
		else if(isGIF(bytes))
			return ".gif";
		else if(isWEBP(bytes))
			return "";
		else if(isBMP(bytes))
			return ".bmp";
		else if(isICON(bytes))
			return ".ico";
		else {
			throw new IOException("the image's format is unKnown!");
		}
	}
}
