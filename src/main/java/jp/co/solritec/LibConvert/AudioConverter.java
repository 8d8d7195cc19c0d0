/*
 * Decodes the first audio track of a file into 16-bit mono PCM using Android's MediaExtractor and
 * MediaCodec, and can wrap such PCM in a 44-byte WAVE header. Calls must go open then convert.
 * open checks the track and starts the decoder. convert drains the decoder into the shared dst
 * buffer through output, then releases both objects, so each further convert needs a new open.
 * dstIndex, reset by convert, records how much of dst output has filled.
 */
package jp.co.solritec.LibConvert;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioConverter {
	private static final int    kSampleRate    = 44100;	///< [JA]サンプリングレート [EN]Sampling rate
	private static final int    kNumOfChannels = 2;	///< [JA]入力最大チャンネル数 [EN]Maximum number of input channels
	
	private int    dstIndex = 0;
	/**
	 * output stops writing at this size, so convert returns at most 1040384 bytes, about 11.8 s at
	 * 44100 Hz, 2 bytes per sample.
	 */
	private static final int    dstBufSize = 1040384;	// output buffer size in bytes
	private byte[] dst = new byte[dstBufSize];
	
	private MediaExtractor extractor = null;
	private MediaCodec codec = null;
	private static final long TIMEOUT_US = 1000;
	
	/**
	 * Set by open from the chosen track; output divides by it and uses it to pick the stereo or
	 * mono path.
	 */
	private int    channels = 0; 
	
	/**
	 * [JA]コンバータを開く
	 * [EN]Open converter
	 * @param srcPath	[JA]入力オーディオファイルパス [EN]Input audio file path
	 * @return 0       : [JA]成功 [EN]Success
	 *         -1      : [JA]引数エラー [EN]Argument error
	 *         -2      : [JA]未対応のフォーマット [EN]Unsupported format
	 */
	public int open(String srcPath) {
		// Drops any codec and extractor left from an earlier open or an unfinished convert before
		// new ones are made.
		release();
		// Stays -1 when setDataSource or the codec calls throw; each format check sets -2 before
		// throwing so the catch returns that code.
		int ret = -1;
		
		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(srcPath);
			
			int trackCount = extractor.getTrackCount();
			for( int i = 0; i < trackCount; ++i ) {
				MediaFormat format = extractor.getTrackFormat(i);
				
				String mime = format.getString(MediaFormat.KEY_MIME);
				if(!mime.startsWith("audio")) {
					continue;
				}

				// channel check
				channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
				// The first audio track that fails a check ends open with -2; later tracks are not
				// tried.
				if(channels > kNumOfChannels) {
					ret = -2;
					throw new Exception();
				}
				
				// sample rate check
				if(format.getInteger(MediaFormat.KEY_SAMPLE_RATE) != kSampleRate) {
					ret = -2;
					throw new Exception();
				}
				
				// bit depth check
				if(mime.equals(MediaFormat.MIMETYPE_AUDIO_RAW)) {
					// Defaults to 16 so a raw track without the key is accepted.
					int bits = 16;
					try {
						bits = format.getInteger("bits-per-sample");
					} catch (Exception e) {
						// key not present: accept the track
					}
					if(bits != 16) {
						ret = -2;
						throw new Exception();
					}
				}
				
				codec = MediaCodec.createDecoderByType(mime);
				codec.configure(format, null, null, 0);
				extractor.selectTrack(i);
				codec.start();
				break;
			}
			// Still null only when no track has an audio mime type, e.g. a video-only file.
			if(codec == null) {
				ret = -2;
				throw new Exception();
			}
			
		} catch( Exception e ) {
			release();
			return ret;
		}

		return 0;
	}
	
	/**
	 * [JA]変換
	 * [EN]Conversion
	 * @return [JA]16bit モノラル PCM データ [EN]16bit monaural PCM data
	 */
	public byte[] convert() {
		dstIndex = 0;
		
		ByteBuffer[] codecInputBuffers  = codec.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		
		while(true) {
			int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_US);
			if(inputBufIndex >= 0) {
				ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
				
				// A negative size means the extractor has no more samples. An empty buffer flagged
				// end-of-stream is queued so the decoder finally emits the flagged output that
				// stops the loop.
				int sampleSize = extractor.readSampleData(dstBuf, 0/*offset*/);
				if(sampleSize < 0) {
					codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);
					extractor.advance();
				}
			}
			
			int outputBufIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
			if(outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				codecOutputBuffers = codec.getOutputBuffers();
			} else if(outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			} else if(outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			} else {
				ByteBuffer decodedBuf = codecOutputBuffers[outputBufIndex];
				
				// Copies the decoded bytes, and output clamps its range to this array's length.
				byte[] tmp = new byte[info.size];
				decodedBuf.get(tmp);
				decodedBuf.clear();
				output(tmp, info.offset, info.offset + info.size);
				
				codec.releaseOutputBuffer(outputBufIndex, false);
			}
			
			// info only changes when an output buffer is dequeued, so the loop runs until the
			// decoder itself reports end of stream.
			if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				break;
			}
		}

		release();
		
		byte[] ret = new byte[dstIndex];
		System.arraycopy(dst, 0, ret, 0, dstIndex); 
		
		return ret;
	}
	
	private void output(final byte[] src, int begin, int end) {
		if( end > src.length ) {
			end = src.length;
		}
		// Counts output bytes: stereo turns 4 input bytes into 2, mono keeps 2 for 2. For example,
		// 4096 stereo bytes give 2048. The count is then cut to the space left in dst.
		int size = (end - begin) / channels;
		int i = 0;
		if(dstIndex + size > dstBufSize){
			size = dstBufSize - dstIndex;
		}
		
		while(size > 0){
			short sample = 0;
			if(channels == 2) {
				// Adds left and right little-endian samples as ints before halving, so 30000 and
				// 30000 give 30000 without short overflow.
				sample = (short)(((short)(src[begin+i+1]<<8 | (src[begin+i]&0xFF)) + (short)(src[begin+i+3]<<8 | (src[begin+i+2]&0xFF))) / 2);
				i += 4;
			} else {
				sample = (short)(src[begin+i+1]<<8 | (src[begin+i]&0xFF));
				i += 2;
			}
			// Stores the sample low byte first, matching the WAVE data order.
			dst[dstIndex    ] = (byte)((sample) & 0xFF);
			dst[dstIndex + 1] = (byte)((sample >> 8) & 0xFF);
			
			dstIndex += 2;
			size -= 2;
		} 
	}
	
	private void release() {
		if(codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}
		
		if(extractor != null) {
			extractor.release();
			extractor = null;
		}
	}

	/**
	 * [JA]バイナリをファイル出力
	 *     本関数は、バイナリと出力先ファイルを引数に取得し、WAVEヘッダ(44バイト)に続けてバイナリをファイル出力します。
	 * [EN]Output binary as a file
	 *     This function acquires as arguments a binary and the output file, and writes a 44-byte WAVE header followed by the binary to the file.
	 * @param src     [JA]WAVEヘッダ未付加、非圧縮PCM(44.1kHz サンプリングレート、16bit サンプルレート、モノラル)バイナリデータ
	 *                [EN]Linear PCM binary data in the following format: uncompressed, 44.1kHz sampling rate, 16bit resolution, monaural.
	 * @param dst     [JA]出力先パス
	 *                [EN]Output file path
	 * @return     -
	 */
	public void rawToWave(byte[] src, File dst) throws IOException {
		// Mono, 2 bytes per sample: 44100 × 2 = 88200 bytes per second, and 2 bytes per block.
		long byteRate = kSampleRate * (16 / 8);
		long blockAlign = (16 / 8);
		DataOutputStream wavStream = null;
		
		try {
			wavStream = new DataOutputStream(new FileOutputStream(dst));
			
			writeString(wavStream, "RIFF");
			// RIFF size counts everything after this field: the 36 remaining header bytes plus the
			// data, e.g. 88236 for 88200 data bytes.
			writeInt(wavStream, 36 + src.length);
			writeString(wavStream, "WAVE");
			writeString(wavStream, "fmt ");
			writeInt(wavStream, 16);
			writeShort(wavStream, (short)1);	// PCM
			writeShort(wavStream, (short)1);	// mono
			writeInt(wavStream, kSampleRate);
			writeInt(wavStream, (int)byteRate);
			writeShort(wavStream, (short)blockAlign);
			writeShort(wavStream, (short)16);	// bits per sample
			writeString(wavStream, "data");
			writeInt(wavStream, src.length);
			wavStream.write(src, 0, src.length);
		} finally {
			if(wavStream != null) {
				wavStream.close();
			}
		}
	}
	
	/**
	 * Writes only the low byte of each char, which is enough for the ASCII chunk tags.
	 */
	private void writeString(DataOutputStream ostream, String str) throws IOException {
		for(int i = 0; i < str.length(); i++) {
			ostream.write(str.charAt(i));
		}
	}
	
	/**
	 * Writes the low byte first, as WAVE requires, because DataOutputStream.write keeps only the
	 * low 8 bits of each shifted value.
	 */
	private void writeInt(DataOutputStream ostream, int data) throws IOException {
		ostream.write(data >> 0);
		ostream.write(data >> 8);
		ostream.write(data >> 16);
		ostream.write(data >> 24);
	}
	
	private void writeShort(DataOutputStream ostream, short data) throws IOException {
		ostream.write(data >> 0);
		ostream.write(data >> 8);
	}
}
