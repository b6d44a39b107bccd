/*
 * Each test starts the engine, calls its file, codec, hash and bitmap helpers through fromEngine,
 * and checks the results against plain Java and Android calls. The helpers report success as 1 and
 * failure as 0 rather than throwing, and the tests check both outcomes.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.talrovo.kineticlib.NotificationTest.fromEngine;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

/** Files, codecs, hashes and bitmaps, called from the engine's thread. */
@RunWith(RobolectricTestRunner.class)
public class FileCodecTest {
	private KineticJavaInterface engine;

	@Before
	public void startEngine() throws Exception {
		engine = AppHost.javaInterface(AppHost.startEngine().get());
	}

	@Test
	public void filesAreCreatedCopiedRenamedAndChecked() throws Exception {
		// All files go under the external files dir the engine reports, so the tests need no other
		// storage.
		String dir = fromEngine(engine::GetActivityExternalFilesDir) + "/save";
		assertEquals(1, (int) fromEngine(() -> engine.CreateDirectory(dir)));
		// 1 only when the directory is made; an existing one gives 0.
		assertEquals(0, (int) fromEngine(() -> engine.CreateDirectory(dir)));
		// The source file is written directly, without the engine.
		Files.write(new File(dir, "a.sav").toPath(), "data".getBytes());
		assertEquals(1, (int) fromEngine(() -> engine.CopyFile(dir + "/a.sav", dir + "/b.sav")));
		assertEquals(1, (int) fromEngine(() -> engine.RenameFile(dir + "/b.sav", dir + "/c.sav")));
		assertEquals(0, (int) fromEngine(() -> engine.CheckFileExist(dir + "/b.sav")));
		// After the rename the old name is gone and the new one holds the copied bytes.
		assertEquals(1, (int) fromEngine(() -> engine.CheckFileExist(dir + "/c.sav")));
		assertEquals("data", new String(Files.readAllBytes(new File(dir, "c.sav").toPath())));
		assertEquals(0, (int) fromEngine(() -> engine.CopyFile(dir + "/none.sav", dir + "/d.sav")));
		// The failure also shows a toast, which may arrive later, so it is polled for up to 5000
		// ms.
		assertTrue(AppHost.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("CopyFile に失敗しました。"), 5000));
	}

	@Test
	public void codecsRoundTrip() throws Exception {
		byte[] text = "夏の海 a+b*".getBytes(StandardCharsets.UTF_8);
		String base64 = fromEngine(() -> engine.base_64_encode(text));
		assertArrayEquals(text, fromEngine(() -> engine.base_64_decode(base64)));
		byte[] packed = fromEngine(() -> engine.gzip_compress(text));
		assertArrayEquals(text, fromEngine(() -> engine.gzip_expand(packed)));
		// Input that is not gzip data gives an empty array rather than an exception.
		assertEquals(0, fromEngine(() -> engine.gzip_expand(text)).length);
		String url = fromEngine(() -> engine.url_encode("夏 a+b*"));
		// Space becomes %20, + and * are escaped too, and the single character 夏 becomes three
		// UTF-8 byte escapes.
		assertEquals("%E5%A4%8F%20a%2Bb%2A", url);
		assertEquals("夏 a+b*", fromEngine(() -> engine.url_decode(url)));
	}

	@Test
	public void hashesAndAesRoundTrip() throws Exception {
		int id = fromEngine(engine::md5_init);
		// Two appends hash the same as one input "abc".
		fromEngine(() -> { engine.md5_append(id, "a".getBytes()); engine.md5_append(id, "bc".getBytes()); return null; });
		assertEquals("900150983CD24FB0D6963F7D28E17F72", fromEngine(() -> engine.md5_to_hex_string(id)));
		fromEngine(() -> { engine.md5_free(id); return null; });
		// A freed id reads back as an empty string.
		assertEquals("", fromEngine(() -> engine.md5_to_hex_string(id)));
		byte[] fox = "The quick brown fox jumps over the lazy dog".getBytes();
		assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", fromEngine(() -> engine.hmac_sha_1_encode(fox, "key")));
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", fromEngine(() -> engine.hmac_sha_256_encode(fox, "key")));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", fromEngine(() -> engine.sha_1_encode("abc")));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", fromEngine(() -> engine.sha_256_encode("abc".getBytes())));

		String key = "0123456789abcdef";
		byte[] message = fromEngine(() -> engine.aes_encrypt(key, fox, "AES/CBC/PKCS5Padding"));
		// The 43-byte text pads up to 48 under PKCS5, and the 16-byte IV comes first.
		assertEquals(16 + 48, message.length);  // the IV, then the cipher text
		assertArrayEquals(fox, fromEngine(() -> engine.aes_decrypt(key, message, "AES/CBC/PKCS5Padding")));
	}

	@Test
	public void bitmapsAreSavedLoadedAndDecoded() throws Exception {
		Bitmap source = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		source.setPixel(0, 0, Color.RED);
		source.setPixel(2, 1, Color.BLUE);
		byte[] pixels = fromEngine(() -> engine.bitmap_to_byte_array(source));
		// Raw pixels at 4 bytes each for ARGB_8888: 3 × 2 × 4 = 24.
		assertEquals(3 * 2 * 4, pixels.length);
		String dir = fromEngine(engine::GetActivityExternalFilesDir);
		assertEquals(1, (int) fromEngine(() -> engine.save_png(dir + "/shot.png", pixels, 3, 2)));
		Bitmap png = fromEngine(() -> engine.load_bitmap(dir + "/shot.png"));
		assertEquals(Color.RED, png.getPixel(0, 0));
		// PNG is lossless, so the exact colours survive the round trip.
		assertEquals(Color.BLUE, png.getPixel(2, 1));
		assertEquals(1, (int) fromEngine(() -> engine.save_jpg(dir + "/shot.jpg", pixels, 3, 2, 90)));
		byte[] jpeg = Files.readAllBytes(new File(dir, "shot.jpg").toPath());
		Bitmap decoded = fromEngine(() -> engine.byte_to_bitmap(jpeg));
		// JPEG is lossy, so only the size is checked after decoding.
		assertEquals(3, decoded.getWidth());
		assertEquals(2, decoded.getHeight());
		// Saving into a directory that does not exist gives 0.
		assertEquals(0, (int) fromEngine(() -> engine.save_png(dir + "/none/shot.png", pixels, 3, 2)));
	}
}
