/*
 * Turns numeric status codes from API responses into user-facing text, with one static method per
 * API area. Each method switches on the code and returns a string looked up through
 * UiUtils.getString2 with an R.string id. A code the method doesn't list falls through to a fixed
 * English literal. The same number means different things in different methods (40001 differs in
 * each), so callers must pick the method that matches the call that produced the code. No state is
 * kept between calls.
 */
package io.github.renmezo.easynews.api.message;

import io.github.renmezo.easynews.R;

public class ErrorMessages {
    /**
     * Language-service codes 40001 to 40006 each get one message; for example
     * languageMessage(40005) returns the translate_failed string, while 20000 or any other
     * unlisted code returns the literal fallback.
     */
    public static String languageMessage(int msg) {
        switch (msg) {
            case 40001:
                return UiUtils.getString2(R.string.detect_language_failed);
            case 40002:
                return UiUtils.getString2(R.string.list_support_languages_failed);
            case 40003:
                return UiUtils.getString2(R.string.list_voices_failed);
            case 40004:
                return UiUtils.getString2(R.string.text_2_speech_failed);
            case 40005:
                return UiUtils.getString2(R.string.translate_failed);
            case 40006:
                return UiUtils.getString2(R.string.list_speech_to_text_support_languages_failed);
        }
        return "unknown language api response";
    }
    /**
     * Vision codes 40001 to 40003; 40003 gets its own image_has_no_text message rather than a
     * general failure string.
     */
    public static String visionMessage(int msg) {
        switch (msg) {
            case 40001:
                return UiUtils.getString2(R.string.image_parse_failed);
            case 40002:
                return UiUtils.getString2(R.string.image_2_text_failed);
            case 40003:
                return UiUtils.getString2(R.string.image_has_no_text);
        }
        return "unknown vision api response";
    }
    /**
     * App-settings codes 40001 to 40003 cover the update, team and settings lookups.
     */
    public static String appSettingsMessage(int msg) {
        switch (msg) {
            case 40001:
                return UiUtils.getString2(R.string.get_update_info_failed);
            case 40002:
                return UiUtils.getString2(R.string.get_team_info_failed);
            case 40003:
                return UiUtils.getString2(R.string.get_app_settigns_falied);
        }
        return "unknown app settings api response";
    }
    /**
     * Codes 39996 and 40002 share one failure text, while 40001 maps to
     * podcast2text_preparing_transcripts, so a string returned here is not always a failure
     * message.
     */
    public static String podcastToTextMessage(int msg) {
        switch (msg) {
            case 39996:
            case 40002:
                return UiUtils.getString2(R.string.load_podcast2text_results_failed);
            case 40001:
                return UiUtils.getString2(R.string.podcast2text_preparing_transcripts);
        }
        return "unknown podcast to text api response";
    }
    /**
     * Comment codes are grouped by outcome: 40004 and 40012 give the load-failure text, and 40001
     * and 40005 give the post-failure text. Eight other codes share the generic action_failed
     * text, so the returned string can't tell those eight apart.
     */
    public static String commentMessage(int msg) {
        switch (msg) {
            case 40004:
            case 40012:
                return UiUtils.getString2(R.string.error_when_load_comments);
            case 40002:
            case 40003:
            case 40006:
            case 40007:
            case 40008:
            case 40009:
            case 40010:
            case 40011:
                return UiUtils.getString2(R.string.action_failed);
            case 40001:
            case 40005:
                return UiUtils.getString2(R.string.post_failed);
        }
        return "unknown comment api response";
    }
    /**
     * Only 40003 and 40004 are listed, and both map to get_notification_fail; every other code
     * takes the fallback literal.
     */
    public static String notificationMessage(int msg) {
        switch (msg) {
            case 40003:
            case 40004:
                return UiUtils.getString2(R.string.get_notification_fail);
        }
        return "unknown comment api response";
    }

    /**
     * Account codes come in pairs: a 200xx code maps to an ..._suc string, and the 400xx code with
     * the same last two digits maps to the matching ..._fail string, e.g. 20012 and 40012 for
     * update_eler_coin. 40000 (session_not_exist), 40019 and 40020 have no success partner, and
     * both 40011 and 40021 return avatar_upload_fail.
     */
    public static String accountMessage(int msg) {
        switch (msg) {
            case 20012:
                return UiUtils.getString2(R.string.update_eler_coin_suc);
            case 20011:
                return UiUtils.getString2(R.string.update_avatar_suc);
            case 20014:
                return UiUtils.getString2(R.string.update_reputation_suc);
            case 20013:
                return UiUtils.getString2(R.string.update_location_suc);
            case 20017:
                return UiUtils.getString2(R.string.update_user_name_suc);
            case 20015:
                return UiUtils.getString2(R.string.update_signature_suc);
            case 20010:
                return UiUtils.getString2(R.string.update_remove_ads_suc);
            case 20016:
                return UiUtils.getString2(R.string.update_subscriber_suc);
            case 40000:
                return UiUtils.getString2(R.string.session_not_exist);
            case 40019:
                return UiUtils.getString2(R.string.get_people_info_fail);
            case 40012:
                return UiUtils.getString2(R.string.update_eler_coin_fail);
            case 40020:
                return UiUtils.getString2(R.string.avatar_parsing_fail);
            case 40021:
                return UiUtils.getString2(R.string.avatar_upload_fail);
            case 40011:
                return UiUtils.getString2(R.string.avatar_upload_fail);
            case 40014:
                return UiUtils.getString2(R.string.update_reputation_fail);
            case 40013:
                return UiUtils.getString2(R.string.update_location_fail);
            case 40017:
                return UiUtils.getString2(R.string.update_user_name_fail);
            case 40015:
                return UiUtils.getString2(R.string.update_signature_fail);
            case 40010:
                return UiUtils.getString2(R.string.update_remove_ads_fail);
            case 40016:
                return UiUtils.getString2(R.string.update_subscriber_fail);
        }
        return "unknown account response";
    }

    /**
     * Podcast codes 20003 and 20004 return success texts. The rest are failures, or state notices
     * such as already_exist (40008), already_in_favorites (40012) and already_not_in_favorites
     * (40013).
     */
    public static String podcastMessage(int msg) {
        switch (msg) {
            case 20003:
                return UiUtils.getString2(R.string.add_to_my_favorites_suc);
            case 20004:
                return UiUtils.getString2(R.string.remove_from_my_podcast_suc);
            case 40009:
                return UiUtils.getString2(R.string.get_podcast_fail);
            case 40001:
                return UiUtils.getString2(R.string.create_podcast_fail);
            case 40007:
                return UiUtils.getString2(R.string.add_to_my_podcasts_fail);
            case 40008:
                return UiUtils.getString2(R.string.already_exist);
            case 40006:
                return UiUtils.getString2(R.string.remove_from_my_podcasts_fail);
            case 40004:
                return UiUtils.getString2(R.string.get_all_podcasts_fail);
            case 40003:
                return UiUtils.getString2(R.string.load_podcast_detail_fail);
            case 40012:
                return UiUtils.getString2(R.string.already_in_favorites);
            case 40013:
                return UiUtils.getString2(R.string.already_not_in_favorites);
            case 40005:
                return UiUtils.getString2(R.string.update_favorites_fail);
        }
        return "unknown podcast api response";
    }

    /**
     * Only 40001 is recognised here.
     */
    public static String furiganaMessage(int msg) {
        switch (msg) {
            case 40001:
                return UiUtils.getString2(R.string.error_add_furigana);
        }
        return "unknown furigana api response";
    }
    /**
     * Unlike the other methods, these codes have four digits: 2001 and 2002 give action_succeed,
     * and 4002 and 4003 give action_failed. A five-digit code such as 40002 therefore takes the
     * fallback.
     */
    public static String likeMessage(int msg) {
        switch (msg) {
            case 2001:
            case 2002:
                return UiUtils.getString2(R.string.action_succeed);
            case 4002:
            case 4003:
                return UiUtils.getString2(R.string.action_failed);
        }
            return "unknown dis/like api response";
    }
    /**
     * Auth codes mix success texts (20001, 20003, 20006) with failure texts. 40000 maps to
     * session_not_exist exactly as in accountMessage, so either method gives the same text for
     * that code.
     */
    public static String authMessage(int msg) {
        switch (msg){
            case 40000:
                return UiUtils.getString2(R.string.session_not_exist);
            case 20001:
                return UiUtils.getString2(R.string.send_verification_code_suc);
            case 40001:
                return UiUtils.getString2(R.string.send_verification_code_fail);
            case 40002:
                return UiUtils.getString2(R.string.verification_code_not_match);
            case 40003:
                return UiUtils.getString2(R.string.account_not_exit);
            case 40004:
                return UiUtils.getString2(R.string.password_not_match);
            case 20003:
                return UiUtils.getString2(R.string.send_account_recovery_code_suc);
            case 40005:
                return UiUtils.getString2(R.string.send_account_recovery_code_fail);
            case 20006:
                return UiUtils.getString2(R.string.reset_passwd_suc);
            case 40007:
                return UiUtils.getString2(R.string.reset_passwd_fail);
            case 40006:
                return UiUtils.getString2(R.string.email_registered);
            case 40009:
                return UiUtils.getString2(R.string.refresh_token_not_match);
            case 40018:
                return UiUtils.getString2(R.string.logout_fail);
        }
        return "unknown auth response";
    }
}
