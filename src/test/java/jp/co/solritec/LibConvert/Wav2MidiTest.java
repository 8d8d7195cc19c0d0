/*
 * Checks Wav2Midi, which packs the bytes of a WAVE file, header included, up to 1040384 + 44 of
 * them, into SysEx messages of at most 28 data bytes each. Each message is HEADER, then groups of
 * up to seven bytes, each group led by one byte holding their top bits, then one more byte and f7.
 * For non-empty input the return value is the input length, even when the input is cut. The
 * convert helper writes the input to a temporary file, checks the return value and reads the
 * output back.
 */
package jp.co.solritec.LibConvert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Wav2MidiTest {
	private static final String HEADER = "f0411000 00004a12 00000200";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Bytes from hex digits; spaces are ignored. */
	static byte[] hex(String digits) {
		// Spaces are dropped first; with an odd digit count the last digit is ignored.
		digits = digits.replace(" ", "");
		byte[] bytes = new byte[digits.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			// parseInt gives 0 to 255, and the cast wraps values above 127 to negative bytes.
			bytes[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private byte[] convert(byte[] wave, int expectedReturn) throws Exception {
		File src = folder.newFile("in.wav");
		File dst = new File(folder.getRoot(), "out.arkn");
		Files.write(src.toPath(), wave);
		assertEquals(expectedReturn, new Wav2Midi().convert(src.getPath(), dst.getPath()));
		return Files.readAllBytes(dst.toPath());
	}

	@Test
	public void convertWritesOneSysExMessage() throws Exception {
		// 14 bytes make two groups of seven: 0x80 sets bit 0 of the first lead byte and leaves 00,
		// and 0xff, as seventh byte of its group, sets bit 6 (0x40) and leaves 7f.
		byte[] arkn = convert(hex("80010203040506 0708090a0b0cff"), 14);
		assertArrayEquals(hex(HEADER + " 0100010203040506 400708090a0b0c7f 70 f7"), arkn);
	}

	@Test
	public void convertStartsSecondMessagePast28BytesWithShortLastGroup() throws Exception {
		byte[] wave = new byte[30];
		wave[28] = (byte)0x81;
		wave[29] = 0x05;
		// 64 zero digits are the four 8-byte groups for the first 28 zero bytes; the last two
		// bytes 0x81 and 0x05 form the short group 01 01 05.
		String zeros = new String(new char[64]).replace('\0', '0');
		assertArrayEquals(hex(HEADER + zeros + "7e f7 " + HEADER + " 010105 77 f7"), convert(wave, 30));
	}

	/**
	 * 1040428 bytes / 28 gives 37158 full messages of 46 bytes (12 + 4 × 8 + 2) with 4 bytes left,
	 * which make 12 + 5 + 2 = 19.
	 */
	@Test
	public void convertTakesLongestWaveThatRawToWaveWrites() throws Exception {
		// 1040384 PCM bytes and the 44-byte header: 37158 full messages, then one of 4 bytes.
		assertEquals(37158 * 46 + 19, convert(new byte[1040384 + 44], 1040384 + 44).length);
	}

	@Test
	public void convertTakesFirstBufferOfLongerWaveAndReturnsItsLength() throws Exception {
		// 13 s of mono PCM: the ARKN holds the same 1040384 + 44 bytes as above.
		assertEquals(37158 * 46 + 19, convert(new byte[13 * 88200 + 44], 13 * 88200 + 44).length);
	}

	@Test
	public void convertWritesNothingForMissingOrEmptyFile() throws Exception {
		// Neither the missing nor the empty input creates the output file, which the final
		// assertion checks.
		File dst = new File(folder.getRoot(), "out.arkn");
		assertEquals(0, new Wav2Midi().convert(new File(folder.getRoot(), "missing.wav").getPath(), dst.getPath()));
		assertEquals(1, new Wav2Midi().convert(folder.newFile("empty.wav").getPath(), dst.getPath()));
		assertFalse(dst.exists());
	}

	@Test
	public void convMidiPacksTopBitsThenLow7Bits() {
		byte[] dst = {9, 9, 9, 9, 9, 9, 9};
		// Per the assertion, three source bytes from offset 1 (80 00 ff) go to destination offset
		// 2: first 0x05, holding top bits 1, 0, 1 in bits 0 to 2, then the low 7 bits 00 00 7f;
		// the other destination bytes keep 9.
		new Wav2Midi().convMidi(new byte[] {0x7f, (byte)0x80, 0x00, (byte)0xff}, 1, dst, 2, 3);
		assertArrayEquals(new byte[] {9, 9, 0x05, 0x00, 0x00, 0x7f, 9}, dst);
	}
}
