package jp.co.solritec.LibConvert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * WAVE変換関連クラス
 *     WAVEファイルからARAIAコードへの変換を行うクラス
 *     WAVファイルは44.1kHzサンプリングレート、 16bit サンプルレート、 モノラルのデータのみ対応
 */
public class Wav2Midi {

	private static final int SRC_BUF_SIZE = 1040384 + 44;     // 入力データの最大バイト数 (PCM 1040384 + WAVEヘッダ 44)
	private static final int DST_BUF_SIZE = SRC_BUF_SIZE * 16;

	/**
     * [JA]WAVファイルからADAPT用ARKNコードへの変換
     * [EN]Convert WAV file to ARKN
     * 
     * @param wave:      [JA]入力するWAVファイルのパス      [EN]This is WAV file to convert
     * @param arkn:      [JA]出力するARKNファイルのパス     [EN]This is output ARKN file path.
     * @return  0:       [JA]WAVファイルが存在しない      [EN]WAV file doesn't exist. 
     * @return  1:       [JA]WAVファイルの長さが0          [EN]WAV file size is 0.
     * @return  0< byte: [JA]WAVファイルのバイト数        [EN]Size of the WAV file.
     **/
    public int convert(String wave, String arkn) throws IOException {
    	byte[] src = new byte[SRC_BUF_SIZE+7];
    	byte[] dst = new byte[DST_BUF_SIZE];

		int dstSize = 0;
    		    	
		File srcFile = new File(wave);
		
		// if the file is invalid, return.
		if( srcFile.exists() && srcFile.length() <= 0 ) {
			return 1;
		}
		
		FileInputStream srcInputStream = null;
		
		FileOutputStream dstOutputStream = null;
		
		try {
			srcInputStream = new FileInputStream(srcFile);
		
			// One read call of at most SRC_BUF_SIZE bytes; only the bytes read are converted.
			int srcSize = srcInputStream.read(src, 0, SRC_BUF_SIZE);
			
			// convert the read data
			try {
				// Errors here are only printed; dstSize stays 0 and no output file is created.
				dstSize = convMidiDataBuf(0, src, 0, dst, 0, srcSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(dstSize > 0) {
				// write data into ARKN file.
				dstOutputStream = new FileOutputStream(arkn);
				dstOutputStream.write(dst, 0, dstSize);				
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(srcInputStream != null) {
				srcInputStream.close();
			}
			
			if(dstOutputStream != null) {
				dstOutputStream.close();
			}
		}
		
	    // Returns the file length whether or not output was written.
	    return (int)srcFile.length();
    }
    
    // Convert data into data format of RawARA Bock1.
	private int convMidiDataBuf(int portId, byte[] srcBuf, int srcStart, byte[] dstBuf, int dstStart, int srcSize) {
	    // Each message is 8 header bytes, 4 more bytes, up to four 8-byte groups of 7 source bytes
	    // each, a checksum and 0xf7: 46 bytes for 28 source bytes.
	    int d = dstStart;
	    int s = srcStart;
	    int srcEnd = srcSize - srcStart;
	    int block = 0;
	    int sumStart;
		    	
	    // one message per up to 4 blocks
	    while(true) {
	    	// RawARAのヘッダ情報を付加
	    	dstBuf[d++] = (byte)0xf0;
	    	dstBuf[d++] = (byte)0x41;
	    	dstBuf[d++] = (byte)0x10;
	    	dstBuf[d++] = (byte)0x00;
	    	dstBuf[d++] = (byte)0x00;
	    	dstBuf[d++] = (byte)0x00;
	    	dstBuf[d++] = (byte)0x4a;
	    	dstBuf[d++] = (byte)0x12;
	    	// checksum covers the bytes from here on
	    	sumStart = d;
	    	dstBuf[d++] = (byte)0x00;
	    	dstBuf[d++] = (byte)0x00;
	    	dstBuf[d++] = (byte)0x02;
	    	dstBuf[d++] = (byte)portId;
	    	
	    	for (block = 0; (block < 4) && ( s < srcEnd ); block++) {
	        	// メイン処理
	        	// 7byte -> 8byte の変換
	        	convMidi(srcBuf, s, dstBuf, d, 7);
	        	
	        	s += 7;
	        	d += 8;
	    	}
	
	    	if( s >= srcEnd ) {
	    		// 残りのモジュロ値がある場合の処理を行う
	    		int rest = srcEnd - s;
	    		
	    		// Steps back over the last group and re-encodes it with only its real bytes. With
	    		// srcEnd 10, the second group starts at 7 and rest is -4, so 3 bytes are encoded
	    		// into 4.
	    		d -= 8;
	    		
	        	convMidi(srcBuf, s-7, dstBuf, d, rest + 7);
				d += rest + 8;
	
				dstBuf[d] = getMidiCheckSum(dstBuf, sumStart, d + 1);
				d += 1;
	            dstBuf[d] = (byte)0xf7;
	    		d += 1;
	
				break;
	    	}
	    	
	    	// チェックサム値をいれる
	    	dstBuf[d] = getMidiCheckSum(dstBuf, sumStart, d + 1);
	    	d += 1;
	    	
	        dstBuf[d] = (byte)0xf7;
	    	d += 1;
	    }
		
		return d - dstStart;
    }
    
	/**
     * [JA]7bit変換
     *    入力の各バイトの最上位ビットを先頭バイトにまとめ、続けて下位7ビットを出力します。
     * [EN]Convert to 7-bit data
     *    The top bits of the source bytes are packed into the first destination byte, followed by the lower 7 bits of each source byte.
     *    
     * @param src:        [JA]入力バッファ          [EN]Source buffer.
     * @param srcStart:   [JA]入力開始位置          [EN]Start position in the source buffer.
     * @param dst:        [JA]出力バッファ          [EN]Destination buffer.
     * @param dstStart:   [JA]出力開始位置          [EN]Start position in the destination buffer.
     * @param size:       [JA]入力バイト数          [EN]Number of source bytes.
     **/
    public void convMidi(byte[] src, int srcStart, byte[] dst, int dstStart, int size) {
    	// Writes size + 1 bytes: source byte k goes to dst[dstStart + 1 + k] without bit 7, and
    	// that bit goes to bit k of dst[dstStart].
    	int m = dstStart;
    	dst[m] = 0x00;
    	
		for (int i = size - 1, o = size; size > 0; size--) {
			dst[m] = (byte)(dst[m] * 2);
			dst[o + m] = (byte)(src[srcStart + i] & 0x7f);
			dst[m] = (byte)(dst[m] | (((src[srcStart + i] & 0x80) > 0 ? 1 : 0)));
			
			o--;
			i--;
		}
    }
    
    private byte getMidiCheckSum(byte[] buf, int start, int last) {
    	int sum = 0;
    	
    	while(start < last) {
    		sum = sum + buf[start];
    		start++;
    	}
    	
    	// Gives a 7-bit value that makes the covered bytes plus checksum a multiple of 128, e.g.
    	// sum 0x102 gives 0x7E.
    	sum = 0x80 + (0x100 - (sum & 0xff));
    	sum = sum & 0x7f;
    	
    	return (byte)sum;
    }
}
