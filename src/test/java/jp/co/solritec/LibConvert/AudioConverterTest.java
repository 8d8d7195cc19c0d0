/*
 * Checks AudioConverter against raw PCM tracks that are registered with Robolectric's
 * ShadowMediaExtractor under a path, which open then reads. open returns 0 for a 44100 Hz 16-bit
 * mono or stereo track. It returns -2 for other channel counts, rates or sample widths and for a
 * video track, and -1 when the format has no sample rate. convert yields 16-bit little-endian
 * mono, averaging stereo frames and keeping at most 1040384 bytes, and rawToWave writes a 44-byte
 * header before the PCM.
 */
package jp.co.solritec.LibConvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Tracks are registered for a path as the host does (see ConvertExample); Robolectric's MediaCodec
 * passes audio/raw data through.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {
	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards, so the WAVE file
	 * never outlives its test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Registers the data and format under the path and returns that path, so the call can be
	 * passed straight to open.
	 */
	private static String track(String path, MediaFormat format, byte[] data) {
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
		return path;
	}

	private static MediaFormat raw(int rate, int channels) {
		return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
	}

	/**
	 * Packs each sample as a little-endian 16-bit value; the cast keeps only the low 16 bits, so
	 * 32767 and -32768 are the extremes.
	 */
	private static byte[] pcm(int... samples) {
		ByteBuffer buf = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for(int sample : samples) {
			buf.putShort((short)sample);
		}
		return buf.array();
	}

	/**
	 * Asserts that open succeeds on a 44100 Hz track with the given channel count before
	 * converting, so a failing open stops the test here.
	 */
	private static byte[] convert(int channels, byte[] data) {
		AudioConverter converter = new AudioConverter();
		assertEquals(0, converter.open(track("/in.raw", raw(44100, channels), data)));
		return converter.convert();
	}

	@Test
	public void openAcceptsStereo44100Track() {
		assertEquals(0, new AudioConverter().open(track("/stereo.raw", raw(44100, 2), pcm(1, 2))));
	}

	@Test
	public void openRejectsUnsupportedFormats() {
		MediaFormat bits8 = raw(44100, 1);
		bits8.setInteger("bits-per-sample", 8);
		AudioConverter converter = new AudioConverter();
		assertEquals(-2, converter.open(track("/3ch.raw", raw(44100, 3), pcm(1, 2, 3))));
		assertEquals(-2, converter.open(track("/48k.raw", raw(48000, 2), pcm(1, 2))));
		assertEquals(-2, converter.open(track("/8bit.raw", bits8, new byte[] {1, 2})));
		assertEquals(-2, converter.open(track("/video.mp4",
				MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), new byte[] {1})));
	}

	@Test
	public void openFailsWhenFormatLacksSampleRate() {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
		assertEquals(-1, new AudioConverter().open(track("/norate.raw", format, pcm(1, 2))));
	}

	@Test
	public void convertCopiesMonoPcm() {
		byte[] mono = pcm(1, -2, 32767, -32768);
		assertArrayEquals(mono, convert(1, mono));
	}

	@Test
	public void convertAveragesStereoFrames() {
		// Each stereo frame becomes one mean: (1000 + -200) / 2 = 400, and (32767 + 32767) / 2
		// stays 32767.
		assertArrayEquals(pcm(400, 32767), convert(2, pcm(1000, -200, 32767, 32767)));
	}

	@Test
	public void convertKeepsAtMost1040384Bytes() {
		byte[] data = new byte[1040384 + 8];
		for(int i = 0; i < data.length; i++) {
			// A running byte pattern makes the assertion check which bytes are kept, not just how
			// many; the 8 extra bytes are dropped.
			data[i] = (byte)i;
		}
		assertArrayEquals(Arrays.copyOf(data, 1040384), convert(1, data));
	}

	@Test
	public void rawToWaveWritesHeaderThenPcm() throws Exception {
		File wav = folder.newFile("out.wav");
		new AudioConverter().rawToWave(new byte[] {1, 2, 3, 4, 5, 6}, wav);
		// The expected file is 44 header bytes followed by the six input bytes unchanged.
		assertArrayEquals(Wav2MidiTest.hex("52494646 2a000000 57415645 666d7420 10000000 0100 0100"
				+ " 44ac0000 88580100 0200 1000 64617461 06000000 010203040506"),
				Files.readAllBytes(wav.toPath()));
	}
}
