package app.emoji.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's emoji helpers over loaded emoji metadata: an EditText with EmojiEditTextHelper turns a
 * typed emoji into one emoji span, EmojiInputConnection hands the metadata version to the keyboard
 * and deletes the emoji whole.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiEditTextTest {

	@Test
	public void typedEmojiBecomesSpanAndIsDeletedWhole() throws Exception {
		MetadataRepo repo = MetadataRepo.create(Typeface.DEFAULT, fontWithMetadata(7, 0x1F600));
		EmojiCompat.reset(new EmojiCompat.Config(callback -> callback.onLoaded(repo)) {}.setReplaceAll(true));

		EditText editText = new EditText(RuntimeEnvironment.getApplication());
		new EmojiEditTextHelper(editText);
		editText.append("a" + new String(Character.toChars(0x1F600)));
		assertEquals(1, editText.getText().getSpans(0, editText.length(), EmojiSpan.class).length);

		EditorInfo info = new EditorInfo();
		EmojiInputConnection connection = new EmojiInputConnection(editText, editText.onCreateInputConnection(info), info);
		assertEquals(7, info.extras.getInt("android.support.text.emoji.emojiCompat_metadataVersion"));
		editText.setSelection(editText.length());
		connection.deleteSurroundingText(1, 0);
		assertEquals("a", editText.getText().toString());
	}

	/** The plainest font the metadata reader takes: one "meta" table with the "Emji" metadata list. */
	private static ByteBuffer fontWithMetadata(int version, int codepoint) {
		FlatBufferBuilder builder = new FlatBufferBuilder();
		int codepoints = MetadataItem.createCodepointsVector(builder, new int[] {codepoint});
		int item = MetadataItem.createMetadataItem(builder, 1, true, (short) 1, (short) 1, (short) 10, (short) 10, codepoints);
		builder.finish(MetadataList.createMetadataList(builder, version, MetadataList.createListVector(builder, new int[] {item}), 0));
		byte[] list = builder.sizedByteArray();
		ByteBuffer font = ByteBuffer.allocate(56 + list.length);
		font.putInt(0x00010000).putShort((short) 1).position(12);
		font.putInt(0x6D657461).putInt(0).putInt(28).putInt(28 + list.length); // "meta" at 28
		font.position(40);
		font.putInt(1).putInt(0x456D6A69).putInt(28).putInt(list.length); // "Emji" at 28 past it
		font.put(list).rewind();
		return font;
	}
}
