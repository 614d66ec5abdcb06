package jp.renranex.udtalk;

import java.util.ArrayList;

import jp.renranex.db.UtteranceContainerObject;

/**
 * Captions and speaks a group's original text at construction; the object itself only keeps the
 * inputs.
 */
class InlineSpeechGenerator {
    final UtteranceContainerObject utteranceContainerObject;
    final ArrayList items;

    public InlineSpeechGenerator(final RoomTalkActivity activity, final String utteranceGroupIdentifier, final boolean isSpeechGeneration, final boolean isTranslation, final UtteranceContainerObject utteranceContainerObject, final ArrayList items)
    {
        this.utteranceContainerObject = utteranceContainerObject;
        this.items = items;
        // The group's text is final here, so its caption goes out even when it is not spoken.
        activity.sendClosedCaptionWithUtteranceContainer(items);
        // Translated groups are spoken from the translation path instead.
        if (isSpeechGeneration && !isTranslation) {
            String localeIdentifier = UtteranceContainerObject.getLocaleIdentifier(items);
            String text = UtteranceContainerObject.getText(items);
            // A null locale is passed through when the group has none.
            if (localeIdentifier != null) {
                activity.generateSpeech(utteranceGroupIdentifier, text, utteranceContainerObject, MainActivity.createLocale(localeIdentifier));
            }
            else {
                activity.generateSpeech(utteranceGroupIdentifier, text, utteranceContainerObject, null);
            }
        }
    }
}
