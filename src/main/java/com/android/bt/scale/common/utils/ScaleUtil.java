/*
 * A set of static helpers for a scale and receipt app, grouped around a few concerns: network and
 * Wi-Fi queries, hex and byte conversions, number and text formatting, image compression and QR or
 * barcode rendering for printing, and default receipt or label layouts. Each method works on its
 * arguments and returns a result without relying on earlier calls. The only class-level mutable
 * value is the barcode format used by createBarCode. A few helpers build on each other:
 * hexStringToBytes uses charToByte, the hex length parsers use hexStringToBytes, getBarCode uses
 * getRandomNumber, and startsWithAny uses isStringEmpty.
 */
package com.android.bt.scale.common.utils;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.constants.ScaleConstants;
import com.android.bt.scale.protocol.ProtocolNative;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScaleUtil {
	
	/**
	 * Fully opaque ARGB white and black, used by createBarCode to paint the modules of the encoded
	 * matrix.
	 */
	private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    
    /**
     * Static and non-final, so changing it changes the symbology of every later createBarCode
     * call; getBarcodeBitmap names CODE_128 directly and is not affected.
     */
    private static BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;  //生成条形码格式
    
    /**
     * Returns the character's index in the uppercase hex alphabet, so 'A' gives 10 and 'F' gives
     * 15; lowercase letters or non-hex characters give -1, which is why hexStringToBytes
     * uppercases its input first.
     */
    private static byte charToByte(char c) {  
        return (byte) "0123456789ABCDEF".indexOf(c);  
    }
	
	//检查当前手机网络状态
	public static int getNetWorkType(Context context) {  
        // Returns 1 for Wi-Fi, 2 for mobile data and 0 when nothing is connected; a connection of
        // any other type also yields 0, because the initial value is never overwritten.
        int netWorkType = 0;  
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  
        if (networkInfo != null && networkInfo.isConnected()) {  
            String type = networkInfo.getTypeName();  
            if (type.equalsIgnoreCase("WIFI")) {  
            	netWorkType = 1;  
            } else if (type.equalsIgnoreCase("MOBILE")) {  
            	netWorkType = 2;  
            }  
        } else {  
        	netWorkType = 0;  
        }  
        return netWorkType;  
    }  
	
	public static String getWifiSSid(Context context) {
		// Returns null when Wi-Fi is off, when no connection info is available, when the platform
		// reports an unknown SSID, or when the access point is outside 2.4 GHz, which also shows a
		// toast.
		String ssid = null;
		
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(!wifiManager.isWifiEnabled()) {
			return ssid;
		}
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		if(wifiInfo != null) {
			ssid = wifiInfo.getSSID();
		}
		
		if(ssid != null) {
			// The platform wraps a UTF-8 SSID in double quotes, so they are stripped to return the
			// bare network name.
			if ((ssid.startsWith("\"") &&
				 ssid.endsWith("\""))) {
				ssid = ssid.substring(1, ssid.length() - 1) ;
		    }
			
			if (ssid.contains("unknown ssid")) {
                ssid = null;
            } else {
            	// getFrequency reports MHz, so a 5 GHz channel such as 5180 fails the check while
            	// 2412 passes.
            	if(!is24GHz(wifiInfo.getFrequency())) {
             		ToastUtils.showTextToast("只支持2.4G路由器");
            		ssid = null;
            	}
            }
		}
		return ssid;
	}
	
	/**
	 * 是否2.4G
	 * @param frequency
	 * @return true：是，false：否
	 */
    public static boolean is24GHz(int frequency) {
        // Both bounds are exclusive, in MHz: 2412 gives true, and 2400 or 2500 give false.
        return frequency > 2400 && frequency < 2500;
    }
	
	/**
	 * 字节数组转成为十六进制的字符串
	 * @param src
	 * @return
	 */
	public static String bytesToHexString(byte[] src) {
		// Each byte is masked to 0..255 and written as two lowercase hex digits, so {0x0F,
		// (byte)0xA0} becomes "0fa0"; null or empty input returns null rather than "".
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// Integer.toHexString omits leading zeros, so values below 16 get a '0' prefix to keep
			// every byte exactly two characters wide.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	
	/**
	 * 十六进制的字符串转成为字节数组
	 * @param hexString
	 * @return
	 */
	public static byte[] hexStringToBytes(String hexString) {  
        // Null or empty input returns null. Each pair of characters becomes one byte, high nibble
        // first, so "0fa0" gives {0x0F, (byte)0xA0}. When the length is odd, the last character is
        // ignored, because the byte count is length / 2.
        if (hexString == null || hexString.equals("")) {  
            return null;
        }	
        hexString = hexString.toUpperCase();  	
        int length = hexString.length() / 2;  	
        char[] hexChars = hexString.toCharArray();  	
        byte[] d = new byte[length];  	
        for (int i = 0; i < length; i++) {  	
            int pos = i * 2;  	
            // A non-hex character yields -1 from charToByte, and its all-ones bits flow into the
            // OR, so only valid hex input gives meaningful bytes.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));  	
        }  	
        return d;  
    }
	
	//字符串转换成为ASCII码
	public static String stringToAscii(String value) {
	    // Writes each char's code point in hex, so "A1" gives "4131". Codes below 16 get one
	    // leading zero. Chars above 0xFF produce three or four digits, so the output is not
	    // fixed-width per character.
	    StringBuffer sbu = new StringBuffer();
	    char[] chars = value.toCharArray();
	    for (int i = 0; i < chars.length; i++) {
	        String a = Integer.toHexString(chars[i]);
	        
	        while (a.length() == 1) {
	        	a = "0" + a;
	        }
	        sbu.append(a);
	    }
	    return sbu.toString();
	}
	
	public static boolean isStringEmpty(String source) {
		 // The literal text "null", in any case, also counts as empty, which catches values that
		 // were stringified from a null.
		 return source == null || source.equalsIgnoreCase("null") || source.length() == 0;
		}
	
	public static boolean isStringAllNumber(String source) {
		// The pattern accepts hex digits as well as decimal ones, so "1F" returns true; null or
		// empty returns false.
		if(source == null || !(source.length() > 0))
			return false;
		Pattern pattern = Pattern.compile("^[A-Fa-f0-9]+$");
        Matcher isNum = pattern.matcher(source);
        return isNum.matches();
	}
	
	/**
	 * 获取屏幕的宽度
	 * @param context
	 * @return
	 */
	public static int getScreenWidth(Context context) {
     // Reads the metrics of the default display into a fresh DisplayMetrics and returns the width
     // in pixels; getScreenHeight below does the same for the height.
     DisplayMetrics dm = new DisplayMetrics();
     ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
       return dm.widthPixels;
	}
	
	/**
	 * 获取屏幕的高度
	 * @param context
	 * @return
	 */
	public static int getScreenHeight(Context context) {
	    DisplayMetrics dm = new DisplayMetrics();
	    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
	    return dm.heightPixels;
	}

	public static String getRandomNumber() {
		// Builds exactly six decimal digits one at a time, and leading zeros are kept, so "042917"
		// is a possible result.
		Random rand = new Random();
		String str = "";
		do {
			str += Character.toString((char) ('0' + Math.abs(rand.nextInt()) % 10));
		} while(str.length() < 6);
		return str;
	}
	
	public static String getRandomNumber(int number) {
		// The do-while appends before it checks the length, so a count of zero or less still
		// returns one digit.
		Random rand = new Random();
		String str = "";
		do {
			str += Character.toString((char) ('0' + Math.abs(rand.nextInt()) % 10));
		} while(str.length() < number);
		return str;
	}
	
	public static String fileToBase64String(File file) {
	    byte[] data = null;
	    try{
	      // The whole file is read with one read call sized by available(), so the encoded content
	      // is whatever that call returns.
	      InputStream in = new FileInputStream(file);
	      data = new byte[in.available()];
	      in.read(data);
	      in.close();
	     } catch(IOException e) {
	         e.printStackTrace();  
	      }
	    // An unreadable file gives null, as the callers expect
	    if (data == null) {
	        return null;
	    }
	    // Base64.DEFAULT inserts line breaks into long output, so callers that need a single line
	    // must strip them or use NO_WRAP.
	    return Base64.encodeToString(data, Base64.DEFAULT);
    }
    
    public static String getVersion(Context context) {
		// Returns the versionName from this app's own package info, or null if the lookup throws.
		String version = null;
		try {  
			version = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;  
        } catch (Exception e) {  
            e.printStackTrace();
        }  
        return version;
	}
    
    public static String formatPhoneNo(String sourceNo) {
    	// Null, empty or "null" input gives "" instead of null.
    	String phoneNo = "";
    	if(isStringEmpty(sourceNo)) {
    		return phoneNo;
    	}
    	// Masks the middle four digits of each 11-digit run, so "13812345678" becomes "138 ****
    	// 5678"; text without such a run is returned unchanged.
    	phoneNo = sourceNo.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1 **** $2");
    	return phoneNo;
    }
    
    public static String getBankCardNo(String bankCardNo) {
		// Only numbers longer than four characters are masked, keeping the last four:
		// "6222020012345678" gives "****  ****  ****  5678"; shorter or null input returns null.
		if(bankCardNo != null && bankCardNo.length() > 4) {
			return "****  ****  ****  "+bankCardNo.substring(bankCardNo.length() - 4);
		}
		return null;
	}
    
    public static double formatDouble(double d, int val) {
		int newVal = val;
		// Going through Double.toString makes rounding work on the printed decimal rather than the
		// binary value, so formatDouble(2.675, 2) gives 2.68 with HALF_UP instead of 2.67.
		BigDecimal bd = new BigDecimal(Double.toString(d));
	    return bd.setScale(newVal, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
    
    public static String getTwoValidDecimal(double price, String format) {
		String sNum = null;
		// The pattern comes from the caller, and the decimal separator follows the default
		// locale's DecimalFormat symbols.
		DecimalFormat df = new DecimalFormat(format);  
		sNum = df.format(price);
		return sNum;
    }
    
    public static String getThreeValidDecimal(double price) {
		String sNum = null;
		// "#.###" keeps at most three decimals and drops trailing zeros: 2.0 gives "2", 1.5 gives
		// "1.5", 1.23456 gives "1.235".
		DecimalFormat df = new DecimalFormat("#.###");  
		sNum = df.format(price);
		return sNum;
    }
    
    /**
     * Builds a yyyyMMddHHmmss string from short fields. A one-digit year is prefixed with "201"
     * and a two-digit year with "20", so year 5 becomes 2015 and year 19 becomes 2019; other
     * fields are zero-padded to two digits. The result is the TimeUlit value divided by 1000, and
     * it is 0 if parsing fails.
     */
    public static long getMillisTime(int year, int month, int date, int hrs, int min, int sec) {
    	StringBuilder strBuilder = new StringBuilder();
    	if(String.valueOf(year).length() == 1) {
    		strBuilder.append("201" + year);
    	} else {
    		strBuilder.append("20" + year);
    	}
    	
    	if(String.valueOf(month).length() == 1) {
    		strBuilder.append("0" + month);
    	} else {
    		strBuilder.append(month);
    	}
    	
    	if(String.valueOf(date).length() == 1) {
    		strBuilder.append("0" + date);
    	} else {
    		strBuilder.append(date);
    	}
    	
    	if(String.valueOf(hrs).length() == 1) {
    		strBuilder.append("0" + hrs);
    	} else {
    		strBuilder.append(hrs);
    	}
    	
    	if(String.valueOf(min).length() == 1) {
    		strBuilder.append("0" + min);
    	} else {
    		strBuilder.append(min);
    	}
    	
    	if(String.valueOf(sec).length() == 1) {
    		strBuilder.append("0" + sec);
    	} else {
    		strBuilder.append(sec);
    	}
    	
    	long millis = 0;
		try {
			millis = TimeUlit.dateStrToTimeMillis(strBuilder.toString(), "yyyyMMddHHmmss");
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	return millis / 1000;
    }
    
    public static  String formatOrderName(String orderName) {
		// Names longer than 11 characters keep their first 11 and get "...", so a 14-character
		// name prints as 14 characters; shorter or null names pass through.
		if(orderName != null && orderName.length() > 11) {
			orderName = orderName.substring(0, 11)+"...";
		}
		return orderName;
	}
    
    /**   
  	 * 判断是否在两个时间点之间   
  	 *   
  	 * @param startTime 
  	 * @param endTime   
  	 * @param currTime   
  	 * @return boolean  
  	 */  
  	public static boolean isChooseTime(String startTime, String endTime, String currTime) {   
  	    // The comparison is strict, so a current date equal to the start or end date returns
  	    // false. Any parse failure is caught and also returns false. Dates must use the
  	    // "yyyy.MM.dd" form, for example "2020.01.31".
  	    boolean isTime = false;   
  	    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd"); 
  	    try {
			Date sDate = format.parse(startTime);
	  	    Date eDate = format.parse(endTime);
	  	    Date cDate = format.parse(currTime);
	  	    long startMillis = sDate.getTime();
	  	    long endMillis = eDate.getTime();
	  	    long now = cDate.getTime();
	  	    if (now > startMillis && now < endMillis) {   
	  	        isTime = true;    
	  	    }
		} catch (Exception e) {
			e.printStackTrace();
		}		

  	    return isTime;  
  	}
  	
  	public static String formatWeightValue(String source, int qupi) {
    	// Subtracts qupi from the integer reading, then divides by 1000 to three places: source
    	// "1500" with qupi 200 gives 1300 / 1000 and prints "1.3". A source that is not an integer
    	// string makes Integer.parseInt throw NumberFormatException.
    	double weight = DoubleOperation.div(Integer.parseInt(source) - qupi, 1000, 3);
    	DecimalFormat df = new DecimalFormat("#.###");  
    	return df.format(weight);
    }
    
    public static String formatWeightValue(String source) {
    	// Same conversion without a subtraction: "2500" gives "2.5".
    	double weight = DoubleOperation.div(Integer.parseInt(source), 1000, 3);
    	DecimalFormat df = new DecimalFormat("#.###");  
    	return df.format(weight);
    }
    
    public static String formatWeightValue(String source, String format) {
    	// Same division by 1000, formatted with a caller-supplied DecimalFormat pattern instead of
    	// "#.###".
    	double weight = DoubleOperation.div(Integer.parseInt(source), 1000, 3);
    	DecimalFormat df = new DecimalFormat(format);  
    	return df.format(weight);
    }
    
    public static String formatWeightValue(int source) {
    	// Integer variant that skips parsing: 750 gives "0.75".
    	double weight = DoubleOperation.div(source, 1000, 3);
    	DecimalFormat df = new DecimalFormat("#.###");  
    	return df.format(weight);
    }
    
    public static int findDefGoodIndex(String goodName) {
    	// Returns the first index in ScaleConstants.goodNames whose entry equals goodName, or -1
    	// if none matches. A null goodName throws, because equals is called on it.
    	for(int i = 0; i < ScaleConstants.goodNames.length; i++) {
    		if(goodName.equals(ScaleConstants.goodNames[i])) {
    			return i;
    		}
    	}
    	return -1; 
    }
    
    public static String getBarCode(Context context) {
    	// Returns null unless an object is stored under the key "userInfo". Otherwise the code is
    	// the current time as MMddHHmmss (10 digits), then the seller id, then two random digits.
    	UserInfo userInfo = (UserInfo) SPHelper.getObject(context, "userInfo");
    	if(userInfo != null) {
    		return TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "MMddHHmmss") + userInfo.getSellerId() +getRandomNumber(2);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Decodes the file at path, shrinks it as JPEG, stretches the result onto a white printW x
     * printH canvas, and saves that canvas as a print_ JPEG. It returns that file's path, or null
     * if any step fails.
     */
    public static String compressImage(String path, int printW, int printH) {
    	
    	String file_img = "";
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();    
	        // RGB_565 halves the memory per pixel compared with ARGB_8888 and discards alpha,
	        // which is acceptable for an image that is printed on white.
	        opts.inPreferredConfig = Bitmap.Config.RGB_565;    
	        Bitmap tmpBitmap = BitmapFactory.decodeFile(path, opts);  
			//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is only a size probe; the loop decrements before recompressing, so its
			// first retry is quality 80 and its last is 0.
			tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			int options = 90;
			//循环判断如果压缩后图片是否大于400kb,大于继续压缩       
			while (baos.toByteArray().length / 1024 > 400 && options >= 10) { 
		        options -= 10;//每次都减少10
				baos.reset();//重置baos即让下一次的写入覆盖之前的内容
				tmpBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
		    }
			file_img = SdcardUtils.SOC_EXCEL_DIR + "/tmp_" + System.currentTimeMillis() + ".jpg";
			File invoiceImg = new File(file_img);
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(invoiceImg));
			try {
				// The file is re-encoded from the bitmap at the final quality, rather than copied
				// from baos.
				tmpBitmap.compress(Bitmap.CompressFormat.JPEG, options, os);
				os.flush();
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//删除原来的图片
		File tmpFile = new File(path);
		if(tmpFile.exists()) {
			tmpFile.delete();
		}
		
		File file = new File(file_img);
		// The file only exists if the compression step wrote it; otherwise the method falls
		// through and returns null.
		if(file.exists()) {
			String print_img = SdcardUtils.SOC_EXCEL_DIR + "/print_" + System.currentTimeMillis() + ".jpg";
			Bitmap tempBmp = BitmapFactory.decodeFile(file_img);
			Bitmap tempImgBgBmp = Bitmap.createBitmap(printW, printH, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tempImgBgBmp);  
			canvas.drawColor(Color.WHITE);  
			// A null source rectangle draws the whole temporary image scaled into the full printW
			// x printH area, so the aspect ratio is not preserved.
			canvas.drawBitmap(tempBmp, null, new Rect(0, 0, printW, printH), null);  
			   
			//将绘制图片保存
			ByteArrayOutputStream bao = new ByteArrayOutputStream();  
			tempImgBgBmp.compress(Bitmap.CompressFormat.JPEG, 100, bao);
			try {  
				File printImg = new File(print_img);
			    FileOutputStream outputStream = new FileOutputStream(printImg);  			    
			    try {
			        outputStream.write(bao.toByteArray());  
			        outputStream.flush();  
			    } finally {
			        outputStream.close();  
			    }
			    // The intermediate tmp_ file is removed only after the print_ file has been
			    // written.
			    file.delete();
			    return print_img;
			} catch (Exception e) { 
				e.printStackTrace();
				return null;
			}
		}
		return null;
    }

    /**
     * 创建二维码图片
     * 
     * @param url
     * @param width
     * @param height
     * @return
     */
    public static Bitmap createQRImage(String url, final int width, final int height) {
        try {
        	// Null or empty content returns null before any encoding work.
        	if (url == null || "".equals(url) || url.length() < 1) {
    			return null;
    		}
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 2);
            // A QR_VERSION hint of 11 is added only when the width is exactly 64; every other
            // width lets the writer pick the version.
            if(width == 64) {
            	hints.put(EncodeHintType.QR_VERSION, 11);
            }

            // 图像数据转换，使用了矩阵转换
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];

            // Only the requested width x height area of the matrix is read, one ARGB pixel per
            // module cell, black for set bits and white otherwise.
            for (int y = 0; y < height; y++) {
            	for (int x = 0; x < width; x++) {
            		if (bitMatrix.get(x, y)) {
            			pixels[y * width + x] = 0xff000000;
            		} else {
            			pixels[y * width + x] = 0xffffffff;
            		}
            	}
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }
    
    public static Bitmap createBarCode(String content) {
		BitMatrix matrix;
		try {
			// The bitmap is sized from the matrix's own width and height rather than the requested
			// 200 x 70, so the pixel array always matches what the writer returned. Encoding
			// failures return null.
			matrix = new MultiFormatWriter().encode(content, barcodeFormat, 200, 70);
			int matrixWidth = matrix.getWidth();
			int matrixHeigh = matrix.getHeight();
			int[] pixels = new int[matrixWidth * matrixHeigh];
			for (int y = 0; y < matrixHeigh; y++) {
				int offset = y * matrixWidth;
				for (int x = 0; x < matrixWidth; x++) {
					pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeigh, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeigh);
            return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}
    
    // 专用于热敏图片二值化
 	public static int[] convertToBMW(Bitmap bmp) {
 		// Thresholds each colour channel at 90, so values of 91..255 become 255 and the rest
 		// become 0. A pixel becomes white only if it is opaque and all three channels pass,
 		// because only alpha 0xFF with white RGB equals -1. Every other pixel, including any that
 		// is transparent or has one dark channel, becomes opaque black. The bitmap itself is left
 		// unchanged; the binarized pixels are returned.
 		int width = bmp.getWidth();
 		int height = bmp.getHeight();
 		int[] pixels = new int[width * height];
 		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
 		for (int i = 0; i < height; i++) {
 			for (int j = 0; j < width; j++) {
 				int grey = pixels[width * i + j];

 				// 保留原像素的透明度
 				int alpha = grey & 0xFF000000;
 				int red = ((grey & 0x00FF0000) >> 16);
 				int green = ((grey & 0x0000FF00) >> 8);
 				int blue = (grey & 0x000000FF);
 				//分量值为0-255之间，值越大则越白
 				if(red > 90){
 					red = 255;
 				}
 				else{
 					red = 0;
 				}
 				if(blue > 90){
 					blue = 255;
 				}
 				else{
 					blue = 0;
 				}
 				if(green > 90){
 					green = 255;
 				}
 				else{
 					green = 0;
 				}
 				grey = alpha | (red << 16) | (green << 8) | blue;
 				pixels[width * i + j] = grey;
 				
 				
 				if (pixels[i*width + j] == -1) {
 					pixels[i*width + j] = 0xFFFFFFFF;
 				} else {
 					pixels[i*width + j] = 0xFF000000;
 				}
 			}
 		}
 		return pixels;
 	}
    
    public static int stringToIntLen(String src) {
    	// Returns 0 unless src has exactly six characters. Each of the three decoded bytes is
    	// lowered by 55 if it is at least 'A' or by 48 if it is at most '9', where negative bytes
    	// count as at most '9'. The low nibble of each byte is then packed into a 12-bit value.
    	int x = 0;
    	if(src.length() == 6) {
    		byte[] b = hexStringToBytes(src);
    		for(int i = 0; i < b.length; i++) {
    			if(b[i] >= 'A') {
    				b[i] -= 55;
    			} else if(b[i] <= '9') {
    				b[i] -= 48;
    			}
    		}
    		x = (b[0] & 0x0F) << 4 | b[1] & 0x0F;
    		x = x << 4 | b[2] & 0x0F;
    	}
    	return x;
    }
    
    public static int stringToIntLen4(String src) {
    	// Parses exactly four hex characters as a big-endian unsigned 16-bit value, so "1A2B"
    	// gives 6699; any other length returns 0.
    	int x = 0;
    	if(src.length() == 4) {
    		byte[] b = hexStringToBytes(src);
    		x = ((b[0] & 0xFF) << 8 | b[1] & 0xFF);
    	}
    	return x;
    }
    
    /**
     * Deep-copies the bean by serializing it into memory and reading it back, so the bean and
     * every field it reaches must be Serializable. Any failure, including a
     * NotSerializableException, is rethrown wrapped in a RuntimeException.
     */
    @SuppressWarnings("resource")
	public static TextViewBean copyBean(TextViewBean entity) throws RuntimeException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		TextViewBean newClone = null;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(entity);
			oos.flush();
			ois=new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
			newClone = (TextViewBean) ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return newClone;
    }
    
    public static List<TextViewBean> getDefBtPrintfList() {
    	// Builds a fresh default Bluetooth receipt layout on every call, with rows in print order,
    	// so callers can edit the list freely. The second constructor argument repeats for
    	// separator, blank and header or footer rows, so it does not identify a single row.
    	List<TextViewBean> itemBeans = new ArrayList<TextViewBean>();
    	
    	itemBeans.add(new TextViewBean("流水号", 1, "", true, false, false, true, 3, 2, false));
    	itemBeans.add(new TextViewBean("小票开头", 100, "欢迎光临", true, true, true, false, 1, 2, false));
    	itemBeans.add(new TextViewBean("店铺名", 3, "", true, false, false, false, 2, 2, false));
    	itemBeans.add(new TextViewBean("空格", 2, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("时间", 4, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("收银员", 5, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("分割线", 6, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("商品明细", 7, "15", true, false, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("分割线", 6, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("应付金额", 8, " ", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("支付方式", 9, " ", true, false, false, true, 1, 1, false));

    	itemBeans.add(new TextViewBean("优惠金额", 18, " ", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("实付金额", 19, " ", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("分割线", 6, " ", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("店铺电话", 10, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("店铺地址", 11, " ", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("空格", 2, " ", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("客户名称", 12, "", true, false, false, false, 2, 1, false));
    	itemBeans.add(new TextViewBean("客户电话", 13, "", true, false, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("客户地址", 14, "", true, false, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("客户备注", 21, "", true, false, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("空格", 2, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("自定义图片", 15, "", true, false, false, false, 1, 2, false));
    	itemBeans.add(new TextViewBean("条码", 16, "", false, false, false, false, 1, 2, false));
    	itemBeans.add(new TextViewBean("二维码", 17, "", false, false, false, false, 1, 2, false));
    	itemBeans.add(new TextViewBean("空格", 2, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("小票结尾", 100, "谢谢惠顾", true, true, true, false, 1, 2, false));
    	itemBeans.add(new TextViewBean("空格", 2, "", true, true, false, false, 1, 1, false));
    	
    	
    	return itemBeans;
    }
    
    public static List<TextViewBean> getDefPrintfList() {
    	// The same receipt layout as getDefBtPrintfList, without the customer phone and address
    	// rows, the image, barcode and QR code rows, and the last blank row. It also flags the
    	// customer name, remark and following blank rows differently through the fourth argument.
    	List<TextViewBean> itemBeans = new ArrayList<TextViewBean>();
    	
    	itemBeans.add(new TextViewBean("流水号", 1, "", true, false, false, true, 3, 2, false));
    	itemBeans.add(new TextViewBean("小票开头", 100, "欢迎光临", true, true, true, false, 1, 2, false));
    	itemBeans.add(new TextViewBean("店铺名", 3, "", true, false, false, false, 2, 2, false));
    	itemBeans.add(new TextViewBean("空格", 2, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("时间", 4, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("收银员", 5, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("分割线", 6, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("商品明细", 7, "15", true, false, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("分割线", 6, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("应付金额", 8, " ", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("支付方式", 9, " ", true, false, false, true, 1, 1, false));
		itemBeans.add(new TextViewBean("优惠金额", 18, " ", true, false, false, true, 1, 1, false));
		itemBeans.add(new TextViewBean("实付金额", 19, " ", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("分割线", 6, " ", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("店铺电话", 10, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("店铺地址", 11, " ", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("空格", 2, "", true, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("客户名称", 12, "", false, false, false, false, 2, 1, false));
    	itemBeans.add(new TextViewBean("客户备注", 21, "", false, false, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("空格", 2, "", false, true, false, false, 1, 1, false));
    	itemBeans.add(new TextViewBean("小票结尾", 100, "谢谢惠顾", true, true, true, false, 1, 2, false));
    	
    	
    	return itemBeans;
    }
    
    public static List<TextViewBean> getDefLabelList() {
    	// Default label layout with eight rows in print order; the barcode row carries "50" as its
    	// text argument.
    	List<TextViewBean> itemBeans = new ArrayList<TextViewBean>();
    	
    	itemBeans.add(new TextViewBean("自定义", 100, "用户自定义文字", true, false, true, false, 1, 2, false));
    	itemBeans.add(new TextViewBean("商品名称", 1, "苹果", true, false, false, false, 2, 2, true));
    	itemBeans.add(new TextViewBean("空格", 7, "", false, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("单价+重量", 3, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("重量", 5, "", false, false, false, true, 2, 1, false));
    	itemBeans.add(new TextViewBean("金额", 4, "", true, false, false, true, 2, 1, false));
    	itemBeans.add(new TextViewBean("打印日期", 2, "", true, false, false, true, 1, 1, false));
    	itemBeans.add(new TextViewBean("条码", 6, "50", true, false, false, false, 1, 1, false));
    	
    	return itemBeans;
    
    }
    
    public static String getMd5Password(String source) {
    	// Delegates entirely to ProtocolNative.getPassword and returns its result unchanged.
    	return ProtocolNative.getPassword(source);
    }
    
  //压缩图片
  	public static void compressImage(Bitmap bitmap, String sdcardFile, int maxSize) throws Exception{
		// Overwrites sdcardFile with a JPEG of the bitmap that shrinks toward maxSize KB. Any I/O
		// error propagates to the caller.
		File file = new File(sdcardFile);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

		int quality = 100;

		// The first pass recompresses at 100, the same as the probe, then at 90, 80 and so on down
		// to 30; once quality reaches 20 the loop breaks. The file may therefore still exceed
		// maxSize.
		while (bao.toByteArray().length / 1024 > maxSize) {  //循环判断如果压缩后图片是否大于maxSize kb,大于继续压缩	
			if (quality<=20) {
				break;
			}
			bao.reset();//重置baos即让下一次的写入覆盖之前的内容
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bao);//这里压缩quality%，把压缩后的数据存放到baos中
			quality -= 10;//每次都减少10
		}

		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bao.toByteArray());
			fos.flush();
		} finally {
			fos.close();
		}
	

	}
  	
  	 public static int caculateSampleSize(BitmapFactory.Options options, int maxwidth, int maxheight) {  
         // The image is over the limit if either dimension is. Halved sizes are compared, and
         // inSampleSize doubles until both fit. For example, 4000 x 3000 against 800 x 600 halves
         // to 2000 x 1500, then divides by 2 to give 1000 x 750 and by 4 to give 500 x 375, so the
         // result is 4. An image within the limits keeps 1.
         final int width = options.outWidth;  
         final int height = options.outHeight;  
         int inSampleSize = 1;  
           
         if(width > maxwidth || height > maxheight) {  
             final int widthRadio = Math.round(width/2);  
             final int heightRadio = Math.round(height/2);
               
             while(widthRadio / inSampleSize > maxwidth || heightRadio / inSampleSize > maxheight) {  
                 inSampleSize *= 2;  
             }  
         }  
         return inSampleSize;  
  	 }  
   
     /** 
      * 按尺寸压缩图片的方法 
      * @param path 
      * @param maxwidth 
      * @param maxheight 
      * @return 
      */  
     public static Bitmap compressPictureSize(String path, int maxwidth, int maxheight) {  
         // 获取图片资源  
         BitmapFactory.Options options = new BitmapFactory.Options();  
         // The first decode only fills outWidth and outHeight without allocating pixels; the flag
         // must be cleared before the second decode, or that call would also return no bitmap.
         options.inJustDecodeBounds = true;  
         BitmapFactory.decodeFile(path, options);  
         options.inJustDecodeBounds = false;  
         options.inSampleSize = caculateSampleSize(options, maxwidth, maxheight);  
         return BitmapFactory.decodeFile(path, options);  
     }
     
     //校验文件的MD5码
     public static String getMd5ByFile(File file) throws FileNotFoundException {
    	    String value = null;
    	    // The stream is opened outside the try, so a missing file reaches the caller as
    	    // FileNotFoundException rather than as a null result.
    	    FileInputStream in = new FileInputStream(file);
    	    try {
    	         // Maps the whole file read-only and hashes the mapped bytes directly, without
    	         // copying them into a heap array.
    	         MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
    	         MessageDigest md5 = MessageDigest.getInstance("MD5");
    	         md5.update(byteBuffer);
    	         BigInteger bi = new BigInteger(1, md5.digest());
    	         // The hex is zero-padded to 32 characters, since BigInteger drops leading zeros.
    	         // The value is null if mapping or hashing fails.
    	         value = String.format("%032x", bi);
    	    } catch (Exception e) {
    	         e.printStackTrace();
    	    } finally {
    	         if(null != in) {
    	                try {
    	                in.close();
    	                } catch (IOException e) {
    	                   e.printStackTrace();
    	                }
    	         }
    	    }
    	    return value;
    }
     
    //条形码生成图片
  	public static Bitmap getBarcodeBitmap(String barcodeStr,int width,int height){
  		 // The content is trimmed before encoding, so the printed text below the bars matches what
  		 // was encoded. A quarter of the height is reserved for text and three quarters for the
  		 // bars: a height of 100 gives 25 and 75.
  		 barcodeStr = barcodeStr.trim();  
  		int textHeight = height/4;  
  		int barcodeHeight = textHeight * 3;  
        try {  
            BitMatrix matrix = null;  
            EnumMap<EncodeHintType,Object> hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);  
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 2);
            try {  
                // An IllegalArgumentException from the writer, for content CODE_128 cannot encode,
                // returns null; any other exception is swallowed by the outer catch, which also
                // returns null.
                matrix = new MultiFormatWriter().encode(barcodeStr,  
                        BarcodeFormat.CODE_128, width, barcodeHeight,hints);  
            } catch (IllegalArgumentException iae) {  
                return null;  
            }  
            int barcodeWidth = matrix.getWidth();  
            int barcoderHeight = matrix.getHeight();  
            int[] pixels = new int[barcodeWidth * barcoderHeight];  
            for (int y = 0; y < barcoderHeight; y++) {  
                int offset = y * barcodeWidth;  
                for (int x = 0; x < barcodeWidth; x++) {  
                    // Set modules become white and gaps become 0, which is fully transparent.
                    pixels[offset + x] = matrix.get(x, y) ? Color.WHITE : 0;  
                }  
            }  
            Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcoderHeight,Bitmap.Config.ARGB_8888);  
            bitmap.setPixels(pixels, 0, barcodeWidth, 0, 0,  
            		barcodeWidth, barcoderHeight);
            
            Bitmap compoundBitmap = Bitmap.createBitmap(barcodeWidth,  
                    height, Bitmap.Config.ARGB_8888);  
            Canvas canvas = new Canvas(compoundBitmap);  
  
            Rect src = new Rect(0, 0, barcodeWidth, barcoderHeight);  
            Rect dest = new Rect(0, 0, barcodeWidth, barcoderHeight);  
            canvas.drawBitmap(bitmap, src, dest, null);  
            Paint paint = new Paint();  
            paint.setColor(Color.WHITE);  
            paint.setFilterBitmap(true); 
            paint.setTextSize(textHeight); 
            // After this translation, text is centred on the bitmap's horizontal middle, and its
            // baseline sits at barcoderHeight + textHeight. With a 75-row matrix and a 25-pixel
            // text height, that is y = 100, the bottom edge of a 100-pixel bitmap.
            canvas.translate(barcodeWidth/2, textHeight);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(barcodeStr, 0, barcodeStr.length(), 0, barcoderHeight, paint);
            //the canvas is barcodeWidth X height,
            //and the text is drawn below the code, starting at barcoderHeight
            return compoundBitmap;  
        } catch (Exception e) {   
        }  
        return null;
   }
  	public static boolean isBarCode128(String text){
  		// Accepts only characters from '!' (33) through '}' (125); space, control characters, '~'
  		// and anything above are rejected, and an empty string returns true.
  		char chs[] = text.toCharArray();
  		for(int i=0;i<chs.length;i++){
  			if(chs[i]>=126 || chs[i]<=' ')
  				return false;
  		}
  		return true;
  	}
    
    private static boolean startsWithAny(String str, String[] prefixes) {
        // Returns false for null, empty or "null" text, and for a null or empty prefix array;
        // otherwise it returns true on the first matching prefix.
        if (isStringEmpty(str) || prefixes == null || prefixes.length == 0) {
            return false;
        }
        for (String prefix : prefixes) {
            if (str.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    
    //在线收款方式对应的收款平台id：乐刷4，长沙银行5，未知为-1
    public static int getOnlinePayType(String onlinePayWay) {
        // Comparing from the literal means a null pay way also falls through to -1.
        if ("leshua_pay".equals(onlinePayWay)) {
            return 4;
        } else if ("changsha_bank".equals(onlinePayWay)) {
            return 5;
        }
        return -1;
    }

    public static int getChannelType(String authCode) {
        // The authorization code is classified by its first two digits. Prefixes 10 to 15 give 7,
        // 25 to 30 give 5, and 62 gives 11: "2812..." gives 5 and "6212..." gives 11. Null, empty
        // or unmatched codes keep the default of 7.
        String[] prefixes1 = {"10", "11", "12", "13", "14", "15"};
        String[] prefixes2 = {"25", "26", "27", "28", "29", "30"};
        String[] prefixes3 = {"62"};
        int channelType = 7;
        if (startsWithAny(authCode,prefixes1)) {
            channelType = 7;
        } else if (startsWithAny(authCode,prefixes2)) {
            channelType = 5;
        }else if(startsWithAny(authCode,prefixes3)){
            channelType = 11;
        }
        return channelType;
    }
  		
  	public static boolean isApplicationInBackground(final Context context) {  
        // Asks for only the single top running task; the app is judged to be in the background
        // only when that task's top activity belongs to another package. An empty task list or a
        // missing top activity returns false.
        final android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        @SuppressWarnings("deprecation")
		List<android.app.ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);  
        if (taskList != null && !taskList.isEmpty()) {  
            ComponentName topActivity = taskList.get(0).topActivity;  
            if (topActivity != null && !topActivity.getPackageName().equals(context.getPackageName())) {  
                return true;  
            }  
        }  
        return false;  
    }  
    
    /** 
     * 判断屏幕是否被锁屏 
     *  
     * @param context 
     * @return 
     */  
    public static boolean isScreenLock(Context context) {  
        // Returns true while the keyguard puts the device in restricted input mode, as on the lock
        // screen.
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);  
        boolean isLock = mKeyguardManager.inKeyguardRestrictedInputMode();  
        return isLock;  
    } 
    
    /** 
     * 将数值转为十六进制字符的ASCII码 
     *  
     * @param i 
     * @return 
     */  
    public static int intToAscii(int i) {  
    	// Maps 0..9 to '0'..'9' and anything else to i + 55, so 10 gives 'A' (65) and 15 gives 'F'
    	// (70); values outside 0..15 are not range-checked.
    	if(i >= 0 && i <= 9) {
    		return i + '0';
    	} else {
    		return i + 55;
    	}
    }
    
    /**
	 * int转byte[] 高字节在前，低字节在后
	 * 
	 * @param n
	 * @return
	 */
	public static byte[] intToBytes(int n) {
		// Each shift and mask extracts one byte, most significant first, so 0x12345678 gives
		// {0x12, 0x34, 0x56, 0x78} and -1 gives four 0xFF bytes.
		byte[] b = new byte[4];
		b[0] = (byte) (n >> 24 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[3] = (byte) (n & 0xff);

		return b;
	}
}
