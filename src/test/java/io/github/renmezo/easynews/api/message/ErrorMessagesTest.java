/*
 * Checks that ErrorMessages turns numeric server codes into text for each API area, comparing
 * against strings read from the app's resources. The same code means different things in different
 * areas. Success and failure codes both map to text, and a code an area does not know gets a fixed
 * English fallback.
 */
package io.github.renmezo.easynews.api.message;

import static org.junit.Assert.assertEquals;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    /**
     * Reads the expected text from the resources through ELer's instance instead of writing it
     * out.
     */
    private static String text(int id) {
        return ELer.getInstance().getString(id);
    }

    @Test
    public void oneCodeMeansWhatItsAreaSays() {
        // 40001 gives a different message in each of five areas, so a code only means something
        // together with its area.
        assertEquals(text(R.string.detect_language_failed), ErrorMessages.languageMessage(40001));
        assertEquals(text(R.string.image_parse_failed), ErrorMessages.visionMessage(40001));
        assertEquals(text(R.string.send_verification_code_fail), ErrorMessages.authMessage(40001));
        assertEquals(text(R.string.post_failed), ErrorMessages.commentMessage(40001));
        assertEquals(text(R.string.create_podcast_fail), ErrorMessages.podcastMessage(40001));
        assertEquals(text(R.string.session_not_exist), ErrorMessages.accountMessage(40000));
    }

    @Test
    public void successCodesAndGroupedCodes() {
        assertEquals(text(R.string.update_eler_coin_suc), ErrorMessages.accountMessage(20012));
        assertEquals(text(R.string.update_eler_coin_fail), ErrorMessages.accountMessage(40012));
        // likeMessage uses 2001 for success, four digits where the other areas use five.
        assertEquals(text(R.string.action_succeed), ErrorMessages.likeMessage(2001));
        assertEquals(text(R.string.action_failed), ErrorMessages.commentMessage(40009));
        // In podcastToTextMessage, 39996 is a load failure, while 40001 maps to the
        // preparing-transcripts text.
        assertEquals(text(R.string.load_podcast2text_results_failed), ErrorMessages.podcastToTextMessage(39996));
        assertEquals(text(R.string.podcast2text_preparing_transcripts), ErrorMessages.podcastToTextMessage(40001));
    }

    @Test
    public void unknownCodesFallBack() {
        assertEquals("unknown language api response", ErrorMessages.languageMessage(20000));
        assertEquals("unknown auth response", ErrorMessages.authMessage(12345));
        // 40001 is known to other areas but not to likeMessage, so it falls back.
        assertEquals("unknown dis/like api response", ErrorMessages.likeMessage(40001));
    }
}
