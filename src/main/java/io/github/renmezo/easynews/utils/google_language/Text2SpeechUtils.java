/*
 * Text to speech through the app server: POST /language/tts {text, voice, language_code} ->
 * {audio_content} (Base64 audio, handed to the SpeechCallback as it came); voice is a voice name
 * of the list or a language code such as ja-JP (the server then takes that language's first
 * voice). Errors come as {type: "error", code} and are told by ErrorMessages.languageMessage.
 * getVoiceMap groups the voices LanguageEngine.loadVoices keeps by language code (KEY_LANGUAGE_CODE:
 * the translation code, e.g. ja) or by language name (KEY_LANGUAGE_NAME), in the list's order.
 */
package io.github.renmezo.easynews.utils.google_language;

import android.content.Context;

import com.android.volley.Request;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.LanguagePrefs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Text2SpeechUtils {

    /** Voices by language code ("KEY_LANGUAGE_CODE") or language name (any other key), or null when there is no list. */
    public static Map<String, ArrayList<Voice>> getVoiceMap(Context context, String key) {
        try {
            JSONArray voices = new JSONArray(LanguagePrefs.getSupportTextToSpeechVoicesJson(context));
            if (voices.length() == 0) {
                return null;
            }
            Map<String, ArrayList<Voice>> map = new LinkedHashMap<>();
            for (int i = 0; i < voices.length(); i++) {
                Voice voice = new Voice(voices.getJSONObject(i));
                String group = key.equals("KEY_LANGUAGE_CODE") ? voice.getLanguage() : voice.getLanguageName();
                if (!map.containsKey(group)) {
                    map.put(group, new ArrayList<>());
                }
                map.get(group).add(voice);
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isFemale(Voice voice) {
        return voice.getGender().equals("FEMALE");
    }

    /** Speaks the text with a voice name, or with the first voice of a language code. */
    public static void synthesize(Context context, String text, String voice, SpeechCallback callback) {
        synthesize(context, voice, text, "", callback);
    }

    public static void synthesize(Context context, String voiceName, String text, String languageCode, SpeechCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("text", text);
            body.put("voice", voiceName);
            body.put("language_code", languageCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GoogleLanguageUtils.send(context, Request.Method.POST, "/language/tts", body, response -> {
            if (response.has("audio_content")) {
                callback.onResult(response.optString("audio_content"));
            } else {
                callback.onError(ErrorMessages.languageMessage(response.optInt("code")));
            }
        }, () -> callback.onError(UiUtils.getString2(R.string.network_unavailable)));
    }
}
