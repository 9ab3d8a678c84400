/*
 * Declares an empty abstract base for TextToSpeech utterance-completion listeners.
 */
package com.torlenex.android.pedometer;

import android.speech.tts.TextToSpeech;

abstract class UtteranceCompletionHandler implements TextToSpeech.OnUtteranceCompletedListener {
}
