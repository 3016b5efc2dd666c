/*
 * Works out an integer codec hint for the device described by a VOSystemInfo, using three
 * semicolon-separated exception tables plus hard-coded rules. resolveCodecHint is the entry point:
 * it takes the tables from an HTTP base URL, an HTTP zip or a local file, decrypts zip data with a
 * rolling 4-byte XOR through xorDecrypt, extracts the CSVs into the app files directory, and then
 * asks each lookup in a fixed order. The methods share static state: the three File fields that
 * resolveCodecHint sets and the CSV lookups open, and xorKey, which deriveXorKey resets and
 * xorDecrypt changes as it runs. Inside, -1 means no match. The caller gets 0 when no source
 * matches, and -1 when fetching, decrypting or extracting fails or a needed table file is absent.
 */
package com.telvanex.voplayer;

import android.content.Context;

import com.telvanex.common.VOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class CodecCapabilityLookup {

	/**
	 * Four-byte key for xorDecrypt. It changes with every byte decrypted, so it must be derived
	 * again before each decryption pass.
	 */
	private static byte[] xorKey;

	/**
	 * Table names are all lowercase. Zip entry names are lowercased before they are compared with
	 * these, and the same names serve as download suffixes and extracted file names.
	 */
	private static final String brandAndColorCSVName = "faas_v1-codecexceptionbybrandandcolorformat.csv";
	private static final String modelNameCSVName = "faas_v1-codecexceptionbymodelname.csv";
	private static final String deviceModelsCSVName = "faas_v1-exceptionsfordevicemodels_vsc_sdk.csv";
	private static final String[] csvFileNames = new String[] { brandAndColorCSVName, modelNameCSVName, deviceModelsCSVName }; 
	/**
	 * Paths in the app files directory, set by resolveCodecHint. The lookup methods open them, so
	 * no lookup may run before it.
	 */
	private static File brandAndColorFile;
	private static File modelNameFile;
	private static File deviceModelsFile;

	/**
	 * CapabilityLookupUrl chooses the source: a value starting with "http" is remote and anything
	 * else is a local path, while ".zip" anywhere in it (in any case) marks an encrypted archive.
	 * attomId is passed to every lookup, but only lookupByDeviceModels reads it.
	 */
	static int resolveCodecHint(Context context,
			final VOSystemInfo sysinfo,	final String attomId,
			String CapabilityLookupUrl) {

		// -1 means that no hint was found
		int codecHint = -1;
		int outSDK = sysinfo.androidVersion;
        // Spaces become underscores and the name is then URL-encoded, so column 0 of the model
        // tables must hold that form; for example "Model X1" is matched as "Model_X1".
        String deviceName = sysinfo.deviceModel.replace(" ","_");

        try {
        	deviceName = URLEncoder.encode(deviceName, "UTF-8");
        }

        catch (UnsupportedEncodingException e) {}


        // The brand only has its spaces replaced and is not URL-encoded, and lookupByBrandAndColor
        // compares column 1 with it as it is.
        String deviceBrand = sysinfo.deviceBrand.replace(" ","_");
        String codecName = sysinfo.codecName;
        int colorFormat = sysinfo.codecColorFormat;
        String osArch = sysinfo.osArch;
        int codecTypeForHardware = sysinfo.codecTypeException;
        String devicePlatform = sysinfo.devicePlatform;
	    String path = context.getFilesDir().getAbsolutePath();
            
        // Every file this method writes is deleted first, so nothing left from an earlier call can
        // be read as this call's data.
        File faasZipLocalFile = new File(path + "/dbFaasOffline.zip");
        faasZipLocalFile.delete();
        File faasZipRemoteFile = new File(path + "/dbFaasOffline_orig.zip");
        faasZipRemoteFile.delete();
        brandAndColorFile = new File(path + "/" + brandAndColorCSVName);
        brandAndColorFile.delete();
        modelNameFile = new File(path + "/" + modelNameCSVName);
        modelNameFile.delete();
        deviceModelsFile = new File(path + "/" + deviceModelsCSVName);
        deviceModelsFile.delete();

		// Reset the key, since xorDecrypt changed it during any earlier pass.
		xorKey = deriveXorKey();
		if (CapabilityLookupUrl.startsWith("http")) {
			if (CapabilityLookupUrl.toLowerCase().contains(".zip")) {
				try {
					
					VOUtils.RequestResponse response = VOUtils.sendHTTPRequest(CapabilityLookupUrl, "GET", null, null, false);
					
					if (response == null)
						return -1;
					
					
					// Only a 2xx body is saved. Otherwise the remote file stays deleted, opening
					// it below throws FileNotFoundException, and the IOException catch turns that
					// into -1.
					if (response.responseCode >= 200 && response.responseCode < 300) {
		                FileOutputStream fos = new FileOutputStream(faasZipRemoteFile);
		                fos.write(response.data);
		                fos.close();
					}
		
					  // Four-byte reads match the key length, because xorDecrypt indexes the key
					  // by position in the buffer.
					  byte[] buffer = new byte[4];
					  int nbRead; 
					  FileInputStream fis = new FileInputStream(faasZipRemoteFile);
					  FileOutputStream fos = new FileOutputStream(faasZipLocalFile);
	      
					  while ((nbRead = fis.read(buffer)) > 0) {
						  xorDecrypt(buffer, nbRead);
						  fos.write(buffer, 0, nbRead);
					  }
					  
					  fos.close();
					  fis.close();
	
				} catch (IOException e) {
					return -1;
				}
		    
				
			} else {
				// Plain tables: each CSV is fetched from the base URL plus "/" plus its name and
				// saved under the same name. A response with no data leaves that file absent,
				// which a lookup that opens it later reports as FileNotFoundException.
				for (String fileName : csvFileNames) {
					try {
						String filePath = path + "/" + fileName;
						VOUtils.RequestResponse response = VOUtils.sendHTTPRequest(
						        CapabilityLookupUrl + "/" + fileName,"GET",
						        null, null, false);
						
						if (response == null)
							return -1;
		
						if (response.data != null) {
							FileOutputStream fos = new FileOutputStream(
									new File(filePath));
							fos.write(response.data);
							fos.close();
		                }
	
					} catch (IOException e) {
						return -1;
					}
				}
			}
		} else {
			try {
				byte[] buffer = new byte[4];
				int nbRead; 
		        // Any non-http value is read as a local path to an encrypted archive and decrypted
		        // the same way into dbFaasOffline.zip.
		        File faasFile = new File(CapabilityLookupUrl);
				FileInputStream fis = new FileInputStream(faasFile);
				FileOutputStream fos = new FileOutputStream(faasZipLocalFile);
					
				while ((nbRead = fis.read(buffer)) > 0) {
					xorDecrypt(buffer, nbRead);
					fos.write(buffer, 0, nbRead);
				}
					  
				fos.close();
				fis.close();

			} catch (IOException e) {
				return -1;
			}
		}
		
		// Extraction runs only for zip sources, because plain CSV downloads are already in place.
		if (CapabilityLookupUrl.toLowerCase().contains(".zip")) {
			try {
				// Opening once first checks that the decrypted bytes form a readable archive; if
				// they do not, ZipFile throws and the call returns -1.
				ZipFile zp = new ZipFile(faasZipLocalFile);
				zp.close();
			} catch (IOException e) {
				return -1;
			}
			try {
				ZipFile zp = new ZipFile(faasZipLocalFile);
				Enumeration<? extends ZipEntry> entries = zp.entries();
				ZipFile zipFile = zp;
				  
	            while(entries.hasMoreElements()) {  
	                ZipEntry entry = entries.nextElement();  
	                if(entry.isDirectory()) {  
	                    continue;  
	                }  
	                // An entry with capitals is still extracted, under the lowercase name the
	                // lookups open. An entry inside a folder keeps the folder in its name, so it
	                // does not match and is skipped.
	                String entryName = entry.getName().toLowerCase();
	                if (!entryName.contentEquals(brandAndColorCSVName) && !entryName.contentEquals(modelNameCSVName) && !entryName.contentEquals(deviceModelsCSVName))
	                	continue;
	                  
	                int size;  
	                byte[] buffer = new byte[1024];  

					File outputFile = new File(path + "/" + entryName);
					InputStream is;  
					OutputStream os;
					is = zipFile.getInputStream(entry);
					os = new FileOutputStream(outputFile);
					while ((size = is.read(buffer)) > 0) {  
						os.write(buffer, 0, size);  
					}  
					is.close();  
					os.close();    
	                  
	            }  
	            zipFile.close();  
			} catch (IOException e) {
				return -1;
			      
			}
		}
        
        // Try each source in turn until one of them gives a hint
        try {
        	// Sources are tried in this order, and the first result other than -1 wins; for
        	// example, a device listed in the model table never reaches the architecture or
        	// hardware rules.
        	codecHint = lookupByDeviceModels(attomId, outSDK, deviceName, deviceBrand, codecName, colorFormat, osArch, codecTypeForHardware);
    		if(codecHint == -1) {
    			codecHint  = lookupByModelName(attomId, outSDK, deviceName);
    		}
    		if(codecHint == -1) {
    			codecHint  = lookupByBrandAndColor(attomId, deviceBrand, colorFormat);
    		}
    		if(codecHint == -1) {
    			codecHint = resolveByArchitecture(attomId, outSDK, osArch);
    		}
    		if(codecHint == -1) {
    			codecHint = resolveBySofiaPlatform(attomId, outSDK, codecName, colorFormat, devicePlatform);
    		}
    		if(codecHint == -1) {
    			codecHint = resolveByHardware(attomId, outSDK, codecName, colorFormat, codecTypeForHardware);
    		}
    	}
    	catch (FileNotFoundException e) {
			return -1;
    	}
            
        // No source matched, so report 0, which means -1 from this method signals only a failure.
        if(codecHint == -1)
        	codecHint = 0;
        // Removes the downloaded, decrypted and extracted files once the hint is known.
        new File(path + "/dbFaasOffline.zip").delete();
        new File(path + "/dbFaasOffline_orig.zip").delete();
		brandAndColorFile = new File(path + "/" + brandAndColorCSVName);
	    brandAndColorFile.delete();
	    modelNameFile = new File(path + "/" + modelNameCSVName);
	    modelNameFile.delete();
	    deviceModelsFile = new File(path + "/" + deviceModelsCSVName);
	    deviceModelsFile.delete();
        
        return codecHint;
	}

	/**
	 * For an osArch of i686, x86 or x86_64 this returns 2 from API 16 up and 5 below. Other
	 * architectures, and a null osArch, give -1.
	 */
	private static int resolveByArchitecture(String attomId, int outSDK, String osArch) {
		int codecHint = -1;
	    try {
	    	if(osArch.contentEquals("i686")||osArch.contentEquals("x86_64")||osArch.contentEquals("x86")) {
	    		if(outSDK >= 16) {
	    			codecHint = 2;
	    		} else {
	    			codecHint = 5;
	    		}
	    		return codecHint;
	    	}
		} catch(Exception e) {return codecHint;}
		return -1;
	}

	/**
	 * Decoder-name rules are checked top to bottom with case-sensitive substring tests, so order
	 * settles overlaps; for example, a name holding both "Exynos" and "ST" gets the Exynos result.
	 * Any exception, such as one from a null codecName, gives -1.
	 */
	private static int resolveByHardware(String attomId, int outSDK, String codecName, int colorFormat, int codecTypeForHardware) {
		int codecHint = -1;
	    try {
	    	
	    	// All three conditions must match. Any other ST decoder name falls through to the
	    	// broader "ST" rule further down.
	    	if( (codecTypeForHardware == 3) && (codecName.contentEquals("OMX.ST.VFM.H264Dec")) && (colorFormat == 2141192192 /*0x7FA00000*/) ) {
	    		return 4;
	    	}
	    	
	    	// Nvidia returns 4 below API 20 and 0 from API 20 up. Here 0 is a found hint, not "no
	    	// match".
	    	if(codecName.contains("Nvidia") && colorFormat == 19/*OMX_COLOR_FormatYUV420Planar*/) {
	    		if(outSDK < 20) {
	    			return 4;
	    		} else {
	    			return 0;
	    		}
	    	}
	    	if(codecName.contains("DUCATI1")) {
	    		if(outSDK >= 20)  {
	    			return 2 ;
	    		} else {
	    			return 4;
	    		}
	    	}
	    	if(codecName.contains("Exynos")) {
	    		if(outSDK >= 16)  {
	    			return 2 ;
	    		} else {
	    			return 4;
	    		}
	    	}
	    	// This test is case-sensitive, unlike the lowercase "sec" test in
	    	// lookupByDeviceModels.
	    	if(codecName.contains("SEC")) {
	    		if(outSDK >= 16)  {
	    			return 2;
	    		} else {
	    			return 4;
	    		}
	    	}
			if(codecName.contains("MSVDX")) {
	    		if(outSDK >= 16)  {
	    			return 2;
	    		} else {
	    			return 4;
	    		}
	    	}
			if(codecName.contains("k3")) {
	    		if(outSDK >= 16)  {
	    			return 1;
	    		} else {
	    			return 5;
	    		}
	    	}
			if(codecName.contains("MARVELL")) {
	    		if(outSDK >= 16)  {
	    			return 2;
	    		} else {
	    			return 5;
	    		}
	    	}
			// MTK has three bands: API 18 and up gives 2; API 16 or 17 gives 1 for the two listed
			// color formats and 2 for any other; below 16 gives 5. For example, API 17 with
			// colorFormat 2130706944 returns 1.
			if(codecName.contains("MTK")) {
	    		if(outSDK >= 18)  {
	    			return 2;
	    		} else if(outSDK >= 16) {
	    			if ((colorFormat == 2130706433) || (colorFormat == 2130706944)) {
	    				return 1;
	    			} else {
	    				return 2;
	    			}
	    		} else {
	    			return 5;
	    		}
	    	}
			// This broad "ST" substring is reached only when no earlier name rule matched.
			if(codecName.contains("ST")) {
	    		if(outSDK >= 20)  {
	    			return 2;
	    		} else if(outSDK >= 16) {
	    			return 4;
	    		} else {
	    			return 5;
	    		}
	    	}
			if(codecName.contains("amlogic")) {
	    		if(outSDK >= 16)  {
	    			return 6;
	    		} else {
	    			return 5;
	    		}
	    	}
		} catch(Exception e) {return codecHint;}
		return -1;
	}

	/**
	 * A devicePlatform containing "sofia3g" gives 1 from API 16 up and 5 below. A null platform
	 * gives -1.
	 */
	private static int resolveBySofiaPlatform(String attomId, int outSDK, String codecName, int colorFormat, String devicePlatform) {
		int codecHint = -1;
	    try {    	
	    	if(devicePlatform.contains("sofia3g")) {
	    		if(outSDK >= 16)  {
	    			return 1;
	    		} else {
	    			return 5;
	    		}
	    	}
		} catch(Exception e) {return codecHint;}
		return -1;
	}

	/**
	 * The table is used only when variant contains "vsc" and the decoder name contains "sec" in
	 * any case. The first row whose column 0 equals deviceName then gives 2 from API 16 up or 5
	 * below, and no other column is read; in every other case the method returns -1.
	 */
	private static int lookupByDeviceModels(String variant, int outSDK, String deviceName, String deviceBrand, String codecName, int colorFormat, String osArch, int codecTypeForHardware) throws FileNotFoundException {
		int result = -1;
		
		if(variant.toLowerCase().contains("vsc") && codecName.toLowerCase().contains("sec")) {
			
	    	// The file is opened outside the try, so a missing table reaches resolveCodecHint as
	    	// FileNotFoundException instead of becoming -1 here.
	    	FileInputStream fIn = new FileInputStream(deviceModelsFile);
	    	BufferedReader reader = null;
      
		    try {
		    	reader = new BufferedReader(new InputStreamReader(fIn));
		      
		        String line = reader.readLine();
		        while(line != null){
		        	String[] Elements = line.split(";");
		          
		        	if(Elements[0].contentEquals(deviceName)) {
		        		if(outSDK >= 16)
		        			result = 2;
		        		else
		        			result = 5;
		        		break;
		        	}
			      
		        	line = reader.readLine();
		        }
		        // On a match the reader is closed below, ignoring close errors
		        if (line == null) {
		        	reader.close();
		        	reader = null;
		        }
			}
		    catch (IOException e) {
			    result = -1;
		    } finally {
		        if (reader != null){
		        	try {
		        		reader.close();
		        		reader = null;
		        	}
		        	catch (Exception e){}
		        }
		    }
		}
		return result;
	}

	/**
	 * Returns column 3 of the first row whose column 1 equals the brand and whose column 2 parses
	 * to colorFormat; for example, row "a;BrandA;21;3" with brand BrandA and format 21 returns 3.
	 * Column 2 is parsed only after the brand matches, and a non-numeric value there throws an
	 * uncaught NumberFormatException.
	 */
	private static int lookupByBrandAndColor(String variant, String deviceBrand,	int colorFormat) throws FileNotFoundException {
		int result = -1;

    	FileInputStream fIn = new FileInputStream(brandAndColorFile);
    	BufferedReader reader = null;
      
	    try {
	    	reader = new BufferedReader(new InputStreamReader(fIn));
	      
	        String line = reader.readLine();
	        while(line != null){
	        	String[] Elements = line.split(";");
	          
	        	if(Elements[1].contentEquals(deviceBrand) && (Integer.parseInt(Elements[2]) == colorFormat)) {
	        		result = Integer.parseInt(Elements[3]);
	        		break;
	        	}
		      
	        	line = reader.readLine();
	        }
	        // On a match the reader is closed below, ignoring close errors
	        if (line == null) {
	        	reader.close();
	        	reader = null;
	        }
		}
	    catch (IOException e) {
		    result = -1;
	    } finally {
	        if (reader != null){
	        	try {
	        		reader.close();
	        		reader = null;
	        	}
	        	catch (Exception e){}
	        }
	    }
		return result;
	}

	/**
	 * Decrypts in place. Each output byte is the key byte XOR the input byte, and that output
	 * becomes the key byte for the same position, so byte i of a block is undone with byte i of
	 * the previous decrypted block. size must not exceed 4.
	 */
	private static void xorDecrypt(byte[] buffer, int size) {
		for (int i=0; i < size; i++) {
			xorKey[i] = (byte) (xorKey[i] ^ buffer[i]);
			buffer[i] = xorKey[i];
		}
	}

	/**
	 * Builds the starting key by a fixed sequence of byte operations on a new array, so every call
	 * returns the same four bytes.
	 */
	private static byte[] deriveXorKey() {
		byte[] xorKey = new byte[4];

		xorKey[0] = (byte) (((xorKey[0] - 14) | 0xbd) & 0xff);
		xorKey[1] = (byte) ((xorKey[1] + 94 - 232) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] - 69) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] + 191) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] | xorKey[3]) - xorKey[1]) & 0xff);
		xorKey[3] = (byte) (((xorKey[3] | 0xe8) + 199) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] + xorKey[1]) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] + xorKey[0] + xorKey[1]) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] - 246) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] - 162) & 0xff);
		xorKey[0] = (byte) (((xorKey[0] & 6) - xorKey[1]) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] * 25) & 0xff);
		xorKey[0] = (byte) (((xorKey[0] | xorKey[0]) * 40) & 0xff);
		xorKey[1] = (byte) ((xorKey[1] | 0xbe) & 0xe4 & 0xff);
		xorKey[1] = (byte) ((xorKey[1] | 0x4f) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] + xorKey[2] + 209) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] - 86) & 0xff);
		xorKey[1] = (byte) ((xorKey[1] - 80 - 37) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] - 13) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] + 21) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] * 200) & 0xc0 & 0xff);
		xorKey[0] = (byte) (((xorKey[0] & xorKey[3]) ^ 0x24) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] | 0xee) & 0xff);
		xorKey[3] = (byte) (((xorKey[3] & 0xbd) | 0x64) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] ^ xorKey[2]) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] | xorKey[2]) & 0x85 & 0xff);
		xorKey[3] = (byte) ((xorKey[3] + xorKey[0] + xorKey[3]) & 0xff);
		xorKey[3] = (byte) (((xorKey[3] ^ 0x9a) + xorKey[1]) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] * xorKey[1]) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] + 9) & 0xff);
		xorKey[2] = (byte) (xorKey[2] & xorKey[0] & 0xa0 & 0xff);
		xorKey[2] = (byte) ((xorKey[2] - 211) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] * 222) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] - xorKey[1]) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] ^ 0xe9) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] * 126 * xorKey[0]) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] - 42) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] ^ 0xcb) & 0xff);
		xorKey[0] = (byte) (((4 ^ xorKey[0]) | xorKey[1]) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] * xorKey[3] * 126) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] + 175) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] - 24 - 95) & 0xff);
		xorKey[3] = (byte) (((xorKey[3] & 0x2b) * 110) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] * xorKey[0] * 7) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] + xorKey[1]) ^ xorKey[1]) & 0xff);
		xorKey[3] = (byte) (xorKey[3] & (xorKey[3] + xorKey[3]) & 0xff);
		xorKey[3] = (byte) (xorKey[3] & 0x23 & 0xff);
		xorKey[0] = (byte) (((xorKey[0] | xorKey[3]) ^ xorKey[1]) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] * xorKey[3]) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] * 49) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] ^ 0x7b ^ xorKey[0]) & 0xff);
		xorKey[3] = (byte) (xorKey[3] & 0xd7 & 0xff);
		xorKey[3] = (byte) ((xorKey[3] | 0xb8) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] - xorKey[0]) ^ 5) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] | 0xc7) & 0xff);
		xorKey[3] = (byte) (xorKey[3] & xorKey[1] & 0xba & 0xff);
		xorKey[3] = (byte) (((xorKey[3] & 0x26) - xorKey[0]) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] - xorKey[1]) * 62) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] | xorKey[1]) & 0xff);
		xorKey[3] = (byte) (((xorKey[3] | 0xc7) - xorKey[1]) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] - 132) | 0x7f) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] + xorKey[3]) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] * 98) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] + 136 - xorKey[1]) & 0xff);
		xorKey[0] = (byte) (((xorKey[0] & 0x49) - 130) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] - 187) & 0xff);
		xorKey[2] = (byte) (xorKey[2] & xorKey[1] & xorKey[3] & 0xff);
		xorKey[0] = (byte) ((xorKey[0] | 0xa6) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] ^ xorKey[3]) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] * xorKey[3]) & 0xef & 0xff);
		xorKey[3] = (byte) ((xorKey[3] - xorKey[1]) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] ^ 0x38) + xorKey[2]) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] | xorKey[1]) & 0xff);
		xorKey[3] = (byte) (((xorKey[3] & 0xce) ^ 0x86) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] ^ 0x9b) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] + 67) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] | xorKey[0] | 0x51) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] * xorKey[2]) | 0x68) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] | 0xb8) * 8) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] ^ 0x49 ^ 0x38) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] + 239) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] ^ 0xaa) + 204) & 0xff);
		xorKey[0] = (byte) (((xorKey[0] + xorKey[3]) ^ 0xbd) & 0xff);
		xorKey[3] = (byte) (((xorKey[3] ^ xorKey[2]) * 216) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] | 0xe1) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] + 173) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] ^ xorKey[3]) & 0xff);
		xorKey[0] = (byte) (((xorKey[0] + xorKey[1]) ^ 0x5c) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] - xorKey[1]) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] | 0x8f) & 0xff);
		xorKey[2] = (byte) (((xorKey[2] & xorKey[3]) * 101) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] ^ xorKey[2]) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] | 0x50) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] ^ 0xaf) & 0xff);
		xorKey[2] = (byte) ((xorKey[1] + xorKey[2] + xorKey[2]) & 0xff);
		xorKey[2] = (byte) ((xorKey[2] * 179) & xorKey[0] & 0xff);
		xorKey[2] = (byte) ((xorKey[2] - 170) & 0xff);
		xorKey[0] = (byte) ((xorKey[0] - 182) & 0xff);
		xorKey[3] = (byte) ((xorKey[3] ^ 0x92) & 0xff);
		xorKey[2] = (byte) ((xorKey[0] | (xorKey[2] ^ 0x15)) & 0xff);

		return xorKey;
	}

	/**
	 * Returns column 3 of the first row whose column 0 equals the encoded device name from API 20
	 * up, and column 2 below that; for example, row "Model_X1;a;4;2" gives 2 at API 21 and 4 at
	 * API 19. A cell holding -1 counts as no match in resolveCodecHint.
	 */
	private static int lookupByModelName(String variant, int outSDK, String deviceName) throws FileNotFoundException  {
		int result = -1;
		

    	// The file is opened whenever this method runs, so an absent table ends resolveCodecHint
    	// with -1 each time lookupByDeviceModels has found nothing.
    	FileInputStream fIn = new FileInputStream(modelNameFile);
    	BufferedReader reader = null;
      
	    try {
	    	reader = new BufferedReader(new InputStreamReader(fIn));
	      
	        String line = reader.readLine();
	        while(line != null){
	        	String[] Elements = line.split(";");
	          
	        	if(Elements[0].contentEquals(deviceName)) {
	        		if(outSDK >= 20)
	        			result = Integer.parseInt(Elements[3]);
	        		else
	        			result = Integer.parseInt(Elements[2]);
	        		break;
	        	}
		      
	        	line = reader.readLine();
	        }
	        // On a match the reader is closed below, ignoring close errors
	        if (line == null) {
	        	reader.close();
	        	reader = null;
	        }
		}
	    catch (IOException e) {
		    result = -1;
	    } finally {
	        if (reader != null){
	        	try {
	        		reader.close();
	        		reader = null;
	        	}
	        	catch (Exception e){}
	        }
	    }

		return result;
	}
}
