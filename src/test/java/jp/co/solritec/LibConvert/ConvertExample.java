package jp.co.solritec.LibConvert;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * [JA]使用例: raw PCM ファイル → 16bit モノラル PCM → WAVE ファイル → ARKN ファイル
 * [EN]Example: raw PCM file to 16-bit mono PCM, then a WAVE file, then an ARKN file.
 *     mvn -q test -Dtest=ConvertExample -Dpcm=in.raw -Dchannels=2 -Drate=44100 -Dwav=out.wav -Darkn=out.arkn
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertExample {
	@Test
	public void run() throws Exception {
		String pcm = new File(System.getProperty("pcm")).getAbsolutePath();
		int channels = Integer.parseInt(System.getProperty("channels", "2"));
		int rate = Integer.parseInt(System.getProperty("rate", "44100"));

		// The host's part: on a phone, MediaExtractor reads the file itself.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(pcm),
				MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels),
				Files.readAllBytes(new File(pcm).toPath()));

		AudioConverter converter = new AudioConverter();
		int ret = converter.open(pcm);
		System.out.println("open: " + ret);
		if(ret != 0) {
			return;
		}
		byte[] mono = converter.convert();
		System.out.println("mono PCM bytes: " + mono.length);
		converter.rawToWave(mono, new File(System.getProperty("wav")));
		System.out.println("Wav2Midi: " + new Wav2Midi().convert(System.getProperty("wav"), System.getProperty("arkn")));
	}
}
